package com.calbeto.pdk.contentsequencer.impl.core;

/**
 * What SequenceInspector found in a sequence.
 */
public class SequenceInspectorReport {
    private final long sequenceDuration;
    private final boolean endTimeNeedsDurationAdjust;

    public SequenceInspectorReport(final long sequenceDuration, final boolean endTimeNeedsDurationAdjust) {
        this.sequenceDuration = sequenceDuration;
        this.endTimeNeedsDurationAdjust = endTimeNeedsDurationAdjust;
    }

    /**
     * The latest end time of any content, 0 for an empty sequence.
     */
    public long getSequenceDuration() {
        return sequenceDuration;
    }

    /**
     * True when any content waits for the real media length to fix its end time.
     */
    public boolean endTimeNeedsDurationAdjust() {
        return endTimeNeedsDurationAdjust;
    }
}
