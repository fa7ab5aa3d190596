package com.calbeto.adk.player.di;

import android.os.Looper;
import android.view.ViewGroup;

import com.calbeto.adk.player.controls.HasControlsNoOp;
import com.calbeto.adk.player.controls.VideoImplementationWithControls;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.adk.videokernel.impl.android.ntv.NativeVideoImplementation;
import com.calbeto.pdk.controls.api.CanManageControls;
import com.calbeto.pdk.controls.api.HasControls;

import java.util.concurrent.Semaphore;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * Returns the caller's video implementation with no-op controls, or builds a
 * NativeVideoImplementation against playerView on the main loop.
 */
public class VideoImplementationWithControlsProvider implements Provider<VideoImplementationWithControls> {

  private final VideoImplementationContainer videoImplementationContainer;
  private final ViewGroup playerView;

  @Inject
  public VideoImplementationWithControlsProvider(VideoImplementationContainer videoImplementationContainer,
                                                 @Named("playerView") ViewGroup playerView) {
    this.videoImplementationContainer = videoImplementationContainer;
    this.playerView = playerView;
  }

  @Override
  public VideoImplementationWithControls get() {
    // if a video implementation was supplied, wrap it with no-op controls
    if (videoImplementationContainer.getVideoImplementation() != null) {
      // A supplied implementation is reported as not requiring attach.
      return new VideoImplementationWithControlsDefaultImpl(new HasControlsNoOp(), videoImplementationContainer.getVideoImplementation(), false);
    }

    //otherwise, we'll create some stuff on our own in a thread safe way

    final VideoImplementationWithControlsDefaultImpl videoImplementationWithControlsDefault = new VideoImplementationWithControlsDefaultImpl();
    //if we're already on the main loop, do the work in place
    if(Looper.myLooper() == Looper.getMainLooper()) {
      // Already on the main loop, so the work is done in place. Waiting here for a posted runnable
      // would block the very loop that has to run it.
      createVideoImplementationWithControlsDefaultImpl(playerView, videoImplementationWithControlsDefault);
    } else {
      //otherwise, create a runnable that posts to the main loop and then wait for it to complete..
      final Semaphore created = new Semaphore(0);

      playerView.postDelayed(new Runnable() {
        @Override
        public void run() {
          createVideoImplementationWithControlsDefaultImpl(playerView, videoImplementationWithControlsDefault);
          created.release();
        }
      }, 100); //run on the main loop after 100 ms

      // Blocks the calling thread until the runnable on the main loop has filled the holder, so
      // callers get back a populated object. Each call waits for its own permit, which also counts
      // when the runnable ran before this wait; an interrupt does not end the wait and is kept for
      // the caller.
      created.acquireUninterruptibly();
    }

    return videoImplementationWithControlsDefault;
  }

  /**
   * Fills the holder through its setters and also returns the kernel. get() ignores that return
   * value.
   */
  private static NativeVideoImplementation createVideoImplementationWithControlsDefaultImpl(ViewGroup playerView, VideoImplementationWithControlsDefaultImpl videoImplementationWithControlsDefault) {
    NativeVideoImplementation videoKernelDefault = new NativeVideoImplementation(playerView, playerView.getContext(), 2200000);
    // Stub controls: refresh and show do nothing.
    videoImplementationWithControlsDefault.setHasControls(new HasControls() {
      @Override
      public CanManageControls asCanManageControls() {
        return new CanManageControls() {
          @Override
          public void refresh() {

          }
          @Override
          public void show(boolean show) {

          }
        };
      }
    });

    videoImplementationWithControlsDefault.setVideoImplementation(videoKernelDefault);
    videoImplementationWithControlsDefault.setRequiresAttach(false);
    return videoKernelDefault;
  }

  /**
   * Mutable holder. The no-arg constructor leaves every field null or false until the setters run,
   * which lets get() hand out one object that is filled later on the main loop.
   */
  private static class VideoImplementationWithControlsDefaultImpl implements VideoImplementationWithControls {

    private HasControls hasControls;
    private VideoImplementation videoImplementation;
    private boolean requiresAttach;

    private VideoImplementationWithControlsDefaultImpl() {
      //used when public setters will be called
    }

    private VideoImplementationWithControlsDefaultImpl(HasControls hasControls,
                                                       VideoImplementation videoImplementation,
                                                       boolean requiresAttach) {
      this.hasControls = hasControls;
      this.videoImplementation = videoImplementation;
      this.requiresAttach = requiresAttach;
    }

    @Override
    public HasControls asHasControls() {
      return hasControls;
    }

    @Override
    public VideoImplementation asVideoImplementation() {
      return videoImplementation;
    }

    public void setHasControls(HasControls hasControls) {
      this.hasControls = hasControls;
    }

    public void setVideoImplementation(VideoImplementation videoImplementation) {
      this.videoImplementation = videoImplementation;
    }

    @Override
    public boolean requiresAttach() {
      return requiresAttach;
    }

    public void setRequiresAttach(boolean requiresAttach) {
      this.requiresAttach = requiresAttach;
    }
  }
}
