package org.obnevik.common;

import java.util.List;
import java.util.Optional;

/**
 * Abstraction over a command sender. Each platform wraps its native
 * command source type in an implementation of this.
 */
public interface PlatformCommandSender {

    /** Whether the sender has the given permission. */
    boolean hasPermission(String permission);

    /** Sends a message; it is parsed as MiniMessage. */
    void sendMessage(String message);

    /** The sender as a player, or empty if the sender is not a player. */
    Optional<PlatformPlayer> asPlayer();

    /** Names of every player known to the platform. */
    List<String> getAllPlayerNames();
}
