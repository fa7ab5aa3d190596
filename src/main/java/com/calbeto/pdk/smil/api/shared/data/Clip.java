/*
 * Holds the per-playback state of one playlist entry and hands shared work to the BaseClip it
 * references. That BaseClip supplies banners and ad status, rewrites URLs through computeUrl, and
 * receives the played length on each setMediaTime. Most members are plain fields with accessors.
 * The logic sits in getMediaTime, markOffset and transferValues, which merges a refreshed copy of
 * the same clip into this one. Any caller of setMediaTime, setURL, isAd or getBanners must set
 * baseClip first, because each of them dereferences it.
 */
package com.calbeto.pdk.smil.api.shared.data;

import java.util.List;

public class Clip {
	protected String pid;
	protected int offset;
	protected int length;
	/**
	 * Both bounds start at 0, so markOffset subtracts nothing until a start time is set.
	 */
	protected int startTime = 0;
	protected int endTime = 0;
	protected boolean isExternal;
	protected String releasePid;
	protected String streamType;
	protected int connectionBitrate;
	protected int lengthPlayed;
	protected int loadTime;
	protected int rebufferingTime;
	protected int trueBitrate;
	protected int trueLength;
	protected int mediaLength;
	protected int mediaTime;
	/**
	 * Kept apart from mediaTime so that getMediaTime can prefer it; setMediaTime writes both
	 * fields to the same value.
	 */
	protected int currentMediaTime;
	protected String title;
	protected Chapter chapter;
	protected boolean isIncompatible;
	protected boolean hasOverlayLayer;
	protected String URL;
	protected boolean wasWrapped;
	/**
	 * Every Clip begins with the string form of a fresh SmilDataId; transferValues compares these
	 * ids to decide whether a merge is allowed.
	 */
	protected String id = new SmilDataId().toString();
	protected boolean hasPlayed;
	protected AdPattern adPattern;
	protected int clipIndex;
	protected boolean switchingStream;
	/**
	 * Shared clip data that banners, ad status, URL computation and the played length are read
	 * from or written to.
	 */
	protected BaseClip baseClip;
	protected Clip linkedClip;

	public BaseClip getBaseClip() {
		return baseClip;
	}
	public void setBaseClip(BaseClip baseClip) {
		this.baseClip = baseClip;
	}
	/**
	 * Returns the BaseClip's list reference, so edits through it change the BaseClip's banners.
	 */
	public List<Banner> getBanners() {
		return this.baseClip.banners;
	}

