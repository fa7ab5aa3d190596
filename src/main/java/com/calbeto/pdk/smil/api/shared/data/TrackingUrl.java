/*
 * Plain mutable data for one tracking URL: the address, a numeric trigger value, a trigger type
 * from the TRIGGER_TYPE_ codes that defaults to percentage, and a per-clip hasFired flag.
 */
package com.calbeto.pdk.smil.api.shared.data;

public class TrackingUrl {
    public static final int TRIGGER_TYPE_PERCENTAGE = 0;
    public static final int TRIGGER_TYPE_MILLISECONDS = 1;
    public static final int TRIGGER_TYPE_EVENT = 2;
    /**
     * The EVENT_ codes are a separate set numbered from 0, so their values overlap the trigger
     * type codes.
     */
    public static final int EVENT_MUTE = 0;
    public static final int EVENT_PAUSE = 1;
    public static final int EVENT_REPLAY = 2;
    public static final int EVENT_FULL_SCREEN = 3;
    public static final int EVENT_STOP = 4;
    public static final int EVENT_START = 5;
    public static final int EVENT_UNPAUSE = 6;
    public static final int EVENT_CLOSE = 7;
    public static final int EVENT_UNMUTE = 8;
    public static final int EVENT_ACCEPTINVITATION = 9;
    public static final int EVENT_CLICK = 10;
    public static final int EVENT_COMPLETE = 11;

    public String URL;
    public Number triggerValue;
    //  PERCENTAGE, MILLISECONDS, EVENT
    public int triggerType = TRIGGER_TYPE_PERCENTAGE;

    /**
     * A value determining if this tracking url has already been fired this clip.
     */
    public boolean hasFired = false;
}
