// Stand-in for Velocity: only the members that ChatBlock calls.
package com.velocitypowered.api.command;

/** Anything that can run a command: the console or a player. */
public interface CommandSource {

    boolean hasPermission(String permission);

    /** Sends a MiniMessage text to this source. */
    void sendRichMessage(String message);
}
