/*
 * Lets a caller refresh the player controls, and show or hide them.
 */
package com.calbeto.pdk.controls.api;

public interface CanManageControls {
    public void refresh();

    public void show(boolean show);
}
