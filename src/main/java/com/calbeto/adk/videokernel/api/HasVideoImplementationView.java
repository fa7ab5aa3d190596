/*
 * Exposes the Android View in which a video kernel renders.
 */
package com.calbeto.adk.videokernel.api;

import android.view.View;

public interface HasVideoImplementationView {
    public View getView();
}
