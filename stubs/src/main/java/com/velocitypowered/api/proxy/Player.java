// Stand-in for Velocity: only the members that ChatBlock calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource {

    String getUsername();

    UUID getUniqueId();

    /** The player's connection to a backend server, if they are on one. */
    Optional<ServerConnection> getCurrentServer();
}
