/*
 * Animation that, when applied, writes a fixed width and height into a view's layout params and
 * requests a new layout.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.visibility;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ResizeAnimation extends Animation {
    private final int width;
    private final int height;
    private final View view;

    public ResizeAnimation(View view, int width, int height) {
        this.width = width;
        this.height = height;
        this.view = view;
        // A zero duration makes the resize take effect in a single step rather than over time.
        setDuration(0);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The interpolated time is ignored, so every frame applies the final size.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.requestLayout();
    }
}
