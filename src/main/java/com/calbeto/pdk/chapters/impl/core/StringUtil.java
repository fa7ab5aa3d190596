package com.calbeto.pdk.chapters.impl.core;

/**
 * Reads SMIL clock values.
 */
public class StringUtil {

    /**
     * Converts a SMIL clock value to milliseconds: a full or partial clock ("01:02:03.5",
     * "02:03.5") or a count with a metric ("5000ms", "2.5s", "3min", "1h"). A count without a
     * metric is in milliseconds, as dur is read (BaseClipParser.prepareClip). Anything else throws
     * NumberFormatException.
     */
    public int timeToMillis(final String time) throws NumberFormatException {
        String value = time.trim();

        if (value.indexOf(':') >= 0) {
            double seconds = 0;
            for (String part : value.split(":")) {
                seconds = (seconds * 60) + Double.parseDouble(part);
            }
            return toMillis(seconds, 1000);
        }
        if (value.endsWith("ms")) {
            return toMillis(Double.parseDouble(value.substring(0, value.length() - 2)), 1);
        }
        if (value.endsWith("min")) {
            return toMillis(Double.parseDouble(value.substring(0, value.length() - 3)), 60000);
        }
        if (value.endsWith("h")) {
            return toMillis(Double.parseDouble(value.substring(0, value.length() - 1)), 3600000);
        }
        if (value.endsWith("s")) {
            return toMillis(Double.parseDouble(value.substring(0, value.length() - 1)), 1000);
        }
        return toMillis(Double.parseDouble(value), 1);
    }

    private int toMillis(final double count, final int millisPerUnit) {
        return (int) Math.round(count * millisPerUnit);
    }
}
