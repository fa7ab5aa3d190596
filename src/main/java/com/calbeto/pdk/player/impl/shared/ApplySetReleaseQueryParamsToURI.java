/*
 * Returns the release URL with format=SMIL, embedded=true and tracking=true set, replacing any
 * existing pairs of those names whatever their case.
 */
package com.calbeto.pdk.player.impl.shared;

import java.net.URI;
import java.net.URISyntaxException;

public class ApplySetReleaseQueryParamsToURI
{
  public URI apply(URI releaseUrl) throws URISyntaxException
  {
    return new ApplyQueryParamsToURI(releaseUrl).apply("format", "SMIL").apply("embedded", "true").apply("tracking", "true").asURI();
  }
}
