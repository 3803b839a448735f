/*
 * Stand-in for the Tencent video SDK's pusher (camera capture and stream push), which can't run
 * here: it only holds the preview view, push URL, mute, camera and rotations it is given, and
 * captures and sends no media.
 */
package com.tencent.rtmp;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePusher {
    private TXCloudVideoView previewView;
    private String pushUrl;
    private boolean mute;
    private boolean frontCamera = true;
    private int pushRotation;
    private int renderRotation;

    public TXLivePusher(Context context) {
    }

    public void startCameraPreview(TXCloudVideoView view) {
        previewView = view;
    }

    public void stopCameraPreview() {
        previewView = null;
    }

    /** Returns 0 when pushing starts, -1 for an empty URL. */
    public int startPusher(String url) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        pushUrl = url;
        return 0;
    }

    public void stopPusher() {
        pushUrl = null;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    /**
     * Does nothing in this stub. In the Tencent SDK this call applies the beauty, whiteness and
     * ruddiness levels to the captured picture.
     */
    public void setBeautyFilter(int style, int beautyLevel, int whitenessLevel, int ruddinessLevel) {
    }

    public void setPushRotation(int rotation) {
        pushRotation = rotation;
    }

    public void setRenderRotation(int rotation) {
        renderRotation = rotation;
    }

    public TXCloudVideoView getPreviewView() {
        return previewView;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public int getPushRotation() {
        return pushRotation;
    }

    public int getRenderRotation() {
        return renderRotation;
    }
}
