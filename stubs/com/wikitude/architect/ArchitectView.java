/*
 * Stand-in for the AR SDK's view, an AR renderer that is not on Maven Central. It renders
 * nothing: it keeps the world URL it is asked to load and accepts no licence key, so it only
 * shows a notice that the AR view has no valid licence.
 */
package com.wikitude.architect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ArchitectView extends FrameLayout {

    public interface ArchitectUrlListener {
        boolean urlWasInvoked(String url);
    }

    private String worldUrl;
    private ArchitectUrlListener urlListener;
    private float cullingDistance;

    public ArchitectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No key is valid for this stand-in, so the view stays off and says so.
    public void onCreate(String licenseKey) {
        TextView notice = new TextView(getContext());
        notice.setText("La vista de realidad aumentada no tiene una licencia válida");
        addView(notice);
    }

    public void registerUrlListener(ArchitectUrlListener listener) {
        urlListener = listener;
    }

    public void setCullingDistance(float meters) {
        cullingDistance = meters;
    }

    public void load(String url) {
        worldUrl = url;
    }

    public String getWorldUrl() {
        return worldUrl;
    }
}
