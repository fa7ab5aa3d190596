package com.calbeto.pdk.ads.api;

/**
 * An error an advertiser reports to its error listeners.
 */
public class AdErrorException extends Exception {

    public AdErrorException(String message) {
        super(message);
    }

    public AdErrorException(Throwable cause) {
        super(cause);
    }
}
