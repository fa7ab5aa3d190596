/*
 * Holds one companion ad's parsed fields and turns them into a flat string map that describes a
 * banner image. A key is written only for a non-null, non-empty value, so absent fields are left
 * out rather than written empty. A static resource wins over an iframe resource when both are set.
 * Click tracking URLs and creativeView tracking lines are joined into comma-separated strings.
 */
package com.calbeto.pdk.renderer.parsers.m3u8.domain;

import com.calbeto.pdk.renderer.parsers.m3u8.M3U8ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanionAdBuilder
{
	private M3U8ParseUtils utils = new M3U8ParseUtils();
	protected String id;
	protected String width;
	protected String height;
	protected String staticCreativeType;
	protected String staticUrl;
	protected String iFrameUrl;
	protected String iFrameCreativeType;
	protected String htmlResource;
	protected String altText;
	protected String clickThrough;
	protected List<String> clickTrackingUrls = new ArrayList<String>();
	protected List<String> trackingUrlLines = new ArrayList<String>();

	public Map<String, String> fillExportImage()
	{
		// Any non-null staticUrl selects the static pair; otherwise the iframe pair is used, and
		// if it is unset, src and bannerType are simply omitted.
		String source = iFrameUrl;
		String selectedBannerType = iFrameCreativeType;
		if (staticUrl != null)
		{
			source = staticUrl;
			selectedBannerType = staticCreativeType;
		}
		
		HashMap<String, String> image = new HashMap<String, String>();

		// The id fills both guid and region; OverlayAdBuilder later replaces region.
		addImageValue(image, "guid", id);
		addImageValue(image, "region", id);
		addImageValue(image, "bannerWidth", width);
		addImageValue(image, "bannerHeight", height);
		addImageValue(image, "src", source);
		addImageValue(image, "alt", altText);
		addImageValue(image, "href", clickThrough);
		addImageValue(image, "impressionUrls", makeImpressionUrlStr());
		addImageValue(image, "bannerType", selectedBannerType);
		addImageValue(image, "clickTrackingUrls", makeClickTrackUrlsStr());
		addImageValue(image, "content", htmlResource);

		return image;
	}

	/**
	 * Null or empty entries are skipped, and a comma follows a kept entry unless it sits at the
	 * last index: ["a", "", "b"] gives "a,b".
	 */
	private String makeClickTrackUrlsStr()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < clickTrackingUrls.size(); ++i)
		{
			String clickTrackingUrl = clickTrackingUrls.get(i);
			if (clickTrackingUrl != null && !clickTrackingUrl.isEmpty())
			{
				sb.append(clickTrackingUrl);
				if (i < clickTrackingUrls.size() - 1)
				{
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Only lines whose EVENT is exactly "creativeView" (case-sensitive) and whose URL is non-empty
	 * are kept: creativeView u1, start u2, creativeView u3 gives "u1,u3".
	 */
	private String makeImpressionUrlStr()
	{
		StringBuilder impressionUrls = new StringBuilder();
		for (int i = 0; i < trackingUrlLines.size(); ++i)
		{
			String trackingUrlLine = trackingUrlLines.get(i);
			Map<String, String> trackingMap = utils.makeKeyValueMap(trackingUrlLine);
			if (trackingMap.get("EVENT").equals("creativeView"))
			{
				String url = trackingMap.get("URL");
				if (url != null && !url.isEmpty())
				{
					// A comma goes only between kept entries.
					if (impressionUrls.length() > 0)
					{
						impressionUrls.append(",");
					}
					impressionUrls.append(url);
				}
			}
		}
		return impressionUrls.toString();
	}

	/**
	 * Uses put, so a later call with the same key replaces the earlier value.
	 */
	protected void addImageValue(Map<String, String> image, String key, String value)
	{
		if (value != null && !value.isEmpty())
		{
			image.put(key, value);
		}
	}

	/**
	 * A non-null staticUrl here takes priority over any iframe resource at export.
	 */
	public void setCreativeType(String staticCreativeType, String staticUrl)
	{
		this.staticCreativeType = staticCreativeType;
		this.staticUrl = staticUrl;
	}

	/**
	 * The creative type for an iframe is always "text/html".
	 */
	public void setIFrameResource(String iFrameUrl)
	{
		this.iFrameUrl = iFrameUrl;
		iFrameCreativeType = "text/html";
	}

	public void setHtmlResource(String htmlResource)
	{
		this.htmlResource = htmlResource;
	}

	public void setAltText(String altText)
	{
		this.altText = altText;
	}

	public void setClickThrough(String clickThrough)
	{
		this.clickThrough = clickThrough;
	}

	public void addTrackingUrl(String trackingUrl)
	{
		trackingUrlLines.add(trackingUrl);
	}

	public void addClickTracking(String clickTrackingUrl)
	{
		clickTrackingUrls.add(clickTrackingUrl);
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public void setHeight(String height)
	{
		this.height = height;
	}
}
