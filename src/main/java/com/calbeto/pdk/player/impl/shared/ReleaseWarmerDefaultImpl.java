/*
 * Holds the last URL given to warm and returns it unchanged from getOriginalReleaseURI, or with
 * the SMIL release query parameters applied from getReleaseURI.
 */
package com.calbeto.pdk.player.impl.shared;

import com.calbeto.pdk.state.api.ReleaseWarmer;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class ReleaseWarmerDefaultImpl implements ReleaseWarmer
{
  /**
   * Null until warm is called; getReleaseURI needs it set.
   */
  private URL releaseURI;

  private final ApplySetReleaseQueryParamsToURI applySetReleaseQueryParamsToURI = new ApplySetReleaseQueryParamsToURI();

  @Override
  public void warm(URL releaseURI)
  {
    this.releaseURI = releaseURI;
  }

  @Override
  public URL getReleaseURI()
  {
    try
    {
      return applySetReleaseQueryParamsToURI.apply(releaseURI.toURI()).toURL();
    }
    catch (URISyntaxException | MalformedURLException e)
    {
      // If the URL cannot be converted to a URI or back, the stored URL is returned as is.
      return releaseURI; // just return what was put in
    }
  }

  @Override
  public URL getOriginalReleaseURI()
  {
    return releaseURI;
  }
}
