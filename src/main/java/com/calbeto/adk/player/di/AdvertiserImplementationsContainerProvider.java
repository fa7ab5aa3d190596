/*
 * Adapts the customer's container to the AdvertiserImplementationsContainer interface, so
 * consumers such as HasAdMediaPlayerControlsProvider depend only on that interface.
 */
package com.calbeto.adk.player.di;

import com.calbeto.pdk.ads.api.AdvertiserImplementation;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The advertisers the player uses are the ones the customer handed in.
 */
public class AdvertiserImplementationsContainerProvider implements Provider<AdvertiserImplementationsContainer> {
    private final CustomerAdvertiserImplementationsContainer customerAdvertiserImplementationsContainer;

    @Inject
    public AdvertiserImplementationsContainerProvider(CustomerAdvertiserImplementationsContainer customerAdvertiserImplementationsContainer) {
        this.customerAdvertiserImplementationsContainer = customerAdvertiserImplementationsContainer;
    }

    @Override
    public AdvertiserImplementationsContainer get() {
        // Each get makes a new wrapper. The wrapper copies nothing: every call asks the customer
        // container again, so it returns exactly what that container returns, null included.
        return new AdvertiserImplementationsContainer() {
            @Override
            public Collection<AdvertiserImplementation> getAdvertiserImplementations() {
                return customerAdvertiserImplementationsContainer.getAdvertiserImplementations();
            }
        };
    }
}
