/*
 * Builds the GET URL for a Widevine license request. It starts from the entitlements' license
 * service URL or, when that is null, from a default HTTPS endpoint whose host comes from the
 * domain. It then sets query parameters for format, schema, token, account, release and the
 * challenge, which is Base64-encoded and then URL-encoded. The playlist and token provider are
 * dereferenced without checks, so Validator is meant to run before makeUrl.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import com.calbeto.adk.drm.Entitlements;
import com.calbeto.adk.drm.MpxDomain;
import com.calbeto.adk.player.di.domain.impl.PlaylistHolder;
import com.calbeto.adk.token.api.EndUserToken;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.PlatformDrmServiceDefaultImpl;
import com.calbeto.pdk.release.impl.shared.ApplyQueryParamsToURI;
import com.calbeto.pdk.smil.api.shared.data.Playlist;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class UrlBuilder {

    private final Entitlements entitlements;
    private final MpxDomain domain;
    private final EndUserToken endUserToken;
    private final PlaylistHolder playlistHolder;
    private PlatformDrmServiceDefaultImpl.Base64Encoder encoder;

    public UrlBuilder(Entitlements entitlements,
                      MpxDomain domain,
                      EndUserToken endUserToken,
                      PlaylistHolder playlistHolder,
                      PlatformDrmServiceDefaultImpl.Base64Encoder encoder) {
        this.entitlements = entitlements;
        this.domain = domain;
        this.endUserToken = endUserToken;
        this.playlistHolder = playlistHolder;
        this.encoder = encoder;
    }

    public URL makeUrl(byte[] widevineInitData) {
        URL url = null;
        try {
            if (entitlements.getLicenseServiceUrl() == null) {
               // For a domain of media.test the host becomes widevine.entitlement.media.test; a
               // null domain would be concatenated as the text "null".
               String hostAndPort = "widevine.entitlement." + domain.getDomain();
                // This default URL already carries form and schema, and composeURL applies them
                // again; whether they are replaced or duplicated depends on ApplyQueryParamsToURI.
                URL licenseServiceUrl = new URL("https://" + hostAndPort + "/wv/web/ModularDrm/" + "getWidevineLicense?form=json&schema=1.0"); //todo reduce to safe constants
                url = composeURL(widevineInitData, licenseServiceUrl);
            } else {
                url = composeURL(widevineInitData, entitlements.getLicenseServiceUrl());
            }
        } catch (MalformedURLException e) {
            // Rethrown as unchecked so makeUrl declares no checked exception.
            throw new IllegalStateException("Failed to build DRM Url");
        }
        return  url;
    }

    private URL composeURL(byte[] widevineInitData, URL entitlementServicesUrl) throws MalformedURLException {
        Playlist playlist = playlistHolder.getPlaylist();
        ApplyQueryParamsToURI custom = new ApplyQueryParamsToURI(entitlementServicesUrl);
        custom.apply("form", "json");
        custom.apply("schema", "1.0");
        custom.apply("token", endUserToken.getEndUserTokenProvider().getEndUserToken());
        // The account goes out as a full resource URI built from the playlist's account ID, not as
        // the bare ID.
        custom.apply("account", "http://access.auth.calbeto.com/data/Account/" + playlist.getAccountID());
        custom.apply("_releasePid", playlist.getReleasePID());
        custom.apply("_widevineChallenge", encodeData(widevineInitData));
        return custom.asURI();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private String encodeData(byte[] widevineInitData) {
        try {
            // NO_WRAP keeps the Base64 on one line, and URLEncoder then escapes +, / and = for the
            // query; for example "a+b=" becomes "a%2Bb%3D".
            return URLEncoder.encode(encoder.encodeToString(widevineInitData, Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch is not expected to run.
            throw new IllegalStateException("Failed to encode data");
        }
    }

}
