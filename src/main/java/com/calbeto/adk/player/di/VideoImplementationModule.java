/*
 * Guice module that exposes each video-facing interface through its own provider, scoped as a
 * singleton, and binds the container given by the caller. Providers inject that container to
 * decide what to build.
 */
package com.calbeto.adk.player.di;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.calbeto.adk.player.controls.VideoImplementationWithControls;
import com.calbeto.adk.videokernel.api.CanShowVideo;
import com.calbeto.adk.videokernel.api.HasVideoImplementationView;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.adk.videokernel.impl.core.VideoImplementationTimer;
import com.calbeto.pdk.controls.api.HasControls;
import com.calbeto.pdk.playback.api.CanLoadMedia;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;

import javax.inject.Singleton;

public class VideoImplementationModule extends AbstractModule {

  /**
   * The object the host passed in; it is bound as an instance, so every provider receives this
   * same container.
   */
  private final VideoImplementationContainer videoImplementationContainer;

  public VideoImplementationModule(VideoImplementationContainer videoImplementationContainer) {
    this.videoImplementationContainer = videoImplementationContainer;
  }

  @Override
  protected void configure() {
    bind(VideoImplementationContainer.class).toInstance(videoImplementationContainer);
    // Singleton scope means the provider's get runs at most once per injector, so any expensive or
    // blocking creation in it also happens once.
    bind(VideoImplementationWithControls.class).toProvider(VideoImplementationWithControlsProvider.class).in(Singleton.class);

    bind(VideoImplementation.class).toProvider(VideoImplementationProvider.class).in(Singleton.class);
    bind(HasControls.class).toProvider(HasControlsProvider.class).in(Singleton.class);
    bind(CanShowVideo.class).toProvider(CanShowVideoProvider.class).in(Singleton.class);
    // Qualified binding: a consumer must request HasMediaPlayerControl with
    // @Named("videoKernelMediaPlayerControl") to get this one, and an unqualified request does not
    // match it.
    bind(HasMediaPlayerControl.class).annotatedWith(Names.named("videoKernelMediaPlayerControl")).toProvider(VideoImplementationHasMediaPlayerControlProvider.class).in(Singleton.class);
    bind(HasPlaybackStatusHandler.class).toProvider(HasPlaybackStatusHandlerProvider.class).in(Singleton.class);
    bind(HasVideoImplementationView.class).toProvider(HasVideoImplementationViewProvider.class).in(Singleton.class);
    bind(CanLoadMedia.class).toProvider(CanLoadMediaProvider.class).in(Singleton.class);
    // Untargeted binding: Guice builds VideoImplementationTimer itself through its injectable
    // constructor, one instance per injector.
    bind(VideoImplementationTimer.class).in(Singleton.class);
    bind(CanAttachVideoImplementation.class).toProvider(CanAttachVideoImplementationProvider.class).in(Singleton.class);
  }
}
