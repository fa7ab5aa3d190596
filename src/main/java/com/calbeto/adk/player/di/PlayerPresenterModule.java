/*
 * Configures the injector for one Player. The constructor keeps the view, the kernel and the
 * advertisers, and configure passes them on through installed modules and an instance binding.
 * configure then binds each presenter, service, state and control interface to its implementation.
 * The proxy control and the playback player are each served under more than one key. Both metrics
 * bindings are built by providers that read those named controls, so they depend on the control
 * bindings above them.
 */
package com.calbeto.adk.player.di;

import android.view.ViewGroup;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.adk.player.thread.impl.HasPlayerThreadDefaultImpl;
import com.calbeto.pdk.chapters.api.ChapterContentBuilder;
import com.calbeto.pdk.chapters.api.ContentMonitor;
import com.calbeto.pdk.chapters.impl.core.ChapterContentBuilderDefaultImpl;
import com.calbeto.pdk.chapters.impl.core.ChapterMonitorDefaultImpl;
import com.calbeto.pdk.contentsequencer.api.ContentSequencer;
import com.calbeto.pdk.contentsequencer.impl.core.ContentSequencerDefaultImpl;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.impl.HasPlayerExceptionListenerDefaultImpl;
import com.calbeto.pdk.playback.api.metrics.HasPlaybackMetrics;
import com.calbeto.pdk.player.api.MediaPlayingTimer;
import com.calbeto.pdk.player.api.shared.PlaybackManager;
import com.calbeto.pdk.player.api.shared.PlayerPresenter;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;
import com.calbeto.pdk.player.impl.android.MediaPlayingTimerAndroidImpl;
import com.calbeto.pdk.player.impl.shared.PlaybackManagerDefaultImpl;
import com.calbeto.pdk.player.impl.shared.PlayerPresenterDefaultImpl;
import com.calbeto.pdk.player.impl.shared.ReleaseWarmerDefaultImpl;
import com.calbeto.pdk.renderer.ISelectorParser;
import com.calbeto.pdk.renderer.parsers.IPlaylistParser;
import com.calbeto.pdk.renderer.parsers.SmilPlaylistParser;
import com.calbeto.pdk.renderer.processes.PostProcessor;
import com.calbeto.pdk.smil.service.api.shared.SMILService;
import com.calbeto.pdk.smil.service.impl.server.SmilServiceServerImpl;
import com.calbeto.pdk.state.api.CanShowPlayer;
import com.calbeto.pdk.state.api.ControlPlayback;
import com.calbeto.pdk.state.api.HasPlaylistInfo;
import com.calbeto.pdk.state.api.MediaPlayerControlProxy;
import com.calbeto.pdk.state.api.OverlayHider;
import com.calbeto.pdk.state.api.PlaybackPlayer;
import com.calbeto.pdk.state.api.PlayerState;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseWarmer;
import com.calbeto.pdk.state.impl.android.CanShowPlayerAndroidImpl;
import com.calbeto.pdk.state.impl.android.ControlPlaybackAndroidImpl;
import com.calbeto.pdk.state.impl.android.MediaPlayerControlProxyAndroidImpl;
import com.calbeto.pdk.state.impl.android.OverlayHiderAndroidImpl;
import com.calbeto.pdk.state.impl.android.PlaybackPlayerAndroidImpl;
import com.calbeto.pdk.state.impl.android.PlayerStateAndroidImpl;
import com.calbeto.pdk.state.impl.android.StandbyMediaPlayerControl;
import com.calbeto.pdk.state.impl.shared.HasPlaylistInfoDefaultImpl;
import com.calbeto.pdk.state.impl.shared.PlayerStateDefaultImpl;
import com.calbeto.pdk.util.M3U8QueuedDownloader;
import com.calbeto.service.json.api.JSONService;
import com.calbeto.service.json.impl.JSONServiceDefaultImpl;

import javax.inject.Singleton;

/**
 * Everything one Player is made of. Each binding is a singleton, so every consumer shares the one
 * instance that runs; a class served under two keys is scoped once and both keys link to it.
 */
public class PlayerPresenterModule extends AbstractModule {
    /**
     * Bound by name in configure so that other classes can inject the view the player draws into.
     */
    private final ViewGroup playerView;
    /**
     * Passed to VideoImplementationModule, which works out the kernel from it.
     */
    private final VideoImplementationContainer videoImplementationContainer;
    /**
     * Passed to AdvertiserImplementationModule.
     */
    private final CustomerAdvertiserImplementationsContainer customerAdvertiserImplementationsContainer;

    /**
     * Only stores its arguments; they are used when the injector calls configure.
     */
    public PlayerPresenterModule(ViewGroup playerView,
                                 VideoImplementationContainer videoImplementationContainer,
                                 CustomerAdvertiserImplementationsContainer customerAdvertiserImplementationsContainer) {
        this.playerView = playerView;
        this.videoImplementationContainer = videoImplementationContainer;
        this.customerAdvertiserImplementationsContainer = customerAdvertiserImplementationsContainer;
    }

