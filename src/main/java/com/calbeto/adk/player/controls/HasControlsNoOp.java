package com.calbeto.adk.player.controls;

import com.calbeto.pdk.controls.api.CanManageControls;
import com.calbeto.pdk.controls.api.HasControls;

/**
 * Controls for a video kernel supplied by the caller: refresh and show do nothing.
 */
public class HasControlsNoOp implements HasControls {
    private final CanManageControls canManageControls = new CanManageControls() {
        @Override
        public void refresh() {
        }

        @Override
        public void show(final boolean show) {
        }
    };

    @Override
    public CanManageControls asCanManageControls() {
        return canManageControls;
    }
}
