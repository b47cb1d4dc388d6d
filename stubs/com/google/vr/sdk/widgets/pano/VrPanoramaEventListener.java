/*
 * Stand-in for the panorama renderer's listener (not on Maven Central): told whether an image
 * loaded.
 */
package com.google.vr.sdk.widgets.pano;

public abstract class VrPanoramaEventListener {

    public abstract void onLoadSuccess();

    public abstract void onLoadError(String errorMessage);
}
