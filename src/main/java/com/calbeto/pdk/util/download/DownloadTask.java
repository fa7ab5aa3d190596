/*
 * The download runs on whichever thread calls run, and only the callback call is moved to the
 * player thread's executor. Each run submits either onSuccess or onFailure, chosen by whether an
 * exception was caught.
 */
package com.calbeto.pdk.util.download;

import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.pdk.smil.service.impl.server.Downloader;
import com.calbeto.pdk.util.ILoaderCallback;

import java.net.URL;

/**
 * Downloads one URL as a String and hands the outcome to the callback on the player thread.
 */
public class DownloadTask implements Runnable {

    /**
     * Cancel handle that never reports cancellation, so the download is never cut short from here.
     */
    private static final Downloader.CanCancel NEVER_CANCELED = new Downloader.CanCancel() {
        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    };

    private final String url;
    private final ILoaderCallback<String> callback;
    private final HasPlayerThread hasPlayerThread;

    public DownloadTask(final String url, final ILoaderCallback<String> callback, final HasPlayerThread hasPlayerThread) {
        this.url = url;
        this.callback = callback;
        this.hasPlayerThread = hasPlayerThread;
    }

    @Override
    public void run() {
        String body = null;
        Throwable failure = null;
        try {
            // Any Exception lands here, including a malformed URL thrown by the URL constructor.
            body = new Downloader().get(new URL(url), NEVER_CANCELED);
        } catch (Exception e) {
            failure = e;
        }
        // Final copies, since the anonymous Runnable can only capture final locals.
        final String result = body;
        final Throwable error = failure;
        hasPlayerThread.getPlayerThread().asExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }
}
