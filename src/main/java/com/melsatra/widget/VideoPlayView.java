package com.melsatra.widget;

import android.content.Context;
import android.view.View;

/**
 * Draws the camera's latest picture.
 */
public class VideoPlayView extends View {
    public VideoPlayView(Context context, int rawW, int rawH, int thumbSize, String thumbName, String lastImageName) {
        super(context);
    }

    public void resizeView(int width, int height) {
    }
}
