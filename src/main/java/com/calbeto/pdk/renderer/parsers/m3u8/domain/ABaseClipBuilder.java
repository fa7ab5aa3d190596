/*
 * Collects the parsed values of one M3U8 clip entry through public setters and add methods, then
 * copies them into a BaseClip when a subclass runs fillExportClip. Subclasses build their own clip
 * and call fillClipCommon to add id, timing, images, and either title and description or the
 * exception fields. Companion and overlay ad builders are created by the startNew methods, and
 * later input reaches the newest one through the getLatest methods, so detail for an ad lands on
 * it only between its start call and the next one. The static errorUtil and parseUtil are shared
 * by every instance.
 */
package com.calbeto.pdk.renderer.parsers.m3u8.domain;

import com.calbeto.pdk.renderer.parsers.m3u8.ErrorUtil;
import com.calbeto.pdk.renderer.parsers.m3u8.M3U8ParseUtils;
import com.calbeto.pdk.renderer.parsers.m3u8.domain.formatter.IFormatter;
import com.calbeto.pdk.smil.api.shared.data.BaseClip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public abstract class ABaseClipBuilder
{
	/**
	 * Static, so one instance serves every builder and subclass.
	 */
	protected static ErrorUtil errorUtil = new ErrorUtil();
	protected static M3U8ParseUtils parseUtil = new M3U8ParseUtils();
	
	private int begin = 0;
	private int end = 0;
	private String title = "";
	private String id = "";
	private boolean isAd = false;
	private int duration = 0;
	private String clickThrough = "";
	private String clickTracking = "";
	private List<String> clickCustoms = new ArrayList<String>();
	private List<String> trackingEvents = new ArrayList<String>();
	private List<String> impressionURLs = new ArrayList<String>();
	private List<String> adBreakEvents = new ArrayList<String>();
	/**
	 * Kept in start order; fillImages exports all companion images before any overlay image.
	 */
	private List<CompanionAdBuilder> companionAds = new ArrayList<CompanionAdBuilder>();
	private List<OverlayAdBuilder> overlayAds = new ArrayList<OverlayAdBuilder>();
	private boolean error;
	private String exceptionName;
	private String exceptionTitle;
	private String exceptionDescription;
	private String exceptionCode;
	private String description;
	/**
	 * Handed to each OverlayAdBuilder made below, so it must be injected before startNewOverlayAd
	 * or getLatestOverlayAd runs.
	 */
	@Inject
	private IFormatter formatProvider;

	public abstract BaseClip fillExportClip();
	
	/**
	 * The clip must already carry raw data, because fillImages reads it; AdClipBuilder sets it
	 * before calling here. An error clip gets the exception fields instead of title and
	 * description.
	 */
	protected BaseClip fillClipCommon(BaseClip clip)
	{
	    clip.setId(getId());
        clip.setClipBegin(getBegin());
        clip.setClipEnd(getEnd());
        fillImages(clip);
        if (!isError())
        {
            clip.setTitle(getTitle());
            clip.setDescription(getDescription());
        }
        else
        {
            errorUtil.fillExceptionFields(clip, getExceptionTitle(), getExceptionDescription(), getExceptionCode(), getExceptionName());
        }
        return clip;
	}

	private void fillImages(BaseClip clip)
	{
		// Replaces any image list already on the raw data, so the exported images come only from
		// this builder's ad builders.
		clip.getRawData().setImages(new ArrayList<Map<String, String>>());
		for (CompanionAdBuilder companionAdBuilder : getCompanionAdBuilders())
		{
			Map<String, String> image = companionAdBuilder.fillExportImage(); 
			clip.getRawData().getImages().add(image);	
		}
		// Typed as the base class, which works because OverlayAdBuilder extends
		// CompanionAdBuilder; its overriding fillExportImage still runs.
		for (CompanionAdBuilder overlayAdBuilder : getOverlayAdBuilders())
		{
			Map<String, String> image = overlayAdBuilder.fillExportImage();
			clip.getRawData().getImages().add(image);
		}
	}

	protected int getBegin()
	{
		return begin;
	}

	public void setBegin(int begin)
	{
		this.begin = begin;
	}

	protected int getEnd()
	{
		return end;
	}

	public void setEnd(int end)
	{
		this.end = end;
	}

	protected String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	protected String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	protected boolean isAd()
	{
		return isAd;
	}

	public void setAd(boolean isAd)
	{
		this.isAd = isAd;
	}

	public int getDuration()
	{
		return duration;
	}

	/**
	 * Adds to a running total across calls rather than replacing it.
	 */
	public void addDuration(String params)
	{
		// Drops one trailing comma before parsing, then converts seconds to milliseconds truncated
		// toward zero: "10.5," becomes "10.5", then 10500.0, then 10500; "2.0004" gives 2000. Text
		// that is not a number makes Double.valueOf throw NumberFormatException.
		if (params.endsWith(","))
		{
			params = params.substring(0, (params.length() - 1));
		}
		duration += new Double(Double.valueOf(params) * 1000).intValue();
	}

	public void setClickThrough(String clickThrough)
	{
		this.clickThrough = clickThrough;
	}

	protected String getClickThrough()
	{
		return clickThrough;
	}

	public void setClickTracking(String clickTracking)
	{
		this.clickTracking = clickTracking;
	}

	protected String getClickTracking()
	{
		return clickTracking;
	}

	public void addClickCustom(String clickCustom)
	{
		clickCustoms.add(clickCustom);
	}

	protected List<String> getClickCustoms()
	{
		return clickCustoms;
	}

	public void addTrackingEvent(String trackingEvent)
	{
		trackingEvents.add(trackingEvent);
	}

	protected List<String> getTrackingEvents()
	{
		return trackingEvents;
	}

	public void addTrackingAdBreak(String adBreak)
	{
		adBreakEvents.add(adBreak);
	}

	protected List<String> getTrackingAdBreaks()
	{
		return adBreakEvents;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}
	
	protected boolean isError()
	{
		return error;
	}

	public void setExceptionName(String exceptionName)
	{
		this.exceptionName = exceptionName;
	}
	
	protected String getExceptionName()
	{
		return exceptionName;
	}

	public void setExceptionTitle(String exceptionTitle)
	{
		this.exceptionTitle = exceptionTitle;
	}

	protected String getExceptionTitle()
	{
		return exceptionTitle;
	}

	public void setExceptionDescription(String exceptionDescription)
	{
		this.exceptionDescription = exceptionDescription;
	}

	protected String getExceptionDescription()
	{
		return exceptionDescription;
	}

	public void setExceptionCode(String exceptionCode)
	{
		this.exceptionCode = exceptionCode;
	}

	protected String getExceptionCode()
	{
		return exceptionCode;
	}

	public void addImpressionUrl(String impressionUrl)
	{
		impressionURLs.add(impressionUrl);
	}

	public List<String> getImpressionURLs()
	{
		return impressionURLs;
	}

	/**
	 * Reads ID, WIDTH and HEIGHT from the key-value text and appends a new builder, which becomes
	 * the one getLatestCompanionAd returns.
	 */
	public void startNewCompanionAd(String params)
	{
		Map<String, String> companionInit = parseUtil.makeKeyValueMap(params);
		CompanionAdBuilder companionAdBuilder = new CompanionAdBuilder();
		companionAdBuilder.setId(companionInit.get("ID"));
		companionAdBuilder.setWidth(companionInit.get("WIDTH"));
		companionAdBuilder.setHeight(companionInit.get("HEIGHT"));
		companionAds.add(companionAdBuilder);
	}

	protected List<CompanionAdBuilder> getCompanionAdBuilders()
	{
		return companionAds;
	}

	/**
	 * If no companion ad was started, a blank builder is created so early input still has a
	 * target; that builder is then exported as an image like any other.
	 */
	public CompanionAdBuilder getLatestCompanionAd()
	{
		if (companionAds.size() == 0)
		{
			companionAds.add(new CompanionAdBuilder());
		}
		return companionAds.get(companionAds.size() - 1);
	}

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
    
    /**
     * Same as startNewCompanionAd, plus MINSUGGESTEDDURATION and SCALABLE; these setters overwrite
     * the overlay's defaults with whatever the map gives, even for absent keys.
     */
    public void startNewOverlayAd(String params)
    {
        Map<String, String> overlayInit = parseUtil.makeKeyValueMap(params);
        OverlayAdBuilder overlayAdBuilder = new OverlayAdBuilder(formatProvider);
        overlayAdBuilder.setId(overlayInit.get("ID"));
        overlayAdBuilder.setWidth(overlayInit.get("WIDTH"));
        overlayAdBuilder.setHeight(overlayInit.get("HEIGHT"));
        overlayAdBuilder.setDuration(overlayInit.get("MINSUGGESTEDDURATION"));
        overlayAdBuilder.setScalable(overlayInit.get("SCALABLE"));
        overlayAds.add(overlayAdBuilder);
    }

    /**
     * Creates a blank overlay builder when none was started, matching getLatestCompanionAd.
     */
    public OverlayAdBuilder getLatestOverlayAd()
    {
        if (overlayAds.size() == 0)
        {
            overlayAds.add(new OverlayAdBuilder(formatProvider));
        }
        return overlayAds.get(overlayAds.size() - 1);
    }

    public List<OverlayAdBuilder> getOverlayAdBuilders()
    {
        return overlayAds;
    }
}
