/*
 * Immutable value for one piece of media in a sequence: two time ranges, the SMIL index it came
 * from, the media URL and an end-time flag. equals and hashCode cover all seven fields, so equal
 * contents collapse into one entry in a HashSet such as the one a ContentChange holds.
 */
package com.calbeto.pdk.contentsequencer.api.data;

import java.net.URL;

/**
 * One immutable piece of a sequence. Start and end are sequence times; the absolute start and end
 * are times in the media at getMediaURI(). Equal by value, so it can be kept in sets.
 */
public class Content {
    private final long startTime;
    private final long endTime;
    private final long absoluteStartTime;
    private final long absoluteEndTime;
    private final int smilIndex;
    private final URL mediaURI;
    /**
     * Set when endTime is only a placeholder until the real media length is known;
     * SequenceInspector ORs this flag across every content into its report.
     */
    private final boolean endTimeNeedsDurationAdjust;

    public Content(final long startTime, final long endTime, final long absoluteStartTime, final long absoluteEndTime,
                   final int smilIndex, final URL mediaURI, final boolean endTimeNeedsDurationAdjust) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.absoluteStartTime = absoluteStartTime;
        this.absoluteEndTime = absoluteEndTime;
        this.smilIndex = smilIndex;
        this.mediaURI = mediaURI;
        this.endTimeNeedsDurationAdjust = endTimeNeedsDurationAdjust;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getAbsoluteStartTime() {
        return absoluteStartTime;
    }

    public long getAbsoluteEndTime() {
        return absoluteEndTime;
    }

    public int getSmilIndex() {
        return smilIndex;
    }

    public URL getMediaURI() {
        return mediaURI;
    }

    public boolean isEndTimeNeedsDurationAdjust() {
        return endTimeNeedsDurationAdjust;
    }

    /**
     * URLs compare by their text, so equality never resolves host names.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Content)) {
            return false;
        }
        Content content = (Content) o;
        // A null URL equals only another null URL. A non-null URL is compared by its external
        // form, which is the same text that hashCode hashes.
        return startTime == content.startTime
                && endTime == content.endTime
                && absoluteStartTime == content.absoluteStartTime
                && absoluteEndTime == content.absoluteEndTime
                && smilIndex == content.smilIndex
                && endTimeNeedsDurationAdjust == content.endTimeNeedsDurationAdjust
                && (mediaURI == null ? content.mediaURI == null
                    : content.mediaURI != null && mediaURI.toExternalForm().equals(content.mediaURI.toExternalForm()));
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its high and low 32 bits, then mixed in with the
        // usual multiply-by-31 step. For example, startTime 5 gives 5 as the first term.
        int result = (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + (int) (absoluteStartTime ^ (absoluteStartTime >>> 32));
        result = 31 * result + (int) (absoluteEndTime ^ (absoluteEndTime >>> 32));
        result = 31 * result + smilIndex;
        // Hashing the URL's text, which is exactly what equals compares, keeps contents that are
        // equal in the same bucket.
        result = 31 * result + (mediaURI == null ? 0 : mediaURI.toExternalForm().hashCode());
        result = 31 * result + (endTimeNeedsDurationAdjust ? 1 : 0);
        return result;
    }
}
