package com.calbeto.pdk.smil.service.api.shared;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

import java.net.URL;

/**
 * Outcome of a SMILService.get: the parsed playlist (null when cancelled) and the release URL it
 * was fetched from.
 */
public class SMILServiceValue {

   private final Playlist playlist;
   private final URL releaseURI;

   public SMILServiceValue(Playlist playlist, URL releaseURI) {
      this.playlist = playlist;
      this.releaseURI = releaseURI;
   }

   public Playlist getPlaylist() {
      return playlist;
   }

   public URL getReleaseURI() {
      return releaseURI;
   }
}
