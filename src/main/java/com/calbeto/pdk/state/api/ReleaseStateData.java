/*
 * Mutable input for ReleaseState actions, holding the playlist, the release URI, a separate
 * original release URI and a thumbnail for the warming overlay; every field starts null.
 */
package com.calbeto.pdk.state.api;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

import java.net.URL;

public class ReleaseStateData {
   private Playlist playlist;
   private URL WarmingOverlayThumbnailURI;
   private URL releaseURI;
   /**
    * Set independently of releaseURI; neither setter updates the other.
    */
   private URL originalReleaseURI;

   public Playlist getPlaylist() {
      return playlist;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   public URL getReleaseURI(){
      return releaseURI;
   }

   public void setReleaseURI(URL uri){
      this.releaseURI = uri;
   }

   public URL getOriginalReleaseURI(){
      return originalReleaseURI;
   }

   public void setOriginalReleaseURI(URL uri){
      this.originalReleaseURI = uri;
   }

   public URL getWarmingOverlayThumbnailURI(){
      return WarmingOverlayThumbnailURI;
   }

   public void setWarmingOverlayThumbnailURI(URL uri){
      this.WarmingOverlayThumbnailURI = uri;
   }
}
