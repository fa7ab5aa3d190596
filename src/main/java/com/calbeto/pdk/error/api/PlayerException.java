package com.calbeto.pdk.error.api;

/**
 * An error of the player; what and extra carry the codes of the source that reported it.
 */
public class PlayerException extends Exception {
    private final int what;
    private final int extra;

    public PlayerException(final String message, final int what, final int extra) {
        super(message);
        this.what = what;
        this.extra = extra;
    }

    public PlayerException(final Throwable cause, final int what, final int extra) {
        super(cause);
        this.what = what;
        this.extra = extra;
    }

    public PlayerException(final String message, final Throwable cause, final int what, final int extra) {
        super(message, cause);
        this.what = what;
        this.extra = extra;
    }

    public int getWhat() {
        return what;
    }

    public int getExtra() {
        return extra;
    }
}
