package com.calbeto.pdk.ads.qa;

/**
 * The result of an AdvertiserImplementationRepeatingSimpleScheduler run; it carries nothing.
 */
public class AdvertiserImplementationRepeatingSimpleSchedulerPayload {
}
