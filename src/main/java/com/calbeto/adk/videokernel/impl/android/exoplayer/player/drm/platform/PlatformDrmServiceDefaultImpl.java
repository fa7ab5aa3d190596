/*
 * Obtains a Widevine license for the given init data. It first checks that the token, playlist
 * fields and server location are present, then builds the request URL, fetches it with an HTTP
 * GET, and takes the Base64 license out of the JSON reply. The HTTP and Base64 helpers sit behind
 * small interfaces. The injected constructor defaults them to Android implementations, while the
 * other constructor and setHttpTool accept substitutes. One encoder instance serves both the URL
 * builder, for the outgoing challenge, and the response decoder.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.calbeto.adk.drm.Entitlements;
import com.calbeto.adk.drm.MpxDomain;
import com.calbeto.adk.player.di.domain.impl.PlaylistHolder;
import com.calbeto.adk.token.api.EndUserToken;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.DrmService;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util.Base64EncoderAndroidImpl;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util.HttpToolImpl;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util.UrlBuilder;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.platform.util.Validator;

import java.io.IOException;
import java.net.URL;

import javax.inject.Inject;

import org.json.JSONException;

public class PlatformDrmServiceDefaultImpl implements DrmService {

    //region Nested Types

    public interface HttpTool {
        /**
         * Returns the text fetched from the URL; an IOException here propagates out of
         * callLicenseServer.
         */
        String get(URL uri) throws IOException;
    }

    /**
     * Same signatures as android.util.Base64's encodeToString and decode, flags included, so
     * callers pass the platform flag constants unchanged.
     */
    public interface Base64Encoder {
        String encodeToString(byte[] data, int flags);

        byte[] decode(String data, int flags);
    }

    //endregion

    private HttpTool httpTool;
    private Base64Encoder encoder;
    private UrlBuilder urlBuilder;
    private Validator validator;

    @Inject
    public PlatformDrmServiceDefaultImpl(Entitlements entitlements,
                                         MpxDomain domain,
                                         EndUserToken endUserToken,
                                         PlaylistHolder playlistHolder) {
        this(entitlements, domain, endUserToken, playlistHolder, new HttpToolImpl(), new Base64EncoderAndroidImpl());
    }

    public PlatformDrmServiceDefaultImpl(Entitlements entitlements,
                                         MpxDomain domain,
                                         EndUserToken endUserToken,
                                         PlaylistHolder playlistHolder,
                                         HttpTool httpTool,
                                         Base64Encoder encoder) {
        this.httpTool = httpTool;
        this.encoder = encoder;
        // Validator and UrlBuilder get the same four collaborators, so validation checks the very
        // values the URL is built from.
        urlBuilder = new UrlBuilder(entitlements, domain, endUserToken, playlistHolder, encoder);
        validator = new Validator(entitlements, domain, endUserToken, playlistHolder);
    }

    @Override
    public byte[] callLicenseServer(byte[] widevineInitData) throws Exception {
        // Validation must come first: a missing token, playlist field or server location then
        // fails with an IllegalStateException naming it, before any network call.
        validator.validate();
        URL url = urlBuilder.makeUrl(widevineInitData);
        String responseString = httpTool.get(url);
        return parseLicenseResponse(responseString);
    }

    private byte[] parseLicenseResponse(String responseString) throws JSONException {
        byte[] license = null;
        JsonObject licenseJson = new JsonParser().parse(responseString).getAsJsonObject();

        // Expected shape is {"getWidevineLicenseResponse": {"license": "<Base64>"}}; if either key
        // is absent, a JSONException carrying the whole response text is thrown.
        JsonElement licenseResponse= licenseJson.get("getWidevineLicenseResponse");
        if (licenseResponse == null) {
            throw new JSONException("Bad response from drm server:"+responseString);
        }
        JsonPrimitive licenseSub = licenseResponse.getAsJsonObject().getAsJsonPrimitive("license");
        if (licenseSub == null) {
            throw new JSONException("Bad response from drm server:"+responseString);
        }
        // The decoded bytes are returned as the key response for the player.
        license = encoder.decode(licenseSub.getAsString(), Base64.DEFAULT);
        return license;
    }

    /**
     * Swaps only the HTTP transport; the URL builder and validator never use it, so they are
     * unaffected.
     */
    public void setHttpTool(PlatformDrmServiceDefaultImpl.HttpTool httpTool) {
        this.httpTool = httpTool;
    }
}
