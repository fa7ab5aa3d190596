package com.calbeto.service.json.api;

import java.net.URL;

/**
 * Outcome of a JSONService.get: the release (null when cancelled), the URL its JSON form was
 * fetched from and the release URL as the customer gave it.
 */
public class JSONServiceValue {

   private final Release release;
   private final URL convertedReleaseURI;
   private final URL originalReleaseURI;

   public JSONServiceValue(Release release, URL convertedReleaseURI, URL originalReleaseURI) {
      this.release = release;
      this.convertedReleaseURI = convertedReleaseURI;
      this.originalReleaseURI = originalReleaseURI;
   }

   public Release getRelease() {
      return release;
   }

   public URL getConvertedReleaseURI() {
      return convertedReleaseURI;
   }

   public URL getOriginalReleaseURI() {
      return originalReleaseURI;
   }
}
