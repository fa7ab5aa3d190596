/*
 * Shows one Player in a FrameLayout that fills the screen, logs every error and every release and
 * media event, and plays the release URL passed as the intent's data. onCreate builds the view,
 * then the player, then registers all listeners, and only then starts playback, so no event from
 * that playback is missed. Every listener sends its message to report, which logs it at info
 * level, and describe turns a clip into a short label. onDestroy destroys the player's lifecycle
 * before the activity itself is torn down. Subclasses can replace the advertisers and where
 * messages go.
 */
package com.calbeto.adk.example;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.calbeto.adk.Player;
import com.calbeto.adk.PlayerError;
import com.calbeto.adk.player.event.api.data.MediaEndEvent;
import com.calbeto.adk.player.event.api.data.MediaPauseEvent;
import com.calbeto.adk.player.event.api.data.MediaPlayingEvent;
import com.calbeto.adk.player.event.api.data.MediaSeekEvent;
import com.calbeto.adk.player.event.api.data.MediaStartEvent;
import com.calbeto.adk.player.event.api.data.MediaUnPauseEvent;
import com.calbeto.adk.player.event.api.data.ReleaseEndEvent;
import com.calbeto.adk.player.event.api.data.ReleaseStartEvent;
import com.calbeto.pdk.ads.api.AdvertiserImplementation;
import com.calbeto.pdk.smil.api.shared.data.Clip;

import java.net.URL;
import java.util.Collection;

/**
 * A screen with one player that plays the release URL given as the intent's data, reporting each
 * release and media event and each error.
 */
public class ExampleActivity extends Activity {
    /**
     * Log tag for every line written by report.
     */
    private static final String TAG = "ExampleActivity";

    /**
     * Set in onCreate and read again in onDestroy, which expects onCreate to have created it.
     */
    private Player player;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FrameLayout playerView = new FrameLayout(this);
        // The FrameLayout becomes the activity's content before the Player is built on it, so the
        // player has an attached view to work in.
        setContentView(playerView);

        // The advertiser collection comes from an overridable method; the default here passes
        // null.
        player = new Player(playerView, getAdvertiserImplementations());

        player.addErrorListener(new Player.ErrorListener() {
            @Override
            public void onError(final PlayerError playerError) {
                report("error: " + playerError.getPlayerException());
            }
        });
        // The ListenerRegistration returned by each addEventListener call is dropped, so this
        // activity never removes any of these handlers.
        player.asEventDispatcher().addEventListener(ReleaseStartEvent.TYPE, new ReleaseStartEvent.Handler() {
            @Override
            public void onReleaseStart(final ReleaseStartEvent event) {
                report("ReleaseStart, " + event.getPlaylist().getClips().size() + " clips");
            }
        });
        player.asEventDispatcher().addEventListener(MediaStartEvent.TYPE, new MediaStartEvent.Handler() {
            @Override
            public void onMediaStart(final MediaStartEvent event) {
                report("MediaStart " + describe(event.getClip()));
            }
        });
        player.asEventDispatcher().addEventListener(MediaPlayingEvent.TYPE, new MediaPlayingEvent.Handler() {
            @Override
            public void onMediaPlaying(final MediaPlayingEvent event) {
                // Prints the event's current time and duration, for example "MediaPlaying 1500 of
                // 30000 ms" when 1500 of 30000 have elapsed.
                report("MediaPlaying " + event.getTimeInfo().getCurrentTime() + " of " + event.getTimeInfo().getDuration() + " ms");
            }
        });
        player.asEventDispatcher().addEventListener(MediaPauseEvent.TYPE, new MediaPauseEvent.Handler() {
            @Override
            public void onMediaPause(final MediaPauseEvent event) {
                report("MediaPause " + describe(event.getClip()));
            }
        });
        player.asEventDispatcher().addEventListener(MediaUnPauseEvent.TYPE, new MediaUnPauseEvent.Handler() {
            @Override
            public void onMediaUnPause(final MediaUnPauseEvent event) {
                report("MediaUnPause " + describe(event.getClip()));
            }
        });
        player.asEventDispatcher().addEventListener(MediaSeekEvent.TYPE, new MediaSeekEvent.Handler() {
            @Override
            public void onMediaSeek(final MediaSeekEvent event) {
                report("MediaSeek");
            }
        });
        player.asEventDispatcher().addEventListener(MediaEndEvent.TYPE, new MediaEndEvent.Handler() {
            @Override
            public void onMediaEnd(final MediaEndEvent event) {
                report("MediaEnd " + describe(event.getClip()));
            }
        });
        player.asEventDispatcher().addEventListener(ReleaseEndEvent.TYPE, new ReleaseEndEvent.Handler() {
            @Override
            public void onReleaseEnd(final ReleaseEndEvent event) {
                report("ReleaseEnd");
            }
        });

        // Null when the activity is launched without data, in which case nothing is played and no
        // message is logged.
        final Uri releaseUrl = getIntent().getData();
        if (releaseUrl != null) {
            try {
                // The Uri is converted through its string; a Uri with no scheme, or one
                // java.net.URL doesn't know, makes the URL constructor throw
                // MalformedURLException.
                player.playReleaseUrl(new URL(releaseUrl.toString()));
            } catch (final Exception e) {
                // The catch covers any Exception, so a failure thrown by playReleaseUrl itself is
                // also logged under this same message.
                report("not a release URL: " + releaseUrl);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The player is destroyed first, while the activity has not yet run its own teardown.
        player.getLifecycle().destroy();
        super.onDestroy();
    }

    /**
     * The advertisers handed to the player; none here.
     */
    protected Collection<AdvertiserImplementation> getAdvertiserImplementations() {
        // HasAdMediaPlayerControlsProvider turns a null collection into an empty list of controls.
        return null;
    }

    /**
     * Single outlet for all messages; overriding it sends every error and event line somewhere
     * other than the log.
     */
    protected void report(final String line) {
        Log.i(TAG, line);
    }

    private static String describe(final Clip clip) {
        // A null clip gives "(no clip)" instead of a NullPointerException.
        if (clip == null) {
            return "(no clip)";
        }
        // An ad clip reads as "ad " followed by its URL; any other clip reads as "content "
        // followed by its URL.
        return (clip.isAd() ? "ad " : "content ") + clip.getURL();
    }
}
