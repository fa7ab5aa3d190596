/*
 * Value holder for playback timing, with one group for the current item, a second group of
 * aggregate values and a third group of absolute start, current and end times. There is no
 * computation or validation: each field is set and read independently, numbers default to 0 and
 * flags to false.
 */
package com.calbeto.pdk.smil.api.shared.data;

public class TimeInfo {

    private long    sourceFileTime;
    private long    currentTime;
    private long    duration;
    /**
     * Not derived from currentTime and duration, and no range is enforced, so callers must keep
     * the two consistent themselves.
     */
    private int     percentComplete;
    private boolean isLive;
    /**
     * The aggregate trio is separate from the per-item fields; setting one group never updates the
     * other.
     */
    private long    currentTimeAggregate;
    private long    durationAggregate;
    private int     percentCompleteAggregate;
    /**
     * A plain flag that no accessor in this class checks before the aggregate values are read or
     * written.
     */
    private boolean isAggregate;
    /**
     * The absolute times are independent longs, and nothing checks that start is at most current
     * or current at most end.
     */
    private long    startTimeAbsolute;
    private long    currentTimeAbsolute;
    private long    endTimeAbsolute;
    private boolean isAbsolute;
    /**
     * Stored alone; nothing links it to isDvr or to the absolute times.
     */
    private long    windowDuration;
    private boolean isDvr;

    public long getSourceFileTime() {
        return sourceFileTime;
    }

    public void setSourceFileTime(final long sourceFileTime) {
        this.sourceFileTime = sourceFileTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(final long currentTime) {
        this.currentTime = currentTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    /**
     * Returns the stored int exactly as set, with no clamping or rounding.
     */
    public int getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(final int percentComplete) {
        this.percentComplete = percentComplete;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(final boolean isLive) {
        this.isLive = isLive;
    }

    public long getCurrentTimeAggregate() {
        return currentTimeAggregate;
    }

    public void setCurrentTimeAggregate(final long currentTimeAggregate) {
        this.currentTimeAggregate = currentTimeAggregate;
    }

    public long getDurationAggregate() {
        return durationAggregate;
    }

    public void setDurationAggregate(final long durationAggregate) {
        this.durationAggregate = durationAggregate;
    }

    /**
     * Like percentComplete, this value is only as current as the caller's last set.
     */
    public int getPercentCompleteAggregate() {
        return percentCompleteAggregate;
    }

    public void setPercentCompleteAggregate(final int percentCompleteAggregate) {
        this.percentCompleteAggregate = percentCompleteAggregate;
    }

    public boolean isAggregate() {
        return isAggregate;
    }

    public void setAggregate(final boolean isAggregate) {
        this.isAggregate = isAggregate;
    }

    public long getStartTimeAbsolute() {
        return startTimeAbsolute;
    }

    public void setStartTimeAbsolute(final long startTimeAbsolute) {
        this.startTimeAbsolute = startTimeAbsolute;
    }

    public long getCurrentTimeAbsolute() {
        return currentTimeAbsolute;
    }

    public void setCurrentTimeAbsolute(final long currentTimeAbsolute) {
        this.currentTimeAbsolute = currentTimeAbsolute;
    }

    public long getEndTimeAbsolute() {
        return endTimeAbsolute;
    }

    public void setEndTimeAbsolute(final long endTimeAbsolute) {
        this.endTimeAbsolute = endTimeAbsolute;
    }

    public boolean isAbsolute() {
        return isAbsolute;
    }

    public void setAbsolute(final boolean isAbsolute) {
        this.isAbsolute = isAbsolute;
    }

    public long getWindowDuration() {
        return windowDuration;
    }

    public void setWindowDuration(final long windowDuration) {
        this.windowDuration = windowDuration;
    }

    public boolean isDvr() {
        return isDvr;
    }

    public void setDvr(final boolean isDvr) {
        this.isDvr = isDvr;
    }

}
