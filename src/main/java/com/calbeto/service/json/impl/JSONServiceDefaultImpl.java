/*
 * Runs each get as one background task and returns a handle that can cancel it. The task turns the
 * release URL into its JSON form, downloads that through the Downloader, parses the body and
 * builds a Release from defaultThumbnailUrl. Any exception on the way, including a missing key,
 * ends the task with a warning log. One AtomicBoolean per request is shared by the worker, the
 * Downloader and the returned handle. The worker calls onSuccess or onFailure only if that flag is
 * unset when it checks, and the handle's cancel is what sets it and calls onCancelled.
 */
package com.calbeto.service.json.impl;

import com.calbeto.pdk.player.impl.shared.ApplyQueryParamsToURI;
import com.calbeto.pdk.smil.service.impl.server.Downloader;
import com.calbeto.service.json.api.JSONService;
import com.calbeto.service.json.api.JSONServiceValue;
import com.calbeto.service.json.api.Release;
import com.calbeto.util.log.debug.Debug;

import org.json.JSONObject;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Fetches a release's JSON form (the release URL with format=json in its query) and reads its
 * defaultThumbnailUrl. Requests run on daemon threads, so the service needs no teardown.
 */
public class JSONServiceDefaultImpl implements JSONService {

   /**
    * A cached pool starts a thread when none is idle and reuses idle ones, so concurrent gets run
    * in parallel with no fixed limit.
    */
   private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
      @Override
      public Thread newThread(final Runnable runnable) {
         final Thread thread = new Thread(runnable, "JSONService");
         // Daemon threads do not keep the JVM running, so an unfinished download is simply
         // abandoned at exit.
         thread.setDaemon(true);
         return thread;
      }
   });
   /**
    * A single Downloader is used by every request, from whichever pool thread runs it.
    */
   private final Downloader downloader = new Downloader();

   @Inject
   public JSONServiceDefaultImpl() {
   }

   @Override
   public CallbackRegistration get(final URL releaseURI, final URL originalReleaseURI, final Callback callback) {

      // Starts false. The handle's cancel flips it at most once, and both the Downloader and the
      // worker read it.
      final AtomicBoolean isCanceled = new AtomicBoolean(false);
      // Adapts the flag to the Downloader's cancel interface so a running download can see the
      // request was cancelled.
      final Downloader.CanCancel canCancel = new Downloader.CanCancel() {
         @Override
         public void cancel() {
            isCanceled.set(true);
         }

         @Override
         public boolean isCanceled() {
            return isCanceled.get();
         }
      };

      executor.submit(new Runnable() {
         @Override
         public void run() {
            // Starts as the release URL, so the warning still names a URL if building the JSON URL
            // throws.
            URL jsonURI = releaseURI;
            final Release release;
            try {
               // Adds format=json to the release URL's query. toURI throws for a URL that is not a
               // valid URI, and that failure lands in the catch like any other.
               jsonURI = new ApplyQueryParamsToURI(releaseURI.toURI()).apply("format", "json").asURI().toURL();
               final JSONObject json = new JSONObject(downloader.get(jsonURI, canCancel));
               // getString throws a JSONException when defaultThumbnailUrl is absent or null, so
               // such a body is reported as a failure, not as a release with no thumbnail.
               release = new Release(json.getString("defaultThumbnailUrl"));
            } catch (Exception e) {
               // getClass is taken from the instance, so a subclass logs under its own name.
               Debug.get().warn(String.format("%s failed for %s: %s", JSONServiceDefaultImpl.this.getClass().getSimpleName(), jsonURI, e));
               // A cancelled request has had its onCancelled, so nothing more is said.
               if (!canCancel.isCanceled()) {
                  callback.onFailure(e);
               }
               return;
            }
            if (!canCancel.isCanceled()) {
               // The value carries jsonURI, the URL actually downloaded, as its converted URL.
               callback.onSuccess(new JSONServiceValue(release, jsonURI, originalReleaseURI));
            }
         }
      });

      return new CallbackRegistration() {
         @Override
         public void cancel() {
            // Only the first cancel reports, with no release; the worker drops its result.
            if (isCanceled.compareAndSet(false, true)) {
               // Here the converted URL is the release URL as passed in, since the JSON URL is
               // only built inside the worker.
               callback.onCancelled(new JSONServiceValue(null, releaseURI, originalReleaseURI));
            }
         }
      };
   }
}
