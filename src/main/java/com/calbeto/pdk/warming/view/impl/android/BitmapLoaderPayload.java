package com.calbeto.pdk.warming.view.impl.android;

import android.graphics.Bitmap;

/**
 * Result of a bitmap load: the bitmap, or the failure.
 */
public class BitmapLoaderPayload {
    private final Bitmap bitmap;
    private final Throwable failure;

    public BitmapLoaderPayload(final Bitmap bitmap, final Throwable failure) {
        this.bitmap = bitmap;
        this.failure = failure;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Throwable getFailure() {
        return failure;
    }
}
