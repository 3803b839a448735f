/*
 * Stand-in for the Tencent video SDK's player, which can't run here: it only holds the view, play
 * URL and render rotation it is given, and receives and renders no media.
 */
package com.tencent.rtmp;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    private TXCloudVideoView playerView;
    private String playUrl;
    private int renderRotation;

    public TXLivePlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
    }

    /** Returns 0 when playing starts, -1 for an empty URL. */
    public int startPlay(String url) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        playUrl = url;
        return 0;
    }

    public void stopPlay() {
        playUrl = null;
    }

    public void setRenderRotation(int rotation) {
        renderRotation = rotation;
    }

    public TXCloudVideoView getPlayerView() {
        return playerView;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public int getRenderRotation() {
        return renderRotation;
    }
}
