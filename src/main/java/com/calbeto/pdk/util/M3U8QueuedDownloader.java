/*
 * Queues downloads of URLs onto one background thread, but only when the device reports network
 * connectivity and both its own executor and the player thread's executor are still running;
 * otherwise the callback gets an Error and nothing is submitted. Each queued DownloadTask receives
 * the url, the callback and the player thread holder. The Android context, taken from the injected
 * player view, is used only for the connectivity check, so both injected setters must run before
 * load is called. The lifecycle's destroy shuts the shared pool down, after which every further
 * load fails through the callback.
 */
package com.calbeto.pdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.pdk.util.download.DownloadTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Allows the download of assets on a separate thread through the use of a defined threaded pool.
 */
@Singleton
public class M3U8QueuedDownloader implements ILoader<String>, HasLifecycle {

    private Context context;
    private HasPlayerThread hasPlayerThread;

    /**
     * A single-thread executor runs submitted downloads one at a time, in the order they were
     * submitted.
     */
    ExecutorService pool = Executors.newSingleThreadExecutor();

    @Inject
    public void setPlayerView(@Named("playerView") ViewGroup playerView) {
        // Only the view's context is kept; it is needed later to look up the connectivity service.
        context = playerView.getContext();
    }

    @Inject
    public void setHasPlayerThread(HasPlayerThread hasPlayerThread) {
        this.hasPlayerThread = hasPlayerThread;
    }


    @Override
    public void load(String url, ILoaderCallback<String> callback) {
        // Both shutdown flags are read up front so the error message can report which pool, or
        // both, has stopped.
        boolean downloadThreadPoolShutdown = pool.isShutdown();
        boolean playerThreadPoolShutdown = hasPlayerThread.getPlayerThread().asExecutorService().isShutdown();

        // Connectivity is checked first, so when offline the no-network failure is reported even
        // if a pool is also shut down.
        if (checkConnected()) {
            if (!downloadThreadPoolShutdown && !playerThreadPoolShutdown) {
                pool.submit(new DownloadTask(url, callback, hasPlayerThread));
            } else {
                String errStr = String.format("Error, thread pools should be running: %s thread pool shutdown %s, PlayerThreadPool shutdown %s", this.getClass().getSimpleName(), downloadThreadPoolShutdown, playerThreadPoolShutdown);
                callback.onFailure(
                        new Error(errStr));
            }
        } else {
            callback.onFailure(new Error(String.format("%s system reported no network connectivity", this.getClass().getSimpleName())));
        }

    }

    private boolean checkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // disconnected here.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }


    @Override
    public Lifecycle getLifecycle() {
        // Each call returns a new Lifecycle object, but all of them share this pool, so destroying
        // any one stops downloads for every caller.
        return new Lifecycle() {
            @Override
            public void destroy() {
                pool.shutdown(); // Disable new tasks from being submitted
                try {
                    // Wait a while for existing tasks to terminate
                    if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                        pool.shutdownNow(); // Cancel currently executing tasks
                    }
                } catch (InterruptedException ie) {
                    // (Re-)Cancel if current thread also interrupted
                    pool.shutdownNow();
                }
            }
        };
    }
}
