package com.calbeto.pdk.state.api;

import java.net.URL;

public interface ReleaseWarmer
{
  /**
   * Set the release to be warmed
   * @param releaseURI the releaseURI
   */
  void warm(URL releaseURI);

  /**
   * Get the release Uri
   * @return the availible release uri
   */
  URL getReleaseURI();

  /**
   * Returns the URI exactly as passed to warm, without the added query parameters.
   */
  URL getOriginalReleaseURI();
}
