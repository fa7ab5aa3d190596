/*
 * Downloads a SMIL release on a background thread and hands the XML to the injected selector
 * parser, which reports the resulting playlist or failure through the caller's callback. Each get
 * call makes its own cancel flag. The download, the parser callbacks and the returned registration
 * all share that flag. Once destroy has shut the executor down, get fails immediately instead of
 * queuing work.
 */
package com.calbeto.pdk.smil.service.impl.server;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.pdk.renderer.ISelectorParser;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.smil.service.api.shared.SMILService;
import com.calbeto.pdk.smil.service.api.shared.SMILServiceValue;

import java.net.URL;
import java.text.ParseException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Fetch and parse a SMIL Release.
 *
 */
public class SmilServiceServerImpl implements SMILService, Lifecycle {

   /**
    * A single worker runs requests one at a time in submission order, so a slow download delays
    * every later request.
    */
   private final ExecutorService executor = Executors.newFixedThreadPool(1);
   private final Downloader downloader = new Downloader();

   ISelectorParser selectorParser;

   @Inject
   public SmilServiceServerImpl(ISelectorParser selectorParser) {
      this.selectorParser = selectorParser;
   }

   @Override
   public CallbackRegistration get(final URL releaseURI, final Callback callback) {

      // One flag per request, so cancelling one registration does not affect other requests on the
      // same executor.
      final Downloader.CanCancel canCancel = new CanCancelDefaultImpl();

      // After shutdown, submit would be rejected, so the failure is reported on the caller's
      // thread and the returned registration's cancel does nothing, meaning onCancelled never
      // fires for it.
      if (executor.isShutdown() || executor.isTerminated()) {
         callback.onFailure(new Throwable("cannot parse smil because service thread is shutdown"));
         return new CallbackRegistration() {
            @Override
            public void cancel() {}
         };
      }
      executor.submit(new Callable<Object>() {

         @Override
         public Object call() throws Exception {

            try {

               final String xml = downloader.get(releaseURI, canCancel);

               selectorParser.parseAsync(xml, releaseURI.toString(), new ISelectorParser.ICallback() {

                  @Override
                  public void onComplete(Playlist playlist) {

                     // Checked inside the callback because a cancel can arrive while the parse is
                     // still running.
                     if (canCancel.isCanceled()) return;
                     callback.onSuccess(new SMILServiceValue(playlist, releaseURI));
                  }

                  @Override
                  public void onFail(Playlist playlist) {

                     if (canCancel.isCanceled()) return;
                     // The whole downloaded XML goes into the message, the error offset is always
                     // 0, and the playlist given to onFail is ignored.
                     callback.onFailure(new ParseException(String.format("Failed to parse Smil XML: %s", xml), 0));
                  }

               });
            }
            catch (CancellationException ex) {

               // on cancel, nothing left to do
            }
            catch (Exception ex) {

               // fail fast
               if (!canCancel.isCanceled()) callback.onFailure(ex);
               // The rethrow only fails the Future, which is never read. The caller has already
               // been told through onFailure, or onCancelled.
               throw ex;
            }

            // The returned value is unused because the Future from submit is discarded.
            return null;

         }
      });

      return new CallbackRegistration() {

         @Override
         public void cancel() {

            // Sets the flag the downloader and the parser callbacks check, so nothing is called
            // back after this. onCancelled then fires on the caller's thread with a null playlist,
            // whether or not the task already finished.
            canCancel.cancel();

            callback.onCancelled(new SMILServiceValue(null, releaseURI));
         }

      };

   }

   @Override
   public Lifecycle getLifecycle() {

      return this;
   }

   @Override
   public void destroy() {

      executor.shutdown();
      try {
         // Waits up to 60 seconds for running and queued requests, then interrupts them; an
         // interrupt during the wait forces the same immediate stop.
         if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
            executor.shutdownNow();
         }
      } catch (InterruptedException interruptedException) {
         executor.shutdownNow();
      }
   }

   /**
    * The worker thread reads this flag and the caller's thread sets it, hence the AtomicBoolean;
    * once set it is never cleared.
    */
   private static class CanCancelDefaultImpl implements Downloader.CanCancel {

      private AtomicBoolean isCanceled = new AtomicBoolean(false);

      @Override
      public void cancel() {

         isCanceled.set(true);
      }

      @Override
      public boolean isCanceled() {

         return isCanceled.get();
      }

   }

}
