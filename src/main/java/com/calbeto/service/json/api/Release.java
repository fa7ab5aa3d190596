package com.calbeto.service.json.api;

/**
 * The values of a release's JSON form that the player reads.
 */
public class Release {

   private final String defaultThumbnailUrl;

   public Release(String defaultThumbnailUrl) {
      this.defaultThumbnailUrl = defaultThumbnailUrl;
   }

   public String getDefaultThumbnailUrl() {
      return defaultThumbnailUrl;
   }
}
