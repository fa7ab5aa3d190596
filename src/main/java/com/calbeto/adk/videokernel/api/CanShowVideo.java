/*
 * Contract of two calls, show and hide, that take nothing and return nothing.
 */
package com.calbeto.adk.videokernel.api;

public interface CanShowVideo {
    public void show();

    public void hide();
}
