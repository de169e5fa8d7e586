// Stand-in for Velocity: only the members that ChatBlock calls.
package com.velocitypowered.api.command;

/** Registers the proxy's own commands. */
public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, SimpleCommand command);
}