    @Override
    protected void configure() {
        // the two containers are bound inside these modules
        install(new VideoImplementationModule(videoImplementationContainer));
        // Installs the module that binds the advertisers; the providers that read them depend on
        // it.
        install(new AdvertiserImplementationModule(customerAdvertiserImplementationsContainer));
        // Installs the module that binds the customer event bus, which CustomerEventBusProvider
        // injects under its @Named keys.
        install(new CustomerEventBusModule());
        // Installs the module that binds the warming overlay.
        install(new WarmingOverlayModule());

        // An instance binding: @Named("playerView") ViewGroup gets exactly the object passed to
        // the constructor, never a new one.
        bind(ViewGroup.class).annotatedWith(Names.named("playerView")).toInstance(playerView);

        // A singleton, so all consumers share one presenter.
        bind(PlayerPresenter.class).to(PlayerPresenterDefaultImpl.class).in(Singleton.class);
        bind(PlaybackManager.class).to(PlaybackManagerDefaultImpl.class).in(Singleton.class);
        bind(HasPlayerExceptionListener.class).to(HasPlayerExceptionListenerDefaultImpl.class).in(Singleton.class);
        // Singleton, so VideoImplementationProvider and the other consumers share one player
        // thread and one executor.
        bind(HasPlayerThread.class).to(HasPlayerThreadDefaultImpl.class).in(Singleton.class);
        bind(MediaPlayingTimer.class).to(MediaPlayingTimerAndroidImpl.class).in(Singleton.class);

        // release services
        bind(SMILService.class).to(SmilServiceServerImpl.class).in(Singleton.class);
        // Built by SelectorParserProvider once, then shared.
        bind(ISelectorParser.class).toProvider(SelectorParserProvider.class).in(Singleton.class);
        bind(IPlaylistParser.class).to(SmilPlaylistParser.class).in(Singleton.class);
        // An untargeted binding: the concrete class is bound to itself only to make it a
        // singleton.
        bind(PostProcessor.class).in(Singleton.class);
        bind(M3U8QueuedDownloader.class).in(Singleton.class);
        bind(JSONService.class).to(JSONServiceDefaultImpl.class).in(Singleton.class);

        // player and release states
        bind(PlayerState.class).to(PlayerStateAndroidImpl.class).in(Singleton.class);
        // ReleaseState and PlayerState are bound to different classes here, so they are two
        // separate singleton instances.
        bind(ReleaseState.class).to(PlayerStateDefaultImpl.class).in(Singleton.class);
        bind(ControlPlayback.class).to(ControlPlaybackAndroidImpl.class).in(Singleton.class);
        bind(OverlayHider.class).to(OverlayHiderAndroidImpl.class).in(Singleton.class);
        bind(ReleaseWarmer.class).to(ReleaseWarmerDefaultImpl.class).in(Singleton.class);
        bind(CanShowPlayer.class).to(CanShowPlayerAndroidImpl.class).in(Singleton.class);
        bind(HasPlaylistInfo.class).to(HasPlaylistInfoDefaultImpl.class).in(Singleton.class);
        // Concrete class bound to itself as a singleton, so every consumer gets the same standby
        // control.
        bind(StandbyMediaPlayerControl.class).in(Singleton.class);

        // the control the player hands out, switched between standby, content and ads
        bind(MediaPlayerControlProxyAndroidImpl.class).in(Singleton.class);
        // This has no scope of its own and links to the singleton above, so it resolves to that
        // same proxy instance.
        bind(MediaPlayerControlProxy.class).to(MediaPlayerControlProxyAndroidImpl.class);
        // Under this name the proxy is what PlayerHasMediaPlayerControlProvider,
        // PlayerStatePlaybackMetricsProvider and
        // MediaStartEventDispatcherHasCurrentPositionProvider read; all of them see the same
        // instance that MediaPlayerControlProxy gives.
        bind(HasMediaPlayerControl.class).annotatedWith(Names.named("playerStateMediaPlayerControl")).to(MediaPlayerControlProxyAndroidImpl.class);
        // Makes the provider itself a singleton; the proxy it returns is the same either way.
        bind(PlayerHasMediaPlayerControlProvider.class).in(Singleton.class);

        // content playback; its control works in playlist positions
        bind(PlaybackPlayerAndroidImpl.class).in(Singleton.class);
        // Links to the singleton above, so PlaybackPlayer and the chaptered control below share
        // one instance.
        bind(PlaybackPlayer.class).to(PlaybackPlayerAndroidImpl.class);
        // The content player's control, injected by name and kept apart from the proxy control
        // that the player hands out.
        bind(HasMediaPlayerControl.class).annotatedWith(Names.named("chapteredMediaPlayerControl")).to(PlaybackPlayerAndroidImpl.class);
        bind(ContentMonitor.class).to(ChapterMonitorDefaultImpl.class).in(Singleton.class);
        bind(ContentSequencer.class).to(ContentSequencerDefaultImpl.class).in(Singleton.class);
        bind(ChapterContentBuilder.class).to(ChapterContentBuilderDefaultImpl.class).in(Singleton.class);

        // metrics for the dispatchers
        bind(HasPlaybackMetrics.class).annotatedWith(Names.named("playerStatePlaybackMetrics")).toProvider(PlayerStatePlaybackMetricsProvider.class).in(Singleton.class);
        // VideoKernelPlaybackMetricsProvider injects @Named("videoKernelMediaPlayerControl"),
        // which is not bound in this configure, so this resolves only if an installed module binds
        // that name.
        bind(HasPlaybackMetrics.class).annotatedWith(Names.named("videoKernelPlaybackMetrics")).toProvider(VideoKernelPlaybackMetricsProvider.class).in(Singleton.class);
    }
}
