/*
 * Builds a copy of a base URI whose query has chosen parameters set. Each apply call records a
 * name and value in a shared Context. asURI keeps every existing query pair whose name matches
 * none of them, ignoring case, appends the recorded pairs in call order, and rebuilds the URI from
 * the raw scheme, authority, path and fragment around the new query.
 */
package com.calbeto.pdk.player.impl.shared;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApplyQueryParamsToURI
{
  private final Context context;


  private static class Context
  {
    private static class NVPair
    {
      private final String name;
      private final String value;

      public NVPair(String name, String value)
      {
        this.name = name;
        this.value = value;
      }

      @Override
      public String toString()
      {
        return name + "=" + value;
      }
    }

    private final List<NVPair> parameters = new ArrayList<NVPair>();
    private final URI baseURI;

    private Context(URI baseURI)
    {
      this.baseURI = baseURI;
    }
  }

  public ApplyQueryParamsToURI(URI baseURI)
  {
    this(new Context(baseURI));
  }

  private ApplyQueryParamsToURI(Context context)
  {
    this.context = context;
  }

  /**
   * The returned wrapper shares this Context rather than copying it, so chained calls accumulate
   * and the original sees them too. Names and values are stored as given, with no escaping.
   */
  public ApplyQueryParamsToURI apply(String name, String value)
  {
    context.parameters.add(new Context.NVPair(name, value));
    return new ApplyQueryParamsToURI(context);
  }

  public URI asURI() throws URISyntaxException
  {
    // A base URI without a query yields no source pairs, so only the recorded ones remain.
    String[] srcQueryNVPairs = context.baseURI.getRawQuery() == null ? new String[0] : context.baseURI.getRawQuery().split("&");
    List<String> destQueryNVPairs = new ArrayList<String>();

    for (String queryPair : srcQueryNVPairs)
    {
      boolean match = false;

      for (Context.NVPair nvPair : context.parameters)
      {
        // The match is on the prefix name plus '=', ignoring case; a bare flag with no '=' is
        // always kept. Example: query 'Format=XML&a=1' with apply("format","SMIL") keeps only
        // 'a=1' here and ends as 'a=1&format=SMIL'.
        if (queryPair.toLowerCase().startsWith(nvPair.name.toLowerCase() + "="))
        {
          match = true;
          break;
        }
      }

      if (!match)
        destQueryNVPairs.add(queryPair);
    }

    // Recorded pairs go after the kept ones; applying the same name twice appends both pairs.
    for (Context.NVPair nvPair : context.parameters)
      destQueryNVPairs.add(nvPair.toString());

    StringBuilder convertedQuery = new StringBuilder();

    Iterator<String> queryIterator = destQueryNVPairs.iterator();

    while (queryIterator.hasNext())
    {
      convertedQuery.append(queryIterator.next());

      if (queryIterator.hasNext())
        convertedQuery.append("&");
    }


    // The parts are raw, with their escapes, so the URI is parsed from their text; the multi-part
    // constructor would escape each '%' again. An empty query adds no trailing '?'.
    StringBuilder convertedURI = new StringBuilder();
    if (context.baseURI.getScheme() != null)
      convertedURI.append(context.baseURI.getScheme()).append(':');
    if (context.baseURI.getRawAuthority() != null)
      convertedURI.append("//").append(context.baseURI.getRawAuthority());
    if (context.baseURI.getRawPath() != null)
      convertedURI.append(context.baseURI.getRawPath());
    if (convertedQuery.length() > 0)
      convertedURI.append('?').append(convertedQuery);
    if (context.baseURI.getRawFragment() != null)
      convertedURI.append('#').append(context.baseURI.getRawFragment());

    // The joined text is parsed as is, so a value holding a character not legal in a URI, such as
    // a space, makes this throw URISyntaxException.
    return new URI(convertedURI.toString());
  }
}
