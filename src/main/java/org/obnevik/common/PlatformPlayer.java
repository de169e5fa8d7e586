package org.obnevik.common;

import java.util.Optional;
import java.util.UUID;

/**
 * Abstraction over a player, providing the minimal uniform functionality
 * across platforms.
 */
public interface PlatformPlayer {

    /** Gets the player's username. */
    String getUsername();

    /** Gets the player's UUID. */
    UUID getUniqueId();

    /** Checks whether the player has the given permission node. */
    boolean hasPermission(String permission);

    /** Gets the name of the backend server the player is currently connected to, if any. */
    Optional<String> getCurrentServerName();

    /** Sends a message to this player. Should be parsed as MiniMessage. */
    void sendMessage(String message);
}