	public int getClipIndex() {
		return this.clipIndex;
	}
	public void setClipIndex(final int clipIndex) {
		this.clipIndex = clipIndex;
	}
	public int getEndTime() {
		return this.endTime;
	}
	public void setEndTime(final int endTime) {
		this.endTime = endTime;
	}
	public boolean isHasOverlayLayer() {
		return this.hasOverlayLayer;
	}
	public void setHasOverlayLayer(final boolean hasOverlayLayer) {
		this.hasOverlayLayer = hasOverlayLayer;
	}
	public boolean hasPlayed() {
		return this.hasPlayed;
	}
	public void setHasPlayed(final boolean hasPlayed) {
		this.hasPlayed = hasPlayed;
	}
	public String getId() {
		return this.id;
	}
	public void setId(final String id) {
		this.id = new SmilDataId(id).toString();
	}
	public boolean isExternal() {
		return this.isExternal;
	}
	public void setExternal(final boolean isExternal) {
		this.isExternal = isExternal;
	}
	public boolean isIncompatible() {
		return this.isIncompatible;
	}
	public void setIncompatible(final boolean isIncompatible) {
		this.isIncompatible = isIncompatible;
	}
	public int getLength() {
		return this.length;
	}
	public void setLength(final int length) {
		this.length = length;
	}
	public int getMediaLength() {
		return this.mediaLength;
	}
	public void setMediaLength(final int mediaLength) {
		this.mediaLength = mediaLength;
	}
	public int getMediaTime() {
		// Returns currentMediaTime only when it is positive and differs from mediaTime. For
		// example, mediaTime 5000 with currentMediaTime 7000 gives 7000, while currentMediaTime 0
		// gives 5000.
		return (this.mediaTime != this.currentMediaTime && this.currentMediaTime > 0) ? this.currentMediaTime : this.mediaTime;
	}
	public void setMediaTime(final int mediaTime) {
		// Both times are set together and the same value is passed to the BaseClip as its length
		// played.
		this.currentMediaTime = mediaTime;
		this.mediaTime = mediaTime;
		this.baseClip.setLengthPlayed(mediaTime);
	}
	public Clip getLinkedClip() {
		return this.linkedClip;
	}
	public void setLinkedClip(final Clip linkedClip) {
		this.linkedClip = linkedClip;
	}
	public int getOffset() {
		return this.offset;
	}
	public void setOffset(final int offset) {
		this.offset = offset;
	}
	public String getPid() {
		return this.pid;
	}
	public void setPid(final String pid) {
		this.pid = pid;
	}
	public String getReleasePid() {
		return this.releasePid;
	}
	public boolean isSwitchingStream() {
		return this.switchingStream;
	}
	public void setSwitchingStream(final boolean switchingStream) {
		this.switchingStream = switchingStream;
	}
	public void setReleasePid(final String releasePid) {
		this.releasePid = releasePid;
	}
	public int getStartTime() {
		return this.startTime;
	}
	public void setStartTime(final int startTime) {
		this.startTime = startTime;
	}
	public String getStreamType() {
		return this.streamType;
	}
	public void setStreamType(final String streamType) {
		this.streamType = streamType;
	}
	public String getURL() {
		return this.URL;
	}
	public void setURL(final String URL) {
		// Stores what baseClip.computeUrl returns for the argument, not the raw string.
		this.URL = this.baseClip.computeUrl(URL);
	}
	public boolean getWasWrapped() {
		return this.wasWrapped;
	}
	public void setWasWrapped(final boolean wasWrapped) {
		this.wasWrapped = wasWrapped;
	}
	public int getConnectionBitrate() {
		return this.connectionBitrate;
	}
	public void setConnectionBitrate(final int connectionBitrate) {
		this.connectionBitrate = connectionBitrate;
	}
	public int getLengthPlayed() {
		return this.lengthPlayed;
	}
	public void setLengthPlayed(final int lengthPlayed) {
		this.lengthPlayed = lengthPlayed;
	}
	public int getLoadTime() {
		return this.loadTime;
	}
	public void setLoadTime(final int loadTime) {
		this.loadTime = loadTime;
	}
	public int getRebufferingTime() {
		return this.rebufferingTime;
	}
	public void setRebufferingTime(final int rebufferingTime) {
		this.rebufferingTime = rebufferingTime;
	}
	public int getTrueBitrate() {
		return this.trueBitrate;
	}
	public void setTrueBitrate(final int trueBitrate) {
		this.trueBitrate = trueBitrate;
	}
	public int getTrueLength() {
		return this.trueLength;
	}
	public void setTrueLength(final int trueLength) {
		this.trueLength = trueLength;
	}
	/**
	 * Ad status belongs to the BaseClip, so every clip sharing that BaseClip reports the same
	 * answer.
	 */
	public boolean isAd() {
		return baseClip.isAd();
	}
	public AdPattern getAdPattern() {
		return this.adPattern;
	}
	public void setAdPattern(final AdPattern adPattern) {
		this.adPattern = adPattern;
	}
	public Chapter getChapter() {
		return chapter;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(final String title) {
		this.title = title;
	}
	public void setChapter(final Chapter chapter) {
		this.chapter = chapter;
	}
	public void markOffset() {
		// Reads the raw mediaTime field, not getMediaTime. For example, mediaTime 12000 and
		// startTime 2000 give an offset of 10000.
		this.offset = this.mediaTime - this.startTime;
	}

	public Boolean transferValues(Clip newClip) {

		// Because of short-circuit evaluation, the BaseClip merge runs only when the ids match,
		// and a failed BaseClip merge leaves this clip's own fields untouched.
		if (!newClip.getId().equals(getId()) || !getBaseClip().transferValues(newClip.getBaseClip())) {
			return false;
		}

		this.setConnectionBitrate(newClip.getConnectionBitrate());
		this.setEndTime(newClip.getEndTime());
		this.setExternal(newClip.isExternal());
		this.setHasOverlayLayer(newClip.isHasOverlayLayer());
		this.setHasPlayed(newClip.hasPlayed());
		this.setIncompatible(newClip.isIncompatible());
		this.setLength(newClip.getLength());
		this.setLengthPlayed(newClip.getLengthPlayed());
		this.setLoadTime(newClip.getLoadTime());
		this.setMediaLength(newClip.getMediaLength());
		// Copies the other clip's effective media time, possibly its currentMediaTime, and this
		// call also updates this clip's BaseClip length played.
		this.setMediaTime(newClip.getMediaTime());
		this.setOffset(newClip.getOffset());
		this.setPid(newClip.getPid());
		this.setReleasePid(newClip.getReleasePid());
		this.setRebufferingTime(newClip.getRebufferingTime());
		this.setStartTime(newClip.getStartTime());
		this.setStreamType(newClip.getStreamType());
		this.setTitle(newClip.getTitle());
		this.setTrueBitrate(newClip.getTrueBitrate());
		this.setTrueLength(newClip.getTrueLength());
		// The copied URL is run through this BaseClip's computeUrl again. Chapter, ad pattern,
		// clip index, linked clip, switching flag and id are not copied.
		this.setURL(newClip.getURL());
		this.setWasWrapped(newClip.getWasWrapped());

		return true;
	}
}
