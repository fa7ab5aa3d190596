package com.calbeto.pdk.log.view.api.shared;

/**
 * A view that shows log lines.
 */
public interface LogView {
    void log(String message);
}
