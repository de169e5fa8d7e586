// Stand-in for Velocity: only the members that ChatBlock calls.
package com.velocitypowered.api.command;

import java.util.Collection;

/** The names a command is registered under. */
public interface CommandMeta {

    Collection<String> getAliases();

    interface Builder {

        Builder aliases(String... aliases);

        CommandMeta build();
    }
}
