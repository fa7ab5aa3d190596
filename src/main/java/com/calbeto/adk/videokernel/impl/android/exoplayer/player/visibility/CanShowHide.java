/*
 * Contract for components that make video output visible or invisible on demand.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility;

public interface CanShowHide {
    void show();
    void hide();
}
