/*
 * Exposes the object that refreshes, shows and hides player controls.
 */
package com.calbeto.pdk.controls.api;

public interface HasControls {
    public CanManageControls asCanManageControls();
}
