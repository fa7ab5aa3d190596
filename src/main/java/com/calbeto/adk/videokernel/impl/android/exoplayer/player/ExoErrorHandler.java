/*
 * Listens to a DemoPlayer's state and error callbacks, logs each one with the time since
 * startSession, and turns them into the host's playback status events. State 2 clears the ended
 * flag on the control wrapper. State 5 sets that flag and fires a completion event. An error
 * caused by a MediaCodec.CryptoException is retried by preparing the player again on the same
 * surface. Every other error is reported through the status handler's error event.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player;

import android.media.MediaCodec;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.calbeto.adk.videokernel.impl.android.exoplayer.ExoMediaPlayerControlWrapper;
import com.calbeto.adk.videokernel.impl.core.HasPlaybackStatusHandlerDefaultImpl;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.playback.api.data.PlaybackCompletion;
import com.calbeto.pdk.playback.api.data.PlaybackError;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * setPlayerControl and setStatusHandler must both be called before the player reports a state
 * change or error, because the callbacks use those fields without null checks.
 */
public class ExoErrorHandler implements DemoPlayer.Listener {
    private static final String TAG = "ExoEventLogger";
    private static final NumberFormat TIME_FORMAT;
    private final DemoPlayer player;
    private final SurfaceHolder surfaceHolder;
    /**
     * Stays zero until startSession runs, and until then logged times are measured from device
     * boot.
     */
    private long sessionStartTimeMs;
    private ExoMediaPlayerControlWrapper playerControl;
    private HasPlaybackStatusHandlerDefaultImpl statusHandler;

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        Log.d(TAG, "state [" + this.getSessionTimeString() + ", " + playWhenReady + ", " + this.getStateString(state) + "]");

        // preparing
        if (state == 2) {
            playerControl.setEnded(false);
        }

        // ended
        if (state == 5) {
            playerControl.setEnded(true);
            statusHandler.getOnCompletionHandler().fireEvent(new ValueChangeEvent<PlaybackCompletion>(new PlaybackCompletion()));
        }
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + this.getSessionTimeString() + "]", e);
        // The retry prepares again, re-attaches the surface and forces playback on regardless of
        // the original playWhenReady setting; no error event is fired for this case.
        if (e.getCause() instanceof MediaCodec.CryptoException) {
            player.prepare();
            player.setSurface(surfaceHolder.getSurface());
            player.setPlayWhenReady(true);
        } else if (e instanceof UnsupportedDrmException) {
            statusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(new PlaybackError(2, 0)));
        } else {
            statusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(new PlaybackError(0, 0)));
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + pixelWidthHeightRatio + "]");
    }


    public ExoErrorHandler(final DemoPlayer player, final SurfaceHolder surfaceHolder) {
        this.player = player;
        this.surfaceHolder = surfaceHolder;
    }

    private String getSessionTimeString() {
        // Example: a session started at 5000 ms of elapsed realtime and an event at 17340 ms give
        // 12340 ms, which is logged as "12.34".
        long sessionTimeMs = SystemClock.elapsedRealtime() - this.sessionStartTimeMs;
        return this.getTimeString(sessionTimeMs);
    }

    private String getTimeString(long timeMs) {
        return TIME_FORMAT.format((float)timeMs / 1000.0F);
    }

    /**
     * Maps player states 1 to 5 onto one-letter log labels; any other value is logged as "?".
     */
    private String getStateString(int state) {
        switch(state) {
            case 1:
                return "I";
            case 2:
                return "P";
            case 3:
                return "B";
            case 4:
                return "R";
            case 5:
                return "E";
            default:
                return "?";
        }
    }

    public void setPlayerControl(ExoMediaPlayerControlWrapper playerControl) {
        this.playerControl = playerControl;
    }
    public void setStatusHandler(HasPlaybackStatusHandlerDefaultImpl statusHandler) {
        this.statusHandler = statusHandler;
    }
    static {
        // The US locale fixes the decimal point and keeps grouping, so 1.5 s prints as "1.50" and
        // 1234 s prints as "1,234.00".
        TIME_FORMAT = NumberFormat.getInstance(Locale.US);
        TIME_FORMAT.setMinimumFractionDigits(2);
        TIME_FORMAT.setMaximumFractionDigits(2);
    }

    public void startSession() {
        this.sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [" + "0" + "]");
    }
}
