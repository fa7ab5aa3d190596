package com.calbeto.pdk.smil.service.api.shared;

import com.calbeto.adk.lifecycle.HasLifecycle;

import java.net.URL;

/**
 * Fetch a Release and convert to a Playlist.
 *
 */
public interface SMILService extends HasLifecycle {

   /**
    * Handle returned by get. Calling cancel asks that the pending fetch stop.
    */
   public interface CallbackRegistration {

      public void cancel();

   }

   /**
    * Receives the outcome of a get call through one of the three methods below.
    */
   public interface Callback {

      /**
       * Called when the fetch and parse are successful.
       * @param value
       */
      public void onSuccess(SMILServiceValue value);

      /**
       * Called when the fetch or parse fails.
       * @param error
       */
      public void onFailure(Throwable error);

      /**
       * Called when the fetch is canceled.
       * @param value
       */
      public void onCancelled(SMILServiceValue value);
   }

   /**
    * Fetch and parse
    *
    * @param uri  A URI for a SMIL Release
    * @param callback
    */
   CallbackRegistration get(URL uri, Callback callback);

}
