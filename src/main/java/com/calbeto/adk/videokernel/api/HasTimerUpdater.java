/*
 * Gives access to the TimerUpdater that receives each timer tick.
 */
package com.calbeto.adk.videokernel.api;

public interface HasTimerUpdater {
    public TimerUpdater asTimerUpdater();
}
