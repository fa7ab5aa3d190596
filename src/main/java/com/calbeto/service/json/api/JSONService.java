package com.calbeto.service.json.api;

import java.net.URL;

/**
 * Fetches the JSON form of a release.
 */
public interface JSONService {

   /**
    * Handle returned by get. cancel ends the request with exactly one onCancelled; nothing is
    * called back after it.
    */
   interface CallbackRegistration {

      void cancel();
   }

   /**
    * Receives the outcome of a get call through one of the three methods below.
    */
   interface Callback {

      void onSuccess(JSONServiceValue value);

      void onFailure(Throwable failure);

      void onCancelled(JSONServiceValue value);
   }

   /**
    * @param releaseURI         the release to fetch in its JSON form
    * @param originalReleaseURI the release URL as the customer gave it, handed back unchanged
    */
   CallbackRegistration get(URL releaseURI, URL originalReleaseURI, Callback callback);
}
