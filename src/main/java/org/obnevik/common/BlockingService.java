package org.obnevik.common;

/**
 * Determines whether a player's command or chat message should be blocked,
 * based on what server they are currently on and how that server is configured.
 */
public class BlockingService {

    private final Config config;

    public BlockingService(Config config) {
        this.config = config;
    }

    /**
     * Returns true if the command should be prevented from executing.
     */
    public boolean isCommandBlocked(PlatformPlayer player, String command) {
        // /chatblock itself is never blocked
        if (isChatBlockCommand(command)) return false;

        // A player with bypass permission is always allowed to use a command
        if (hasBypass(player)) return false;

        String server = currentServer(player);
        if (server == null) return false;

        // A server with no configured entry never blocks, so its flags and lists are not
        // consulted.
        if (!config.getServers().containsKey(server)) return false;

        // Command blocking for this server is off — allow it
        if (!config.isBlockCommands(server)) return false;

        // Even with blocking on, certain allowed commands are always permitted
        if (isAllowedCommand(player, command)) return false;

        // Mode is global while the lists are per server. Any mode applies only after the server's
        // blockCommands flag is on and the command is not in allowed.
        return blockedByList(player, server,
                config.getWhitelist(server),
                config.getBlacklist(server));
    }

    /**
     * Returns true if the player's chat message should be prevented from sending.
     */
    public boolean isChatBlocked(PlatformPlayer player) {
        if (hasBypass(player)) return false;

        String server = currentServer(player);
        if (server == null) return false;

        if (!config.getServers().containsKey(server)) return false;

        // Chat blocking for this server is off — allow it
        if (!config.isBlockChat(server)) return false;

        // Chat has no allowed-commands exemption; only bypass, the server flag and the mode
        // decide.
        return blockedByList(player, server,
                config.getWhitelist(server),
                config.getBlacklist(server));
    }

    private boolean isChatBlockCommand(String command) {
        String cmd = command.toLowerCase();
        // Requires the exact word or the word followed by a space, so "cbx" is not treated as this
        // command.
        return cmd.equals("chatblock") || cmd.startsWith("chatblock ")
                || cmd.equals("cb") || cmd.startsWith("cb ");
    }

    private boolean hasBypass(PlatformPlayer player) {
        return player.hasPermission(config.getBypassPermission());
    }

    private String currentServer(PlatformPlayer player) {
        return player.getCurrentServerName().orElse(null);
    }

    private boolean blockedByList(PlatformPlayer player, String server,
                                  java.util.Set<String> whitelist,
                                  java.util.Set<String> blacklist) {
        // In WHITELIST mode an empty whitelist blocks every player; DISABLED never blocks, even
        // with the server flags on.
        return switch (config.getMode()) {
            case WHITELIST -> !isInList(whitelist, player);
            case BLACKLIST -> isInList(blacklist, player);
            case DISABLED  -> false;
        };
    }

    private boolean isInList(java.util.Set<String> list, PlatformPlayer player) {
        // An entry matches either the username or the UUID string, ignoring case.
        return list.stream().anyMatch(entry ->
                entry.equalsIgnoreCase(player.getUsername())
                        || entry.equalsIgnoreCase(player.getUniqueId().toString()));
    }

    private boolean isAllowedCommand(PlatformPlayer player, String command) {
        String server = currentServer(player);
        if (server == null) return false;

        String cmd = command.toLowerCase();
        for (String allowed : config.getAllowedCommands(server)) {
            String allowedLower = allowed.toLowerCase();
            // Matching works both ways on a space boundary. Allowed "msg" permits "msg bob hi",
            // and allowed "warp hub" permits a bare "warp".
            if (allowedLower.equals(cmd)
                    || allowedLower.startsWith(cmd + " ")
                    || cmd.startsWith(allowedLower + " ")) {
                return true;
            }
        }
        return false;
    }
}
