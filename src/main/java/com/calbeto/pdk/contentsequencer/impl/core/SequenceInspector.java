package com.calbeto.pdk.contentsequencer.impl.core;

import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.contentsequencer.api.data.Sequence;
import com.calbeto.pdk.contentsequencer.api.data.Track;

/**
 * Checks a sequence before it is used and measures it.
 */
public class SequenceInspector {

    /**
     * @throws java.lang.NullPointerException when sequence is null
     * @throws java.lang.IllegalArgumentException when a content starts before 0 or ends before it
     * starts
     */
    public SequenceInspectorReport inspect(final Sequence sequence) throws NullPointerException, IllegalArgumentException {
        long sequenceDuration = 0;
        boolean endTimeNeedsDurationAdjust = false;

        for (Track track : sequence.getTracks()) {
            for (Content content : track.getContents()) {
                if (content.getStartTime() < 0) {
                    throw new IllegalArgumentException("content starts before zero: " + content.getStartTime());
                }
                if (content.getEndTime() < content.getStartTime()) {
                    throw new IllegalArgumentException("content ends before it starts: " + content.getStartTime() + " - " + content.getEndTime());
                }
                sequenceDuration = Math.max(sequenceDuration, content.getEndTime());
                endTimeNeedsDurationAdjust |= content.isEndTimeNeedsDurationAdjust();
            }
        }

        return new SequenceInspectorReport(sequenceDuration, endTimeNeedsDurationAdjust);
    }
}
