/*
 * Checks, before a license request is built, that the end-user token, its provider and token
 * string are present. It also requires the playlist with its account and release IDs, and either a
 * license service URL or a domain. Each failure throws an IllegalStateException whose message
 * names the missing item.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util;

import com.calbeto.adk.drm.Entitlements;
import com.calbeto.adk.drm.MpxDomain;
import com.calbeto.adk.player.di.domain.impl.PlaylistHolder;
import com.calbeto.adk.token.api.EndUserToken;
import com.calbeto.pdk.smil.api.shared.data.Playlist;

import java.net.URL;

public class Validator {

    private final Entitlements entitlements;
    private final MpxDomain domain;
    private final EndUserToken endUserToken;
    private final PlaylistHolder playlistHolder;

    public Validator(Entitlements entitlements,
                     MpxDomain domain,
                     EndUserToken endUserToken,
                     PlaylistHolder playlistHolder) {
        this.entitlements = entitlements;
        this.domain = domain;
        this.endUserToken = endUserToken;
        this.playlistHolder = playlistHolder;
    }

    public void validate() {
        validate(endUserToken, "EndUserToken");
        validate(endUserToken.getEndUserTokenProvider(), "getEndUserToken");
        validate(endUserToken.getEndUserTokenProvider().getEndUserToken(), "getEndUserToken");
        Playlist playlist = playlistHolder.getPlaylist();
        validate(playlist, "playlist");
        validate(playlist.getAccountID(), "playlist.getAccountID");
        validate(playlist.getReleasePID(), "playlist.getReleasePID");
        URL licenseServiceUrl = entitlements.getLicenseServiceUrl();
        // Only one source is required, matching UrlBuilder, which falls back to the domain when
        // the URL is null; an empty domain string still passes here.
        if (licenseServiceUrl == null && domain.getDomain() == null) {
            throw new IllegalStateException("Must provide licenseServiceUrl or valid domain with release");
        }
    }

    /**
     * Non-string values are checked only for null; strings must also be non-empty, though a
     * whitespace-only string passes.
     */
    private void validate(Object object, String name) throws IllegalStateException {
        if (object == null) {
            throw new IllegalStateException(name + " is null");
        } else if (object instanceof String) {
            String s = (String)object;
            if (s.isEmpty()) {
                throw new IllegalStateException(name + " is empty");
            }
        }
    }

}
