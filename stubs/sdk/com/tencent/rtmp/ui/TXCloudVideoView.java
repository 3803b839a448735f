/*
 * Stand-in for the Tencent video SDK's video view, which can't run here: a plain FrameLayout that
 * the stand-in pusher previews in and the stand-in player plays in. It renders no video.
 */
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
