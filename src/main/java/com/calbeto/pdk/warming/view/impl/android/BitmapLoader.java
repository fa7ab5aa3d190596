/*
 * Decodes a bitmap from a URL on an AsyncTask background thread and reports the result on
 * completion: doInBackground wraps either the bitmap or the IOException in a BitmapLoaderPayload,
 * and onPostExecute uses it to choose between onFailure and onSuccess.
 */
package com.calbeto.pdk.warming.view.impl.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;

public class BitmapLoader extends AsyncTask<URL, Void, BitmapLoaderPayload>
{
    private Callback callback;

    public BitmapLoader(Callback callback) {
       this.callback = callback;
    }

    @Override
    protected BitmapLoaderPayload doInBackground(URL... params) {
        // Only the first URL is used, and execute must be given at least one or this indexing
        // throws.
        URL uri = params[0];
        return loadBitmap(uri);
    }

    private BitmapLoaderPayload loadBitmap(URL uri) {
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(new URL(uri.toString()).openStream());
            return new BitmapLoaderPayload(bitmap, null);
        } catch (IOException e) {
            return new BitmapLoaderPayload(null, e);
        }
    }

    @Override
    protected void onPostExecute(BitmapLoaderPayload payload) {
        super.onPostExecute(payload);
        if(payload.getFailure() != null) {
            callback.onFailure(payload.getFailure());
        } else {
            // BitmapFactory.decodeStream returns null for data it cannot decode, so onSuccess may
            // receive a null bitmap.
            callback.onSuccess(payload.getBitmap());
        }
    }

    /**
     * Providing a simple wrapper callback around the {@link android.os.AsyncTask} implementation, simplifies usage.
     */
    interface Callback {
        public void onSuccess(Bitmap bitmap);
        public void onFailure(Throwable error);
    }
}
