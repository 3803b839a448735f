/*
 * Each test gets a fresh RoomService, and the liveroom.server property makes every LiveRoom talk
 * to it instead of the address the screens pass. Helpers open host and viewer screens with the
 * extras those screens read, and they wait by running the main looper. They also tap dialogs and
 * buttons, and reach LiveRoom, its pusher and its player through the screens' private fields.
 */
package com.QuareTo.integrate.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.PanGuDangJian.R;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePusher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import roomservice.RoomService;

/**
 * Starts the room-service replacement for each test and opens the screens the way Android does,
 * with their Intents.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveTestBase {
    /**
     * Fresh for each test, so rooms and users never carry over.
     */
    protected RoomService service;

    @Before
    public void startService() throws Exception {
        service = new RoomService();
        // Must be set before any screen logs in, because LiveRoom reads the property when it sets
        // its server.
        System.setProperty("liveroom.server", service.getAddress());
    }

    @After
    public void stopService() {
        service.stop();
        // Cleared so that a later run without the service falls back to the screens' own address.
        System.clearProperty("liveroom.server");
    }

    /**
     * setup() runs create, start and resume before returning, as a launch would.
     */
    protected ActivityController<LiveActivity> openHost(String roomId, String uid, String icon) {
        return Robolectric.buildActivity(LiveActivity.class, new Intent()
                .putExtra("roomId", roomId).putExtra("uid", uid).putExtra("name", "主播")
                .putExtra("title", "直播间").putExtra("icon", icon)).setup();
    }

    /** Opens the host screen and waits until the room is created and pushed to. */
    protected LiveActivity host(String roomId, String icon) {
        LiveActivity host = openHost(roomId, "host", icon).get();
        // The push URL is set only once create_room's answer has started pushing.
        await(() -> pusher(host).getPushUrl() != null);
        return host;
    }

    /** Opens the viewer screen; it is in the room once its own join line shows. */
    protected WatchActivity viewer(String roomId, String uid, String name) {
        // The avatar is derived from uid, so tests can predict it.
        return Robolectric.buildActivity(WatchActivity.class, new Intent()
                .putExtra("roomId", roomId).putExtra("uid", uid).putExtra("name", name)
                .putExtra("liveName", "主播").putExtra("icon", avatar(uid))).setup().get();
    }

    protected WatchActivity joined(String roomId, String uid, String name) {
        WatchActivity viewer = viewer(roomId, uid, name);
        // For name "v1" this waits for the line "v1进入直播间".
        await(() -> lines(viewer).contains(name + "进入直播间"));
        return viewer;
    }

    protected static String avatar(String uid) {
        return "file:///avatars/" + uid + ".png";
    }

    /** Runs the main thread's tasks until the condition holds, for at most 10 seconds. */
    protected static void await(Callable<Boolean> condition) {
        // The deadline uses wall-clock time because the service answers on real threads.
        long end = System.currentTimeMillis() + 10000;
        try {
            // A condition that throws is wrapped in an AssertionError; fail's own AssertionError
            // is not an Exception and passes through unwrapped.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                // Robolectric runs posted tasks only when the looper is idled, so answers and
                // events queued by LiveRoom run here.
                shadowOf(Looper.getMainLooper()).idle();
                // The pause gives the service and LiveRoom's background threads time to reply.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a button of the newest alert dialog. */
    protected static void tapDialog(int which) {
        // Takes the newest dialog of any screen, so the caller must know which screen opened a
        // dialog last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void confirm() {
        tapDialog(AlertDialog.BUTTON_POSITIVE);
    }

    /** The rows of the screen's message list, as MessageAdapter shows them. */
    protected static List<String> lines(Activity activity) {
        ListView list = activity.findViewById(R.id.list_message);
        ListAdapter adapter = list.getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time.
            lines.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return lines;
    }

    protected static String number(Activity activity) {
        return ((TextView) activity.findViewById(R.id.text_number)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void assertIcon(int drawable, Activity activity, int button) {
        ImageView view = activity.findViewById(button);
        // Passes only if the drawable was created from that resource id.
        assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    protected static LiveRoom liveRoom(Activity activity) {
        // Reads the screen's private liveRoom field by name, so renaming that field breaks the
        // tests.
        return ReflectionHelpers.getField(activity, "liveRoom");
    }

    protected static TXLivePusher pusher(Activity activity) {
        return ReflectionHelpers.getField(liveRoom(activity), "pusher");
    }

    protected static TXLivePlayer player(Activity activity) {
        // Null for a screen that never entered a room.
        return ReflectionHelpers.getField(liveRoom(activity), "player");
    }

    /** The stream name at the end of a push or play URL. */
    protected static String stream(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
