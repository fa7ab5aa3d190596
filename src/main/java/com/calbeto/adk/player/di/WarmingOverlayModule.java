/*
 * Guice module that maps the warming overlay view interfaces to their Android implementations and
 * shares one instance of each view.
 */
package com.calbeto.adk.player.di;

import com.google.inject.AbstractModule;
import com.calbeto.pdk.warming.view.api.shared.HasOverlayButtonValueChangeHandler;
import com.calbeto.pdk.warming.view.api.shared.PlayOverlayView;
import com.calbeto.pdk.warming.view.api.shared.WarmingImageView;
import com.calbeto.pdk.warming.view.api.shared.WarmingOverlayView;
import com.calbeto.pdk.warming.view.impl.android.PlayOverlayViewAndroidImpl;
import com.calbeto.pdk.warming.view.impl.android.WarmingImageViewAndroidImpl;
import com.calbeto.pdk.warming.view.impl.shared.WarmingOverlayViewDefaultImpl;

import javax.inject.Singleton;

public class WarmingOverlayModule extends AbstractModule {

  @Override
  protected void configure() {
    // The concrete classes are scoped here, so the unscoped interface bindings below resolve to
    // the same instance. One PlayOverlayViewAndroidImpl therefore serves both
    // HasOverlayButtonValueChangeHandler and PlayOverlayView.
    bind(PlayOverlayViewAndroidImpl.class).in(Singleton.class);
    bind(WarmingImageViewAndroidImpl.class).in(Singleton.class);
    bind(WarmingImageView.class).to(WarmingImageViewAndroidImpl.class);
    bind(HasOverlayButtonValueChangeHandler.class).to(PlayOverlayViewAndroidImpl.class);
    bind(PlayOverlayView.class).to(PlayOverlayViewAndroidImpl.class);
    // The scope sits on the interface binding, so a direct request for
    // WarmingOverlayViewDefaultImpl would still get a new object.
    bind(WarmingOverlayView.class).to(WarmingOverlayViewDefaultImpl.class).in(Singleton.class);
  }

}
