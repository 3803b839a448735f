/*
 * Tests a host LiveActivity and WatchActivity viewers opened into one room, checking the
 * message-list lines, the "人" count text, the user-list dialog, chat and the viewer's head image.
 * Each test builds its screens with the LiveTestBase helpers. It uses await for a state that only
 * shows up later, after a service round trip. It uses a plain assert for a state that must already
 * hold, such as the sender's own chat line.
 */
package com.QuareTo.integrate.live;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.PanGuDangJian.R;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Room messages: join lines, the user count and list, chat, and the host's avatar. */
public class MessagesTest extends LiveTestBase {

    @Test
    public void joinsAreWelcomedCountedOncePerUidAndListed() {
        // The empty second argument gives a host with no avatar. hostIconSetsViewerAvatar passes a
        // URL in the same place.
        LiveActivity host = host("room1", "");
        WatchActivity v1 = joined("room1", "v1", "观众1");
        // The host is told of each join by a system line that carries the joiner's name.
        await(() -> lines(host).contains("系统：`欢迎观众1加入房间`"));
        // 观众2 has no avatar.
        WatchActivity v2 = Robolectric.buildActivity(WatchActivity.class, new Intent().putExtra("roomId", "room1")
                .putExtra("uid", "v2").putExtra("name", "观众2").putExtra("liveName", "主播")).setup().get();
        // Two viewers give 2人, so the host is not counted. With one viewer, RoomTest expects 1人.
        await(() -> "2人".equals(number(host)));
        await(() -> "2人".equals(number(v1)) && "2人".equals(number(v2)));
        // An existing viewer is told of a newcomer in a different wording from the host's system
        // line.
        await(() -> lines(v1).contains("观众2进入直播间"));

        // The same uid joins again on a second screen. The host gets a second welcome line, but
        // the count must stay at 2, because users are counted per uid and not per join.
        joined("room1", "v1", "观众1");
        await(() -> Collections.frequency(lines(host), "系统：`欢迎观众1加入房间`") == 2);
        assertEquals("2人", number(host));

        // Both the host and a viewer open the user list by tapping the count.
        for (Activity screen : asList(host, v1)) {
            screen.findViewById(R.id.view_number).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof UserListDialog && dialog.isShowing());
            ListView list = dialog.findViewById(R.id.list_view);
            List<String> names = new ArrayList<>();
            View row = null;
            // Asks the adapter for every position directly rather than laying out the ListView, so
            // no row is skipped for lack of room on screen.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The row is recycled, as the ListView does when it scrolls.
                row = list.getAdapter().getView(i, row, list);
                names.add(((TextView) row.findViewById(R.id.text_name)).getText().toString());
                SimpleDraweeView head = row.findViewById(R.id.image_head);
                // Only row 0 (观众1, uid v1) may carry v1's avatar. At i = 1 the row built for i = 0
                // is passed back in. If the adapter left the old image on it, 观众2's row would
                // still show v1's avatar and this assert would fail.
                assertEquals(i == 0, head.getController().toString().contains(avatar("v1")));
            }
            // Names follow join order, and the uid that joined twice is listed once.
            assertEquals(asList("观众1", "观众2"), names);
            dialog.dismiss();
        }
    }

    @Test
    public void chatReachesEveryoneElseOnce_emptyTextSendsNothing() {
        LiveActivity host = host("room1", "");
        WatchActivity v1 = joined("room1", "v1", "观众1");
        WatchActivity v2 = joined("room1", "v2", "观众2");
        send(v1, "你好");
        // A viewer's message reaches the host and the other viewer as "name：text".
        await(() -> lines(host).contains("观众1：你好") && lines(v2).contains("观众1：你好"));
        send(host, "欢迎");
        // There is no await here, so the sender's own line must be added locally at once. The
        // service's send_text queues the text only for the other members.
        assertTrue(lines(host).contains("主播：欢迎"));
        await(() -> lines(v1).contains("主播：欢迎") && lines(v2).contains("主播：欢迎"));
        // The sender sees its message exactly once, from the local echo and never again from the
        // service.
        assertEquals(1, Collections.frequency(lines(v1), "观众1：你好"));

        int viewerLines = lines(v1).size();
        int hostLines = lines(host).size();
        // Empty text must add no line on either side.
        send(v1, "");
        send(host, "");
        assertEquals(viewerLines, lines(v1).size());
        assertEquals(hostLines, lines(host).size());
    }

    @Test
    public void hostIconSetsViewerAvatar() {
        // The host's second argument is its avatar URL, which viewers show as the host's head.
        host("room1", "file:///avatars/host.png");
        WatchActivity viewer = joined("room1", "v1", "观众1");
        SimpleDraweeView head = viewer.findViewById(R.id.image_head);
        // The head image is only set once the viewer has the host's details, so the test waits for
        // it.
        await(() -> head.getController() != null);
        assertTrue(head.getController().toString().contains("file:///avatars/host.png"));
    }

    /** Types the text into the screen's input dialog and taps send. */
    private static void send(Activity screen, String text) {
        // Opens the input dialog, which getLatestDialog then returns.
        click(screen, R.id.btn_keyboard);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.edit_text);
        field.setText(text);
        dialog.findViewById(R.id.btn_send).performClick();
        // The field must be cleared after a send, even when the text was empty.
        assertEquals("", field.getText().toString());
    }
}
