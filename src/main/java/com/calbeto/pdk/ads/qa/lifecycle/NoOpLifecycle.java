package com.calbeto.pdk.ads.qa.lifecycle;

import com.calbeto.adk.lifecycle.Lifecycle;

/**
 * A lifecycle with nothing to tear down.
 */
public class NoOpLifecycle implements Lifecycle {

    @Override
    public void destroy() {
    }
}
