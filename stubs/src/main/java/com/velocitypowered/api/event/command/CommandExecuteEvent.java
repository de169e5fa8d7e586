// Stand-in for Velocity: fired before any typed command runs or is passed on.
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandSource;

public final class CommandExecuteEvent {

    private final CommandSource commandSource;
    private final String command;
    private CommandResult result = CommandResult.allowed();

    public CommandExecuteEvent(CommandSource commandSource, String command) {
        this.commandSource = commandSource;
        this.command = command;
    }

    public CommandSource getCommandSource() {
        return commandSource;
    }

    /** The command line without the leading slash. */
    public String getCommand() {
        return command;
    }

    public CommandResult getResult() {
        return result;
    }

    /**
     * The result is stored as given, including null; Velocity's own setResult rejects null.
     */
    public void setResult(CommandResult result) {
        this.result = result;
    }

    public static final class CommandResult {

        private final boolean allowed;

        private CommandResult(boolean allowed) {
            this.allowed = allowed;
        }

        public static CommandResult allowed() {
            return new CommandResult(true);
        }

        public static CommandResult denied() {
            return new CommandResult(false);
        }

        public boolean isAllowed() {
            return allowed;
        }
    }
}
