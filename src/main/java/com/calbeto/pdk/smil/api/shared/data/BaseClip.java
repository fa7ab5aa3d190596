package com.calbeto.pdk.smil.api.shared.data;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One media element of a release as the document gives it. Clips refer to it for their URL, ad
 * status and banners. The id is generated, so base clips of one playlist stay apart; the guid is
 * the document's and may repeat.
 */
public class BaseClip {
	/**
	 * The playlist this base clip was added to, set by Playlist.addBaseClip.
	 */
	protected Playlist playlistRef;
	protected List<Banner> banners;

	private final BaseClipRaw rawData = new BaseClipRaw();
	private final Map<String, String> moreInfo = new LinkedHashMap<String, String>();
	private String id = new SmilDataId().toString();
	private String guid;
	private String title;
	private String description;
	private String baseURL;
	private String URL;
	private boolean isAd;
	private boolean noSkip;
	private int smilIndex;
	/**
	 * Negative means the document gave no clipBegin / clipEnd.
	 */
	private int clipBegin = -1;
	private int clipEnd = -1;
	private int releaseLength;
	private int trueLength;
	private int lengthPlayed;

	public String getId() {
		return id;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(final String guid) {
		this.guid = guid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public boolean isAd() {
		return isAd;
	}

	public void setAd(final boolean isAd) {
		this.isAd = isAd;
	}

	public boolean isNoSkip() {
		return noSkip;
	}

	public int getSmilIndex() {
		return smilIndex;
	}

	public void setSmilIndex(final int smilIndex) {
		this.smilIndex = smilIndex;
	}

	public int getClipBegin() {
		return clipBegin;
	}

	public void setClipBegin(final int clipBegin) {
		this.clipBegin = clipBegin;
	}

	public int getClipEnd() {
		return clipEnd;
	}

	public void setClipEnd(final int clipEnd) {
		this.clipEnd = clipEnd;
	}

	public int getReleaseLength() {
		return releaseLength;
	}

	public void setReleaseLength(final int releaseLength) {
		this.releaseLength = releaseLength;
	}

	public void setTrueLength(final int trueLength) {
		this.trueLength = trueLength;
	}

	public void setLengthPlayed(final int lengthPlayed) {
		this.lengthPlayed = lengthPlayed;
	}

	public BaseClipRaw getRawData() {
		return rawData;
	}

	/**
	 * The clip's &lt;param name value&gt; pairs in document order.
	 */
	public Map<String, String> getMoreInfo() {
		return moreInfo;
	}

	public void setBaseURL(final String baseURL) {
		this.baseURL = baseURL;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(final String URL) {
		this.URL = computeUrl(URL);
	}

	/**
	 * Resolves a relative url against the base URL. Absolute urls, and any url when there is no
	 * base URL, are returned as given; so is a url the base cannot resolve.
	 */
	public String computeUrl(final String url) {
		if (baseURL == null || !new SmilUriUtil().isRelative(url)) {
			return url;
		}
		try {
			return new URL(new URL(baseURL), url).toExternalForm();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	/**
	 * Copies newBaseClip's document values when the ids match; returns false and changes nothing
	 * otherwise. The id, playlistRef and smilIndex stay.
	 */
	public boolean transferValues(final BaseClip newBaseClip) {
		if (!getId().equals(newBaseClip.getId())) {
			return false;
		}
		guid = newBaseClip.guid;
		title = newBaseClip.title;
		description = newBaseClip.description;
		URL = newBaseClip.URL;
		isAd = newBaseClip.isAd;
		noSkip = newBaseClip.noSkip;
		clipBegin = newBaseClip.clipBegin;
		clipEnd = newBaseClip.clipEnd;
		releaseLength = newBaseClip.releaseLength;
		trueLength = newBaseClip.trueLength;
		banners = newBaseClip.banners;
		return true;
	}
}
