/*
 * Adapts ExoPlayer's MediaDrmCallback to a DrmService held by a HasDrmService. Key requests hand
 * their raw request bytes to that service's license call, and the bytes it returns go straight
 * back to the player.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm;

import android.media.MediaDrm;

import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.util.UUID;

public class ExoDrmServiceWrapper implements MediaDrmCallback {

    private final HasDrmService hasDrmService;

    public ExoDrmServiceWrapper(HasDrmService hasDrmService) {
        this.hasDrmService = hasDrmService;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception {
        return new byte[0];
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception {
        // The service is looked up from the holder on each key request, not once at construction.
        return hasDrmService.getDrmService().callLicenseServer(request.getData());
    }

}
