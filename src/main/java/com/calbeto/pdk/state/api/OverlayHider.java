package com.calbeto.pdk.state.api;

import java.net.URL;

/**
 * Interface to abstract a way to control player overlays on platform specific places.
 *
 */
public interface OverlayHider {

   void showOverlay();
   void hideOverlay();

   /**
    * The warming overlay has its own show and hide pair, separate from the regular overlay.
    */
   void showWarming(URL thumbnailURI);
   void hideWarming();
}
