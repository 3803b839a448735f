package com.QuareTo.integrate.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.PanGuDangJian.R;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePusher;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Opening, joining, leaving and ending a live; live info, sign-in, like; the controls. */
public class RoomTest extends LiveTestBase {

    @Test
    public void hostOpensRoomWithCameraPreviewAndPush() {
        LiveActivity host = host("room1", "");
        TXLivePusher pusher = pusher(host);
        // The camera preview must be drawn in the host's own video_view.
        assertSame(host.findViewById(R.id.video_view), pusher.getPreviewView());
        // The push stream's name must be the room id, then _host, then at least one digit.
        assertTrue(stream(pusher.getPushUrl()).matches("room1_host\\d+"));
        assertFalse(host.isFinishing());
    }

    @Test
    public void viewerPlaysHostStreamInVideoView() {
        LiveActivity host = host("room1", "");
        WatchActivity viewer = joined("room1", "v1", "观众1");
        TXLivePlayer player = player(viewer);
        assertSame(viewer.findViewById(R.id.video_view), player.getPlayerView());
        // The service gives different push (/push/) and play (/live/) URLs for one stream. The
        // test therefore compares stream names: the viewer plays exactly what the host pushes.
        assertEquals(stream(pusher(host).getPushUrl()), stream(player.getPlayUrl()));
    }

    @Test
    public void signInOnceAndLikeOnce_heldPerUserAcrossVisits() {
        host("room1", "");
        WatchActivity viewer = joined("room1", "v1", "观众1");
        click(viewer, R.id.btn_sign);
        await(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful sign-in swaps the button's icon to R.mipmap.pic.
        assertIcon(R.mipmap.pic, viewer, R.id.btn_sign);
        int toasts = ShadowToast.shownToastCount();
        click(viewer, R.id.btn_sign);
        // A second sign-in tap must show no toast at all.
        assertEquals(toasts, ShadowToast.shownToastCount());

        click(viewer, R.id.btn_dz);
        await(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        assertIcon(R.drawable.ic_dz_s, viewer, R.id.btn_dz);
        click(viewer, R.id.btn_dz);
        // A second like shows an already-liked toast, unlike the silent second sign-in.
        await(() -> "您已经点过赞了".equals(ShadowToast.getTextOfLatestToast()));

        // The same user on a second visit is shown as signed in and liked.
        WatchActivity again = joined("room1", "v1", "观众1");
        // A new screen for the same uid learns the earlier like only after joining, through the
        // live-info call, so the icon is awaited.
        await(() -> shadowOf(again.<ImageView>findViewById(R.id.btn_dz).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_dz_s);
        assertIcon(R.mipmap.pic, again, R.id.btn_sign);
    }

    @Test
    public void hostControlsDriveThePusherAndIcons() {
        // openHost keeps the ActivityController so that a configuration change can be sent later.
        ActivityController<LiveActivity> controller = openHost("room1", "host", "");
        LiveActivity host = controller.get();
        // Pushing starts only after the room is created, so the test waits for a push URL before
        // reading the pusher's state.
        await(() -> pusher(host).getPushUrl() != null);
        TXLivePusher pusher = pusher(host);

        click(host, R.id.btn_voice);
        assertTrue(pusher.isMute());
        assertIcon(R.drawable.ic_voice_o, host, R.id.btn_voice);
        click(host, R.id.btn_switch);
        assertFalse(pusher.isFrontCamera());
        click(host, R.id.btn_danmu);
        assertEquals(View.INVISIBLE, host.findViewById(R.id.list_message).getVisibility());
        assertIcon(R.drawable.ic_danmu_c, host, R.id.btn_danmu);
        click(host, R.id.btn_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        // Asking for landscape sets the render rotation to 270 right away.
        assertEquals(270, pusher.getRenderRotation());
        assertIcon(R.drawable.ic_orientation_l, host, R.id.btn_orientation);

        Configuration landscape = new Configuration(host.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The push rotation is only set to 90 once the activity actually receives the landscape
        // configuration.
        controller.configurationChange(landscape);
        assertEquals(90, pusher.getPushRotation());

        click(host, R.id.btn_orientation);
        // Tapping again returns to portrait, with render rotation 0 and the portrait icon.
        assertEquals(0, pusher.getRenderRotation());
        assertIcon(R.drawable.ic_orientation_v, host, R.id.btn_orientation);
    }

    @Test
    public void viewerOrientationRotatesPushAndPreview() {
        host("room1", "");
        WatchActivity viewer = joined("room1", "v1", "观众1");
        click(viewer, R.id.btn_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
        // A viewer's pusher gets 270 for both push and render on the click itself. Unlike the
        // host, the viewer shows the ic_orientation_v icon while in landscape.
        assertEquals(270, pusher(viewer).getPushRotation());
        assertEquals(270, pusher(viewer).getRenderRotation());
        assertIcon(R.drawable.ic_orientation_v, viewer, R.id.btn_orientation);
    }

    @Test
    public void viewerLeaves_hostCountsDown() {
        LiveActivity host = host("room1", "");
        WatchActivity viewer = joined("room1", "v1", "观众1");
        await(() -> "1人".equals(number(host)));
        viewer.onBackPressed();
        // Back asks for confirmation first, and leaving happens only after confirm().
        confirm();
        await(viewer::isFinishing);
        // Leaving must stop the player, which clears its play URL.
        assertNull(player(viewer).getPlayUrl());
        // The host's count drops from 1人 to 0人, and a system exit line names the viewer.
        await(() -> "0人".equals(number(host)) && lines(host).contains("系统：`观众1退出房间`"));
    }

    @Test
    public void hostEndsLive_viewerClosesAndRoomIsGone() {
        LiveActivity host = host("room1", "");
        WatchActivity viewer = joined("room1", "v1", "观众1");
        click(host, R.id.btn_close);
        confirm();
        await(host::isFinishing);
        // The viewer closes on its own when the host ends, with a toast saying so.
        await(viewer::isFinishing);
        assertTrue(ShadowToast.showedToast("主播已经结束直播"));

        // The service drops a room when its creator exits, so a later join gets an error and the
        // screen closes with a replay notice.
        WatchActivity late = viewer("room1", "v2", "观众2");
        await(late::isFinishing);
        assertEquals("该直播已结束，请稍后观看回放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomIdAlreadyLive_secondHostCloses() {
        host("room1", "");
        // Same room id, different uid: the service refuses because the room exists, and the second
        // host closes.
        LiveActivity second = openHost("room1", "other", "").get();
        await(second::isFinishing);
        assertEquals("创建直播间错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableService_screensCloseOrStay() throws InterruptedException {
        LiveActivity host = host("room1", "");
        WatchActivity inRoom = joined("room1", "v0", "观众0");
        // From here on, every service call fails.
        service.stop();
        host.onBackPressed();
        confirm();
        await(() -> "结束直播失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
        // The host stays open when ending fails, so the user can retry.
        assertFalse(host.isFinishing());

        // A viewer that cannot join closes with a join-failed toast.
        WatchActivity viewer = viewer("room1", "v1", "观众1");
        await(viewer::isFinishing);
        assertEquals("加入房间失败", ShadowToast.getTextOfLatestToast());

        // The live-info call fails; it is tried again a few times, then no more requests follow.
        ReflectionHelpers.callInstanceMethod(inRoom, "setEnterLiveInfo");
        // A second of awaiting lets the retries run out. The real-time sleep then leaves room for
        // any later request to be scheduled before the idle check.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() >= end);
        Thread.sleep(300);
        // An idle main looper means no further retry is queued.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
