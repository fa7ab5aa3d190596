/*
 * Mutable holder of optional settings, each stored in a boxed field and read or written through a
 * plain getter and setter pair with no validation, defaults or copying. Nothing is initialised, so
 * every getter returns null until its setter runs, which lets a caller tell an unset option from
 * an explicit false or zero. The is-prefixed accessors return Boolean rather than boolean, so
 * unboxing one that was never set throws NullPointerException.
 */
package com.calbeto.adk.videokernel.api.configuration;

public class HLSConfiguration {
    /**
     * Kept as an opaque String; this class never reads or checks its content.
     */
    private String license;
    /**
     * No constants or range checks accompany this or the other integer mode fields, so any int, or
     * null, is stored unchanged.
     */
    private Integer hlsStartingAlgorithm;
    private Boolean logEnabled;
    private Boolean adjustTimestamps;
    /**
     * Held as text rather than a URL object, so malformed values are not detected here.
     */
    private String debugUrl;
    private Boolean debuggingActive;
    private Boolean dropFrames;
    private Integer dropWrongTimestampPacketsMode;
    /**
     * Stored with no unit or bounds check, so zero or negative values are accepted as given.
     */
    private Integer maxBitrate;
    private String mediaAnalyticsConfigUrl;
    private Integer netSessionMode;
    private Integer rebufferingMode;
    /**
     * The setter does not compare this index against any list, so an out-of-range index is kept.
     */
    private Integer startingBitrateIndex;
    private Boolean useBufferingWhenStarting;
    private Boolean useMultiThread;
    private Integer videoAccelerationMode;
    private Integer videoQuality;

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public Integer getHlsStartingAlgorithm() {
        return hlsStartingAlgorithm;
    }

    public void setHlsStartingAlgorithm(Integer hlsStartingAlgorithm) {
        this.hlsStartingAlgorithm = hlsStartingAlgorithm;
    }

    /**
     * A null result means the setter was never called or was given null.
     */
    public Boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(Boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public Boolean isAdjustTimestamps() {
        return adjustTimestamps;
    }

    public void setAdjustTimestamps(Boolean adjustTimestamps) {
        this.adjustTimestamps = adjustTimestamps;
    }

    public String getDebugUrl() {
        return debugUrl;
    }

    public void setDebugUrl(String debugUrl) {
        this.debugUrl = debugUrl;
    }

    public Boolean isDebuggingActive() {
        return debuggingActive;
    }

    public void setDebuggingActive(Boolean debuggingActive) {
        this.debuggingActive = debuggingActive;
    }

    public Boolean isDropFrames() {
        return dropFrames;
    }

    public void setDropFrames(Boolean dropFrames) {
        this.dropFrames = dropFrames;
    }

    public Integer getDropWrongTimestampPacketsMode() {
        return dropWrongTimestampPacketsMode;
    }

    public void setDropWrongTimestampPacketsMode(Integer dropWrongTimestampPacketsMode) {
        this.dropWrongTimestampPacketsMode = dropWrongTimestampPacketsMode;
    }

    public Integer getMaxBitrate() {
        return maxBitrate;
    }

    public void setMaxBitrate(Integer maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public String getMediaAnalyticsConfigUrl() {
        return mediaAnalyticsConfigUrl;
    }

    public void setMediaAnalyticsConfigUrl(String mediaAnalyticsConfigUrl) {
        this.mediaAnalyticsConfigUrl = mediaAnalyticsConfigUrl;
    }

    public Integer getNetSessionMode() {
        return netSessionMode;
    }

    public void setNetSessionMode(Integer netSessionMode) {
        this.netSessionMode = netSessionMode;
    }

    public Integer getRebufferingMode() {
        return rebufferingMode;
    }

    public void setRebufferingMode(Integer rebufferingMode) {
        this.rebufferingMode = rebufferingMode;
    }

    public Integer getStartingBitrateIndex() {
        return startingBitrateIndex;
    }

    public void setStartingBitrateIndex(Integer startingBitrateIndex) {
        this.startingBitrateIndex = startingBitrateIndex;
    }

    public Boolean isUseBufferingWhenStarting() {
        return useBufferingWhenStarting;
    }

    public void setUseBufferingWhenStarting(Boolean useBufferingWhenStarting) {
        this.useBufferingWhenStarting = useBufferingWhenStarting;
    }

    public Boolean isUseMultiThread() {
        return useMultiThread;
    }

    public void setUseMultiThread(Boolean useMultiThread) {
        this.useMultiThread = useMultiThread;
    }

    public Integer getVideoAccelerationMode() {
        return videoAccelerationMode;
    }

    public void setVideoAccelerationMode(Integer videoAccelerationMode) {
        this.videoAccelerationMode = videoAccelerationMode;
    }

    public Integer getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(Integer videoQuality) {
        this.videoQuality = videoQuality;
    }
}
