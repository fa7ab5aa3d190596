/*
 * Models a loaded playlist as an ordered list of Clips with a cursor (currentIndex), plus the
 * distinct BaseClips they share, chapters, custom data, meta tags and request details. The
 * navigation methods move or read the cursor, and getNextContentClip looks ahead without moving
 * it. addClip gives each clip its position, records chapter positions and registers a BaseClip
 * only the first time its id is seen. transferValues merges a refreshed playlist whose clips must
 * extend this one's, updating matching clips in place and appending new ones.
 */
package com.calbeto.pdk.smil.api.shared.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Playlist {
	
	public boolean isWrappingClip = false;

	private PlaylistRaw rawData;
	
	/**
	 * Creates the raw data object on first access, so this getter never returns null.
	 */
	public PlaylistRaw getRawData() {
		if (rawData == null) {
			 rawData = new PlaylistRaw();
		}
		return rawData;
	}
	
	protected long currentDate;
	protected String playlistID;
	protected String releasePID;
	protected String userName;
	protected String countryCode;
	protected String regionCode;
	protected String browser;
	protected String operatingSystem;
	protected String feed;
	protected String affiliate;
	protected String cid;
	protected String domain;
	protected String ipAddress;
	protected String player;
	protected String metaBase;
	protected boolean isError = false;
	protected String releaseURL;
	protected List<Clip> clips = new ArrayList<Clip>();
	protected List<BaseClip> baseClips = new ArrayList<BaseClip>();
	protected ChapterList chapters = new ChapterList();
	protected CustomData customData;
	protected List<Meta> metaTags = new ArrayList<Meta>();
	/**
	 * The three unattached or unscheduled lists start as null. Their getters return null until a
	 * setter runs or, for unscheduled clips, addUnscheduledClip creates the list.
	 */
	protected List<Overlay> unattachedOverlays;
	protected List<Banner> unattachedBanners;
	protected List<Clip> unscheduledClips;
	/**
	 * Cursor shared by the navigation methods. Since it starts at 0 and getNextClip increments
	 * before reading, the first getNextClip call returns the clip at index 1; use getCurrentClip
	 * for index 0.
	 */
	protected int currentIndex = 0;
    public double selectorVersion = 1.0;


    public Clip getNextClip() {
		// The increment happens even when null is returned. With 3 clips and the cursor at 2, the
		// cursor becomes 3 and the call returns null, and later calls keep raising it.
		currentIndex++;
		if (clips == null || clips.size() == 0 || currentIndex >= clips.size()) {
			return null;
		}
		return clips.get(currentIndex);
	}

	/**
	 * Scans forward from the clip after the cursor for the first non-ad clip without moving the
	 * cursor. It returns null when only ads remain.
	 */
	public Clip getNextContentClip() {
		int len = clips.size();
		Clip c;
		for (int i = currentIndex + 1; i < len; i++) {
			c = clips.get(i);
			if (!c.isAd()) {
				return c;
			}
		}
		return null;
	}
	/**
	 * Searches base clips in registration order, which is the order addClip first met them.
	 */
	public BaseClip getFirstContentBaseClip() {
		BaseClip bc;
		int len = baseClips.size();
		for (int i = 0; i < len; i++) {
			bc = baseClips.get(i);
			if (!bc.isAd()) {
				return bc;
			}
		}
		return null;

	}

	public BaseClip getBaseClipById(String id) {
		BaseClip bc;
		int len = baseClips.size();
		for (int i = 0; i < len; i++) {
			bc = baseClips.get(i);
			// Null-tolerant comparison: a null id matches a base clip whose id is null.
			if (id == null ? bc.getId() == null : id.equals(bc.getId())) {
				return bc;
			}
		}
		return null;

	}

	public Clip getPreviousClip() {
		// Steps back and recurses past any clip whose BaseClip is an ad or marked no-skip, so the
		// cursor ends on the returned clip. For example, with [content, ad, content] and the
		// cursor at 2, the clip at 1 is skipped and the clip at 0 is returned. Running off the
		// front leaves the cursor negative and returns null.
		currentIndex--;
		if (clips == null || clips.size() == 0 || currentIndex < 0) {
			return null;
		}
		Clip ret = clips.get(currentIndex);
		if (ret != null && ret.getBaseClip() != null && (ret.getBaseClip().isAd() || ret.getBaseClip().isNoSkip())) {
			return getPreviousClip();
		}
		return ret;
	}

	public Clip getCurrentClip() {
		if (clips == null || clips.size() == 0 || currentIndex < 0 || currentIndex >= clips.size()) {
			return null;
		}
		return clips.get(currentIndex);
	}

	/**
	 * setIndex is unboxed, so it must not be null. The cursor moves only when the index is in
	 * range.
	 */
	public Clip getClip(final int index, final Boolean setIndex) {
		if (clips == null || index >= clips.size() || index < 0) {
			return null;
		}
		if (setIndex) {
			currentIndex = index;
		}
		return clips.get(index);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int value) {
		currentIndex = value;
	}

	public void addCustomDataValue(final String name, final String value) {
		// Custom data is created on first add. getCustomDataValue needs it to exist, which means a
		// value was added or setCustomData was called with a non-null value.
		if (customData == null) {
			customData = new CustomData();
		}
		customData.addValue(name, value);
	}

	public String getCustomDataValue(final String name) {
		return customData.getValue(name, false);
	}

	public CustomData getCustomData() {
		return customData;
	}

	public void setCustomData(final CustomData customData) {
		this.customData = customData;
	}

	public List<Clip> getClips() {
		return clips;
	}

	public void setClips(final List<Clip> clips) {
		this.clips = clips;
	}

	public List<BaseClip> getBaseClips() {
		return baseClips;
	}

	public void setBaseClips(final List<BaseClip> baseClips) {
		this.baseClips = baseClips;
	}

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public long getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(final long currentDate) {
		this.currentDate = currentDate;
	}

	public String getPlaylistID() {
		return playlistID;
	}

	public void setPlaylistID(final String playlistID) {
		this.playlistID = playlistID;
	}

	public String getReleasePID() {
		return releasePID;
	}

	public void setReleasePID(final String releasePID) {
		this.releasePID = releasePID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(final String countryCode) {
		this.countryCode = countryCode;
	}

	public String getRegionCode() {
		return regionCode;
	}

	public void setRegionCode(final String regionCode) {
		this.regionCode = regionCode;
	}

	public String getBrowser() {
		return browser;
	}

	public void setBrowser(final String browser) {
		this.browser = browser;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(final String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getFeed() {
		return feed;
	}

	public void setFeed(final String feed) {
		this.feed = feed;
	}

	public String getAffiliate() {
		return affiliate;
	}

	public void setAffiliate(final String affiliate) {
		this.affiliate = affiliate;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(final String cid) {
		this.cid = cid;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(final String domain) {
		this.domain = domain;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(final String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getPlayer() {
		return player;
	}

	public void setPlayer(final String player) {
		this.player = player;
	}

	public String getMetaBase() {
		return metaBase;
	}

	public void setMetaBase(final String metaBase) {
		this.metaBase = metaBase;
	}

	public boolean isError() {
		return isError;
	}

	public void setError(final boolean isError) {
		this.isError = isError;
	}

	public String getReleaseURL() {
		return releaseURL;
	}

	public void setReleaseURL(final String releaseURL) {
		this.releaseURL = releaseURL;
	}

	public List<Clip> getUnscheduledClips() {
		return unscheduledClips;
	}

	public void addUnscheduledClip(final Clip clip) {
		if (unscheduledClips == null) {
			unscheduledClips = new ArrayList<Clip>();
		}
		unscheduledClips.add(clip);		
	}

	public List<Overlay> getUnattachedOverlays() {
		return unattachedOverlays;
	}

	public void setUnattachedOverlays(final List<Overlay> unattachedOverlays) {
		this.unattachedOverlays = unattachedOverlays;
	}

	public List<Banner> getUnattachedBanners() {
		return unattachedBanners;
	}

	public void setUnattachedBanners(final List<Banner> unattachedBanners) {
		this.unattachedBanners = unattachedBanners;
	}

	public ChapterList getChapters() {
		return chapters;
	}

	public void addClip(final Clip clip) {
		int adIndex;
		if (clips == null) {
			clips = new ArrayList<Clip>();
		}
		Chapter clipChapter = clip.getChapter();
		if (clipChapter != null) {
			adIndex = -1;
			// A chapter that has no ad index yet gets the start of the run of ad clips at the end
			// of the list. For example, [content, ad, ad] gives 1, and a list ending in content
			// gives -1.
			if (clips.size() > 0 && clipChapter.adIndex < 0) {
				for (int i = clips.size() - 1; i >= 0; i--) {
					if (clips.get(i).isAd()) {
						adIndex = i;
					} else {
						break;
					}
				}
				clip.chapter.adIndex = adIndex;				
			}
			if (chapters == null) {
				chapters = new ChapterList();
			}
			chapters.addChapter(clipChapter);
			// The chapter's content index and the clip's own index both equal the list size before
			// the add, which is the position the new clip will take.
			clipChapter.contentIndex = clips.size();
		}
		clip.clipIndex = clips.size();
		clips.add(clip);
		if (clip.getBaseClip() != null) {
			// The BaseClip is registered only if no existing base clip has an equal non-null id.
			if (!hasBaseClip(clip.baseClip)) {
				addBaseClip(clip.baseClip);		
			}	
		}
	}

	/**
	 * A BaseClip whose id is null never matches, so each one is added again.
	 */
	private boolean hasBaseClip(BaseClip baseClip) {
		for(BaseClip bc: baseClips){
			String id = bc.getId();
			if(id != null && id.equals(baseClip.getId())){
				return true;
			}
		}
		return false;
	}
	
	public void addBaseClip(final BaseClip bc) {
		// The base URL given is metaBase as it stands at this call, so set metaBase before adding
		// clips. This method itself does no duplicate check.
		bc.setBaseURL(metaBase);
		bc.playlistRef = this;
		baseClips.add(bc);
	}

	public void addMetaTag(final Meta metaTag) {
		metaTags.add(metaTag);
	}

	public List<Meta> getMetaTags() {
		return metaTags;
	}

	public void setMetaTags(final List<Meta> metaTags) {
		this.metaTags = metaTags;
	}

	/**
	 * Accepts the new playlist only if it has at least as many clips and each existing clip's id
	 * matches at the same index. For example, this [A,B] with new [A,B,C] updates A and B and
	 * appends C, while this [A,B,C] with new [A,B] returns false and changes nothing.
	 */
	public Boolean transferValues(Playlist newPlaylist) {
		int i;
		Boolean isValid = true;
		int thisClipLen = getClips().size();
		int thatClipLen = newPlaylist.getClips().size();
		Clip thisClip;
		Clip thatClip;
		if (thisClipLen > thatClipLen) {
			isValid = false;
		} else {
			for (i = 0; i < thisClipLen; i++) {
				thisClip = getClip(i,false);
				thatClip = newPlaylist.getClip(i,false);
				if (!thisClip.getId().equals(thatClip.getId())) {
					isValid = false;
					break;
				}
			}
		}
		if (isValid) {
			for (i = 0; i < thatClipLen; i++) {
				thisClip = getClip(i,false);
				thatClip = newPlaylist.getClip(i,false);
				// Indexes past the old size return null from getClip, so each extra clip goes
				// through addClip and gets its chapter and index handling. The cursor is not
				// moved.
				if (thisClip != null) {
					thisClip.transferValues(thatClip);
				} else {
					addClip(thatClip);
				}
			}
			// Custom data is replaced by the other playlist's reference, even if that reference is
			// null.
			setCustomData(newPlaylist.getCustomData());
		}
		return isValid;
	}

    private String accountID;
    private String mediaPID;
    private Date airdate;
    private String customerCode;

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setMediaPID(String mediaPID) {
        this.mediaPID = mediaPID;
    }

    public String getMediaPID() {
        return mediaPID;
    }

    public void setAirdate(Date airdate) {
        this.airdate = airdate;
    }

    public Date getAirdate() {
        return airdate;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getCustomerCode() {
        return customerCode;
    }

}
