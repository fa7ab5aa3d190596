package com.calbeto.pdk.state.api;

import java.net.URI;

public interface ReleaseWarmer
{
  /**
   * Set the release to be warmed
   * @param releaseURI the releaseURI
   */
  void warm(URI releaseURI);

  /**
   * Get the release Uri
   * @return the availible release uri
   */
  URI getReleaseURI();

  /**
   * Returns the URI exactly as passed to warm, without the added query parameters.
   */
  URI getOriginalReleaseURI();
}
