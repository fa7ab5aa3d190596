package com.calbeto.pdk.player.impl.shared;

import com.calbeto.pdk.state.api.ReleaseWarmer;

import java.net.URI;
import java.net.URISyntaxException;

public class ReleaseWarmerDefaultImpl implements ReleaseWarmer
{
  private URI releaseURI;

  private final ApplySetReleaseQueryParamsToURI applySetReleaseQueryParamsToURI = new ApplySetReleaseQueryParamsToURI();

  @Override
  public void warm(URI releaseURI)
  {
    this.releaseURI = releaseURI;
  }

  @Override
  public URI getReleaseURI()
  {
    try
    {
      // The params are applied on each call and the stored URI is left unchanged.
      return applySetReleaseQueryParamsToURI.apply(releaseURI);
    }
    catch (URISyntaxException e)
    {
      // If the rebuilt URI is not valid, the URI passed to warm is returned unchanged.
      return releaseURI; // just return what was put in
    }
  }

  @Override
  public URI getOriginalReleaseURI()
  {
    return releaseURI;
  }
}
