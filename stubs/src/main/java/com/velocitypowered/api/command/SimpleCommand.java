// Stand-in for Velocity: only the members that ChatBlock calls.
package com.velocitypowered.api.command;

import java.util.List;

/** A command that takes its arguments as the words after its name. */
public interface SimpleCommand {

    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /** One call of a command: who runs it and the words after the command's name. */
    interface Invocation {

        CommandSource source();

        String[] arguments();
    }
}
