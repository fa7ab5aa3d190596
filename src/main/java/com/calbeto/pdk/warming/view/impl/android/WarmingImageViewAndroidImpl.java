/*
 * Each show call posts work that creates the image view on first use, wipes whatever image it
 * held, makes it visible on top of its siblings and starts a fresh BitmapLoader for the given URL.
 * hide sets the view to GONE without removing it, and refresh asks for a redraw; before the first
 * show both do nothing.
 */
package com.calbeto.pdk.warming.view.impl.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calbeto.pdk.warming.view.api.shared.WarmingImageView;
import com.calbeto.util.log.debug.Debug;

import java.net.URL;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The poster over the player view, loaded through BitmapLoader. The view is made, shown and
 * hidden on the UI thread.
 */
public class WarmingImageViewAndroidImpl implements WarmingImageView {
    private final ViewGroup playerView;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first posted show runs; afterwards the same view is reused by every call.
     */
    private ImageView imageView;

    @Inject
    public WarmingImageViewAndroidImpl(@Named("playerView") final ViewGroup playerView) {
        this.playerView = playerView;
    }

    @Override
    public void show(final URL url) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (imageView == null) {
                    imageView = new ImageView(playerView.getContext());
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    playerView.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // Cleared first so the poster from an earlier URL is not shown while the new one
                // loads.
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.VISIBLE);
                imageView.bringToFront();
                new BitmapLoader(new BitmapLoader.Callback() {
                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFailure(final Throwable error) {
                        // On failure the view stays visible but empty, since its drawable was
                        // cleared above.
                        Debug.get().warn("WarmingImageViewAndroidImpl, failed to load " + url + ": " + error);
                    }
                }).execute(url);
            }
        });
    }

    @Override
    public void hide() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void refresh() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (imageView != null) {
                    // invalidate only schedules a redraw of the current drawable; it does not
                    // reload the URL.
                    imageView.invalidate();
                }
            }
        });
    }
}
