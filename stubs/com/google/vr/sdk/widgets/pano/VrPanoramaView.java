/*
 * Stand-in for the 360° panorama renderer, which is not on Maven Central: it shows the bitmap it
 * is given flat, with no sphere or head tracking, and reports the load to its listener.
 */
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VrPanoramaView extends ImageView {

    public static class Options {
        public static final int TYPE_MONO = 1;
        public int inputType = TYPE_MONO;
    }

    public static class DisplayMode {
        public static final int FULLSCREEN_MONO = 2;
    }

    private VrPanoramaEventListener eventListener;
    private boolean infoButtonEnabled = true;
    private int displayMode;

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(VrPanoramaEventListener listener) {
        eventListener = listener;
    }

    public void setInfoButtonEnabled(boolean enabled) {
        infoButtonEnabled = enabled;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        setImageBitmap(bitmap);
        if (eventListener == null)
            return;
        if (bitmap != null)
            eventListener.onLoadSuccess();
        else
            eventListener.onLoadError("No image to load");
    }

    public void pauseRendering() {
        setVisibility(INVISIBLE);
    }

    public void resumeRendering() {
        setVisibility(VISIBLE);
    }

    public void shutdown() {
        setImageDrawable(null);
    }
}
