/*
 * Resizes a view to a fixed width and height through the Android animation framework, applying the
 * same size on each transformation step whatever the progress.
 */
package com.calbeto.adk.videokernel.impl.android.hls.state;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/*
   Zero-duration animation that applies a fixed width and height to a view's layout params.
 */

class ResizeAnimation extends Animation {

    private final int width;
    private final int height;
    private final View view;

    public ResizeAnimation(View view, int width, int height) {
        this.width = width;
        this.height = height;
        this.view = view;
        // With zero duration the animation runs as a single step, so the size is applied at once.
        this.setDuration(0L);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Changes the view's existing layout params in place; requestLayout makes the new size
        // take effect in the next layout pass.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = this.width;
        layoutParams.height = this.height;
        view.requestLayout();
    }
}
