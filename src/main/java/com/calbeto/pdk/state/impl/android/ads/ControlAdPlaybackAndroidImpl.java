/*
 * Starts ad playback on one of several injected media player controls chosen by id: the
 * constructor indexes the controls by getId, setAdMediaControllerId selects one, and start
 * delegates to it.
 */
package com.calbeto.pdk.state.impl.android.ads;

import com.calbeto.pdk.ads.api.HasAdMediaPlayerControl;
import com.calbeto.pdk.ads.api.HasAdMediaPlayerControls;
import com.calbeto.pdk.state.impl.shared.ads.AdPlaybackControl;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class ControlAdPlaybackAndroidImpl implements AdPlaybackControl {

    private final Map<String, HasAdMediaPlayerControl> adMediaPlayerControls = new HashMap<>();
    private String adMediaControllerId;

    @Inject
    public ControlAdPlaybackAndroidImpl(HasAdMediaPlayerControls hasAdMediaPlayerControls) {
        for (HasAdMediaPlayerControl hasAdMediaPlayerControl : hasAdMediaPlayerControls.getMediaPlayerControls()) {
            String id = hasAdMediaPlayerControl.getId();
            // If two controls report the same id, the later one replaces the earlier in the map.
            adMediaPlayerControls.put(id, hasAdMediaPlayerControl);
        }
    }

    @Override
    public void start() {
        // An id matching no registered control makes start do nothing, including a call before any
        // id is set, unless a control reports a null id.
        if (adMediaPlayerControls.containsKey(adMediaControllerId)) {
            adMediaPlayerControls.get(adMediaControllerId).asMediaPlayerControl().start();
        }

    }

    @Override
    public void setAdMediaControllerId(String adMediaControllerId) {
        this.adMediaControllerId = adMediaControllerId;
    }
}
