/*
 * An animation that sets a view's layout width and height to fixed values, with a duration of zero
 * so the new size applies at once.
 */
package com.calbeto.adk.videokernel.impl.android.hls;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ResizeAnimation extends Animation {
    private final int width;
    private final int height;
    private final View view;

    public ResizeAnimation(View v, int width, int height) {
        this.width = width;
        this.height = height;
        this.view = v;
        setDuration(0);
    }

    /**
     * interpolatedTime is ignored, so every frame applies the full target size.
     */
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // applies the target size directly to the view's layout params
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width=width;
        lp.height=height;
        view.requestLayout();
    }
}
