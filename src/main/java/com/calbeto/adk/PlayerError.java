package com.calbeto.adk;

import com.calbeto.pdk.error.api.PlayerException;

/**
 * An error reported to a {@link Player.ErrorListener}: the exception and the player it came from.
 */
public class PlayerError {
    private final PlayerException playerException;
    private final Player player;

    public PlayerError(final PlayerException playerException, final Player player) {
        this.playerException = playerException;
        this.player = player;
    }

    public PlayerException getPlayerException() {
        return playerException;
    }

    public Player getPlayer() {
        return player;
    }
}
