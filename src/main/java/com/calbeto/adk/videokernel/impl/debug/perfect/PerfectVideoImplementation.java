/*
 * Debug video implementation that shows a PerfectVideoImplementationView in place of real video
 * and plays simulated time through MediaPlayerControlPerfectImpl. The constructor posts the view
 * into the given ViewGroup and starts a Timer that calls the control's update() about 24 times a
 * second until destroy(). Loading fires a prepared event at once and sends a dummy request to
 * whichever DRM service is set. When that service is the platform default one, its HTTP requests
 * go to a recorder, so the last requested URL can be read back. destroy() stops the timer, freezes
 * the control and removes the view.
 */
package com.calbeto.adk.videokernel.impl.debug.perfect;

import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.videokernel.api.CanShowVideo;
import com.calbeto.adk.videokernel.api.RawMetrics;
import com.calbeto.adk.videokernel.api.TimerUpdater;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.DrmService;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.HasDrmService;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.PlatformDrmServiceDefaultImpl;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;
import com.calbeto.pdk.smil.api.shared.data.TextTrack;

import java.io.IOException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PerfectVideoImplementation implements VideoImplementation,
		CanShowVideo, Lifecycle, TimerUpdater, RawMetrics {

	private static final int FRAMES_PER_SECOND = 24;
	/**
	 * 1000 / 24 is 41.67 ms, which rounds to a 42 ms timer period.
	 */
	private static final long TIMER_INTERVAL =
			Math.round(TimeUnit.SECONDS.toMillis(1) / (float)FRAMES_PER_SECOND);
	private final MediaPlayerControlPerfectImpl mediaPlayerControl;
	private final PerfectVideoImplementationView view;
	private final ViewGroup player;
	private final HasPlaybackStatusHandlerPerfectImpl playbackStatusHandler =
			new HasPlaybackStatusHandlerPerfectImpl();
	private final Timer timer = new Timer();
	/**
	 * Default DRM service used until setDrmService is called. Each call builds a new service whose
	 * license server returns an empty response.
	 */
	private HasDrmService hasDrmService = new HasDrmService() {
		@Override
		public DrmService getDrmService() {
			return new DrmService() {
                @Override
                public byte[] callLicenseServer(byte[] licenseRequest) {
                     return new byte[0];
                }
            };
		}
	};
	private final HttpToolPerfectImpl httpToolPerfect = new HttpToolPerfectImpl();

	public PerfectVideoImplementation(
	        final ViewGroup player,
            long seekTime,
            long loadTime) {
		this.player = player;
		view = new PerfectVideoImplementationView(player.getContext());
		mediaPlayerControl = new MediaPlayerControlPerfectImpl(view, playbackStatusHandler, seekTime, loadTime);
		// The view is added through the player's message queue, so it appears after the
		// constructor returns and fills the container.
		player.post(new Runnable(){
		    public void run(){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(params);
                player.addView(view);
            }
        });
		// Updates run on the Timer's own background thread from time 0, before any media is
		// loaded. The position does not move until a duration is set and playback starts.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mediaPlayerControl.update();
			}
		}, 0, TIMER_INTERVAL);
	}

	@Override
	public void loadMedia(URL mediaURI, String mimeType) {
		// The MIME type is dropped, and playback starts from offset 0.
		loadMedia(mediaURI, 0, null);
	}

	@Override
	public void loadMedia(URL mediaURI, int offset, String mimeType) {
		// The URL and MIME type are ignored; only the offset reaches the control. Prepared is
		// fired right after, before the DRM call.
		mediaPlayerControl.load(offset);
		playbackStatusHandler.getOnPreparedHandler().fireEvent(
				new ValueChangeEvent<PlaybackPrepared>(new PlaybackPrepared()));

        try {
            // The license request is just the bytes of the class's toString text. Any failure is
            // printed and swallowed, so loading still completes.
            hasDrmService.getDrmService().callLicenseServer(getClass().toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void unload() {
		mediaPlayerControl.unload();
	}

	@Override
	public CanShowVideo asCanShowVideo() {
		return this;
	}

	@Override
	public Lifecycle getLifecycle() {
		return this;
	}

	@Override
	public MediaController.MediaPlayerControl asMediaPlayerControl() {
		return mediaPlayerControl;
	}

	@Override
	public RawMetrics asRawMetrics() {
		return this;
	}

	@Override
	public TimerUpdater asTimerUpdater() {
		return this;
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public HasPlaybackStatusHandler asPlaybackStatusHandler() {
		return playbackStatusHandler;
	}

	@Override
	public void show() {
		view.post(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void hide() {
		view.post(new Runnable() {
			@Override
			public void run() {
				// Hiding uses GONE, so the view gives up its layout space, while show() restores
				// VISIBLE. Both changes are posted to the view's queue.
				view.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void destroy() {
        // Cancelling the timer stops future update() ticks, and destroy() on the control turns any
        // later call into a no-op. The view is removed later, on the player's queue.
        timer.cancel();
        mediaPlayerControl.destroy();
		player.post(new Runnable() {
			@Override
			public void run() {
				player.removeView(view);
			}
		});
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void update(long expectedMediaDuration) {
		// The expected duration is what lets simulated playback advance and reach its end.
		mediaPlayerControl.setDuration(expectedMediaDuration);
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayerControl.getCurrentPosition();
	}

	@Override
	public TextTrack[] getTextTracks() {
		return new TextTrack[0];
	}

	@Override
	public void setTextTrackByIndex(int index) {

	}
    public URL getLastEntitlementsUrl(){
        // Null until a DRM service has made a request through the recording HttpTool.
        return httpToolPerfect.getUrl();
    }

    @Override
    public void setDrmService(HasDrmService hasDrmService) {
        // Only the platform default service gets the recording HttpTool. Any other service is
        // stored as is and never updates getLastEntitlementsUrl.
        if (hasDrmService.getDrmService() instanceof PlatformDrmServiceDefaultImpl){
            PlatformDrmServiceDefaultImpl drmService = (PlatformDrmServiceDefaultImpl) hasDrmService.getDrmService();
            drmService.setHttpTool(httpToolPerfect);
        }
        this.hasDrmService = hasDrmService;
    }

    /**
     * HttpTool that records the requested URL and returns a null body without any network access.
     */
    static class HttpToolPerfectImpl implements PlatformDrmServiceDefaultImpl.HttpTool {
        private URL url;
        @Override
        public String get(URL url) throws IOException {
            this.url = url;
            return null;
        }

        public URL getUrl() {
            return url;
        }
    }
}
