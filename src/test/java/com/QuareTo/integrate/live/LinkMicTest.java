/*
 * Runs real host and viewer screens against a local room service, stepping the main looper until
 * answers and events arrive. Each test opens a room with host, joins viewers with joined, and
 * reads push and play URLs from the screens' LiveRoom objects by reflection to see who streams
 * what. Toasts and the newest alert dialog show what each screen told its user.
 */
package com.QuareTo.integrate.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.PanGuDangJian.R;
import com.tencent.rtmp.TXLivePlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** A viewer asks to join the host's stream; the host accepts, rejects or disconnects it. */
public class LinkMicTest extends LiveTestBase {

    @Test
    public void acceptedViewerShowsOnHost_hostDisconnectsIt() {
        // An empty icon string; the room is created and pushing once host returns.
        LiveActivity host = host("room1", "");
        WatchActivity viewer = joined("room1", "v1", "观众1");
        requestLink(viewer, "观众1");
        confirm();
        // A push URL appears only after joinPusher's answer starts the viewer's pusher.
        await(() -> pusher(viewer).getPushUrl() != null);
        assertEquals("主播同意你的连麦请求", ShadowToast.getTextOfLatestToast());
        assertSame(viewer.findViewById(R.id.video_view2), pusher(viewer).getPreviewView());
        View hostView2 = host.findViewById(R.id.video_view2);
        await(() -> hostView2.getVisibility() == View.VISIBLE);
        // The host keeps the linked viewer's ID in its linkUserId field, which is also the key of
        // that viewer's remote player.
        TXLivePlayer linked = liveRoom(host).getLivePlayer(ReflectionHelpers.getField(host, "linkUserId"));
        assertSame(hostView2, linked.getPlayerView());
        // Push and play URLs may differ in everything but the last path segment, so only the
        // stream names are compared.
        assertEquals(stream(pusher(viewer).getPushUrl()), stream(linked.getPlayUrl()));

        viewer.onBackPressed();
        // Declining the leave prompt keeps the viewer on screen and still pushing.
        tapDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(viewer.isFinishing());
        assertNotNull(pusher(viewer).getPushUrl());

        // The host's orientation button also sets the linked player's render rotation, here to
        // 270.
        click(host, R.id.btn_orientation);
        assertEquals(270, linked.getRenderRotation());

        // Tapping the linked viewer's video asks the host to end the link; confirming stops the
        // viewer's pusher and the host's player for it.
        hostView2.performClick();
        confirm();
        await(() -> hostView2.getVisibility() == View.GONE);
        assertNull(pusher(viewer).getPushUrl());
        assertNull(linked.getPlayUrl());
    }

    @Test
    public void hostRejects_busyHostRejectsSecondViewer_viewerQuitsLink() {
        LiveActivity host = host("room1", "");
        WatchActivity v1 = joined("room1", "v1", "观众1");
        WatchActivity v2 = joined("room1", "v2", "观众2");
        requestLink(v1, "观众1");
        tapDialog(AlertDialog.BUTTON_NEGATIVE);
        await(() -> "主播拒绝你的连麦请求".equals(ShadowToast.getTextOfLatestToast()));

        requestLink(v1, "观众1");
        confirm();
        View hostView2 = host.findViewById(R.id.video_view2);
        await(() -> hostView2.getVisibility() == View.VISIBLE);
        // A second request while the host is linked is rejected without a new dialog on the host.
        click(v2, R.id.btn_link_voice);
        confirm();
        await(() -> "主播拒绝你的连麦请求".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(pusher(v2).getPushUrl());
        // The newest dialog is still the viewer's own request prompt, which shows the host opened
        // none.
        assertEquals("是否要申请和主播连麦", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Pressing the link button while linked asks to quit the link, and confirming ends it on
        // both sides.
        click(v1, R.id.btn_link_voice);
        confirm();
        await(() -> hostView2.getVisibility() == View.GONE);
        assertNull(pusher(v1).getPushUrl());
    }

    @Test
    public void noAnswerInTime_timesOut() {
        host("room1", "");
        WatchActivity viewer = joined("room1", "v1", "观众1");
        requestLink(viewer, "观众1");
        // Moves the main looper's clock ahead ten seconds, so the pending timeout fires without
        // the host answering.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("连麦请求超时，主播没有做出回应", ShadowToast.getTextOfLatestToast());
        assertNull(pusher(viewer).getPushUrl());
    }

    /** The viewer asks and confirms; waits until the host's dialog shows the request. */
    private static void requestLink(WatchActivity viewer, String name) {
        click(viewer, R.id.btn_link_voice);
        confirm();
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog.isShowing() && ("收到" + name + "的连麦请求，是否同意").equals(shadowOf(dialog).getMessage().toString());
        });
    }
}
