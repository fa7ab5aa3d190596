/*
 * Guice module that wires the ad layer. It registers the container the caller supplies as an
 * instance, builds the advertiser container, the shared advertiser list and the ad player controls
 * through providers, and binds the ad controller and its Android helpers, all as singletons.
 */
package com.calbeto.adk.player.di;

import com.google.inject.AbstractModule;
import com.calbeto.pdk.ads.api.HasAdMediaPlayerControls;
import com.calbeto.pdk.ads.api.HasAdvertiserImplementations;
import com.calbeto.pdk.state.impl.android.ads.AsyncRunnerAndroidImpl;
import com.calbeto.pdk.state.impl.android.ads.ControlAdPlaybackAndroidImpl;
import com.calbeto.pdk.state.impl.shared.ads.AdController;
import com.calbeto.pdk.state.impl.shared.ads.AdPlaybackControl;
import com.calbeto.pdk.state.impl.shared.ads.impl.AdControllerImpl;

import javax.inject.Singleton;

public class AdvertiserImplementationModule extends AbstractModule {

    private final CustomerAdvertiserImplementationsContainer customerAdvertiserImplementationsContainer;

    public AdvertiserImplementationModule(CustomerAdvertiserImplementationsContainer customerAdvertiserImplementationsContainer) {
        this.customerAdvertiserImplementationsContainer = customerAdvertiserImplementationsContainer;
    }

    @Override
    protected void configure() {
        // The very object passed to the constructor is injected wherever this type is requested,
        // so the providers read what the customer supplied.
        bind(CustomerAdvertiserImplementationsContainer.class).toInstance(customerAdvertiserImplementationsContainer);
        bind(AdvertiserImplementationsContainer.class).toProvider(AdvertiserImplementationsContainerProvider.class).in(Singleton.class);
        bind(HasAdvertiserImplementations.class).toProvider(HasAdvertiserImplementationsProvider.class).in(Singleton.class);
        bind(HasAdMediaPlayerControls.class).toProvider(HasAdMediaPlayerControlsProvider.class).in(Singleton.class);

        // ad controller
        bind(AdController.class).to(AdControllerImpl.class).in(Singleton.class);

        // ad controller dependencies
        bind(AdControllerImpl.AsyncRunner.class).to(AsyncRunnerAndroidImpl.class).in(Singleton.class);
        // Together with the async runner above, these bindings fill the dependencies of
        // AdControllerImpl.
        bind(AdPlaybackControl.class).to(ControlAdPlaybackAndroidImpl.class).in(Singleton.class);
    }
}
