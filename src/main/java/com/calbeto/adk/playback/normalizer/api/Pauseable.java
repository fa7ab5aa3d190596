package com.calbeto.adk.playback.normalizer.api;

/**
 * Interface for things that pause.  Things such as blocking events (ads, mainly) get passed this interface to
 * interact with the player to pause playback.
 */
public interface Pauseable {

    /**
     * Blocking event start, pause the player.
      */
    public void blockingEventStart(String eventId);

    /**
     * Blocking event end, restart playback.
     */
    public void blockingEventEnd(String eventId);

    /**
     * Pause the player.
     */
    public void pause();

    /**
     * Pause the player, asynchronous.  Calls the given listener
     * when pause completes.
     *
     * @param onPauseHandler callback handler
     */
    public void pause(OnPauseHandler onPauseHandler);

    /**
     * Start/restart the player
     */
    public void start();

    /**
     * Do we current have a playing status.
     * @return - true if the player is playing, false otherwise.
     */
    public boolean isPlaying();

    /**
     * Passed to pause(OnPauseHandler). onPause runs when the pause completes, which can be after
     * pause returns, for example while a blocking event is in progress.
     */
    public interface OnPauseHandler {
        public void onPause();
    }
}
