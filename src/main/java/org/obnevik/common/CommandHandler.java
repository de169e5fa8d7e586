/*
 * Turns the admin's typed arguments into reads and edits of the shared Config, and supplies
 * tab-completion suggestions for the same argument layout. execute checks the permission,
 * dispatches on the first word, and each handler validates argument count before touching
 * settings. Every successful change is followed by config.save(), and every reply goes through
 * msg, which resolves a message key from config.getMessages(). suggest picks candidates from the
 * argument count and earlier words, then narrows them by the typed prefix through filter.
 */
package org.obnevik.common;

/**
 * Handles the /chatblock admin subcommands and tab completion.
 */
public class CommandHandler {

    /**
     * Checked at the start of every execute; suggest does not check it.
     */
    public static final String PERMISSION = "chatblock.admin";

    private final Config config;

    public CommandHandler(Config config) {
        this.config = config;
    }

    public void execute(PlatformCommandSender sender, String[] args) {
        // A sender without the permission gets no reply at all, not even help.
        if (!sender.hasPermission(PERMISSION)) return;

        if (args.length == 0) {
            sendHelp(sender);
            return;
        }

        // Only the subcommand word is lowercased here, so server names and user entries in later
        // arguments keep the case they were typed with.
        switch (args[0].toLowerCase()) {
            case "whitelist" -> handleList(sender, args, true);
            case "blacklist" -> handleList(sender, args, false);
            case "allowed"   -> handleAllowed(sender, args);
            case "setmode"   -> handleSetMode(sender, args);
            case "block"     -> handleBlock(sender, args);
            case "status"    -> handleStatus(sender, args);
            case "reload"    -> handleReload(sender);
            default          -> sendHelp(sender);
        }
    }

    // /chatblock allowed [add|remove|list] [server] [command]
    private void handleAllowed(PlatformCommandSender sender, String[] args) {
        // At least the action word is required; "list" then needs one more argument and
        // "add"/"remove" need two.
        if (args.length < 2) { msg(sender, "usage-allowed"); return; }

        String action = args[1].toLowerCase();

        if (action.equals("list")) {
            if (args.length < 3) { msg(sender, "usage-allowed-list"); return; }
            String server = args[2];
            java.util.Set<String> list = config.getAllowedCommands(server);
            if (list.isEmpty()) { msg(sender, "no-allowed-commands", "server", server); return; }
            msg(sender, "allowed-header", "server", server);
            list.forEach(cmd -> msg(sender, "allowed-item", "command", cmd));
            return;
        }

        if (!action.equals("add") && !action.equals("remove")) {
            msg(sender, "unknown-action", "action", action);
            return;
        }

        // For example "allowed add lobby /spawn" has four arguments, and args[3] becomes "spawn"
        // after the slash is stripped; any words after it are ignored.
        if (args.length < 4) { msg(sender, "usage-allowed-addremove", "action", action); return; }

        String server = args[2];
        // Strip leading "/" if the admin typed it
        String command = args[3].startsWith("/") ? args[3].substring(1) : args[3];

        // The returned set is changed in place, and the config.save() call after the change is
        // what persists it.
        java.util.Set<String> list = config.getOrCreateServer(server).getAllowedCommands();

        if (action.equals("add")) {
            // The check is case-sensitive, so "Spawn" and "spawn" can both be stored;
            // BlockingService.isAllowedCommand lowercases both sides, so either entry permits the
            // command.
            if (list.contains(command)) { msg(sender, "already-allowed", "command", command, "server", server); return; }
            list.add(command);
            config.save();
            msg(sender, "allowed-added", "command", command, "server", server);
        } else {
            // Set.remove returns false when the entry is absent, which is reported without saving.
            if (!list.remove(command)) { msg(sender, "not-allowed", "command", command, "server", server); return; }
            config.save();
            msg(sender, "allowed-removed", "command", command, "server", server);
        }
    }

    // -------------------------------------------------------------------------
    // /chatblock whitelist|blacklist [add|remove|list] [server] [user]
    // -------------------------------------------------------------------------
    private void handleList(PlatformCommandSender sender, String[] args, boolean whitelist) {
        // listName fills placeholders in usage and result messages, while listTitle is used only
        // for the list header.
        String listName = whitelist ? "whitelist" : "blacklist";
        String listTitle = whitelist ? "Whitelist" : "Blacklist";

        if (args.length < 2) { msg(sender, "usage-list", "list", listName); return; }

        String action = args[1].toLowerCase();

        if (action.equals("list")) {
            if (args.length < 3) { msg(sender, "usage-list-list", "list", listName); return; }
            String server = args[2];
            // Plain lookup by server name; no settings are created for viewing.
            java.util.Set<String> list = whitelist
                    ? config.getWhitelist(server)
                    : config.getBlacklist(server);

            if (list.isEmpty()) { msg(sender, "no-list-entries", "list", listName, "server", server); return; }
            msg(sender, "list-header", "list-title", listTitle, "server", server);
            list.forEach(entry -> msg(sender, "list-item", "entry", entry));
            return;
        }

        if (!action.equals("add") && !action.equals("remove")) {
            msg(sender, "unknown-action", "action", action);
            return;
        }

        // User is taken as typed from args[3]; BlockingService.isInList compares entries to both
        // the username and the UUID string ignoring case, so either form works.
        if (args.length < 4) { msg(sender, "usage-list-addremove", "list", listName, "action", action); return; }

        String server = args[2];
        String user   = args[3];
        Config.ServerSettings settings = config.getOrCreateServer(server);
        java.util.Set<String> list = whitelist ? settings.getWhitelist() : settings.getBlacklist();

        if (action.equals("add")) {
            // Duplicate check is case-sensitive, unlike the matching in BlockingService.isInList,
            // so "Steve" and "steve" can both be stored.
            if (list.contains(user)) { msg(sender, "already-in-list", "user", user, "list", listName, "server", server); return; }
            list.add(user);
            config.save();
            msg(sender, "list-added", "user", user, "list", listName, "server", server);
        } else {
            if (!list.remove(user)) { msg(sender, "not-in-list", "user", user, "list", listName, "server", server); return; }
            config.save();
            msg(sender, "list-removed", "user", user, "list", listName, "server", server);
        }
    }

    // -------------------------------------------------------------------------
    // /chatblock setmode [whitelist|blacklist|disabled]
    // -------------------------------------------------------------------------
    private void handleSetMode(PlatformCommandSender sender, String[] args) {
        if (args.length < 2) { msg(sender, "usage-setmode"); return; }

        // Any word other than the three modes maps to null and is rejected by the next check.
        Config.Mode newMode = switch (args[1].toLowerCase()) {
            case "whitelist" -> Config.Mode.WHITELIST;
            case "blacklist" -> Config.Mode.BLACKLIST;
            case "disabled"  -> Config.Mode.DISABLED;
            default -> null;
        };

        if (newMode == null) { msg(sender, "invalid-mode"); return; }

        // The mode is a single global setting with no server argument, and BlockingService reads
        // it through config.getMode() for every server.
        config.setMode(newMode);
        config.save();
        msg(sender, "mode-set", "mode", newMode.name().toLowerCase());
    }

    // -------------------------------------------------------------------------
    // /chatblock block <server> [chat|commands] [true|false]
    // -------------------------------------------------------------------------
    private void handleBlock(PlatformCommandSender sender, String[] args) {
        // Needs at least the server and a target of "chat" or "commands".
        if (args.length < 3) { msg(sender, "usage-block"); return; }

        String server = args[1];
        // Fetched before the argument count is branched on, so the view-only path below also goes
        // through getOrCreateServer, although that path never calls save.
        Config.ServerSettings settings = config.getOrCreateServer(server);

        // With only a target given, show its current value
        if (args.length == 3) {
            switch (args[2].toLowerCase()) {
                case "chat"     -> msg(sender, "block-status", "target", "chat", "server", server, "value", String.valueOf(settings.isBlockChat()));
                case "commands" -> msg(sender, "block-status", "target", "commands", "server", server, "value", String.valueOf(settings.isBlockCommands()));
                default         -> msg(sender, "invalid-target");
            }
            return;
        }

        // Only "true" or "false" in any case is accepted, and the value is checked before the
        // target, so a bad value is reported even when the target is also wrong.
        Boolean value = switch (args[3].toLowerCase()) {
            case "true"  -> true;
            case "false" -> false;
            default      -> null;
        };

        if (value == null) { msg(sender, "invalid-value"); return; }

        String target = args[2].toLowerCase();
        switch (target) {
            case "chat"     -> settings.setBlockChat(value);
            case "commands" -> settings.setBlockCommands(value);
            // Returning from the default branch skips config.save() and the success message.
            default         -> { msg(sender, "invalid-target"); return; }
        }

        config.save();
        msg(sender, "block-set", "target", target, "server", server, "value", String.valueOf(value));
    }

    // -------------------------------------------------------------------------
    // /chatblock status [server]
    // -------------------------------------------------------------------------
    private void handleStatus(PlatformCommandSender sender, String[] args) {
        // The header and global mode are always printed first, for both the single-server and
        // all-server views.
        msg(sender, "status-header");
        msg(sender, "status-mode", "mode", config.getMode().name().toLowerCase());

        if (args.length >= 2) {
            String server = args[1];
            // Uses getServers().get rather than getOrCreateServer, so asking about an unknown
            // server creates nothing.
            Config.ServerSettings settings = config.getServers().get(server);

            if (settings == null) {
                msg(sender, "status-server-not-configured", "server", server);
                return;
            }

            msg(sender, "status-server-header", "server", server);
            msg(sender, "status-block-commands", "value", String.valueOf(settings.isBlockCommands()));
            msg(sender, "status-block-chat",      "value", String.valueOf(settings.isBlockChat()));
            msg(sender, "status-whitelist-count", "count", String.valueOf(settings.getWhitelist().size()));
            settings.getWhitelist().forEach(entry -> msg(sender, "status-list-item", "entry", entry));
            msg(sender, "status-blacklist-count", "count", String.valueOf(settings.getBlacklist().size()));
            settings.getBlacklist().forEach(entry -> msg(sender, "status-list-item", "entry", entry));
            msg(sender, "status-allowed-count", "count", String.valueOf(settings.getAllowedCommands().size()));
            // Allowed commands are stored without a leading slash, so one is added back for
            // display.
            settings.getAllowedCommands().forEach(cmd -> msg(sender, "status-list-item", "entry", "/" + cmd));
            return;
        }

        msg(sender, "status-servers-header");
        if (config.getServers().isEmpty()) {
            msg(sender, "status-none");
        } else {
            // One summary line per configured server, with the wl, bl and ac placeholders carrying
            // whitelist, blacklist and allowed-command counts.
            config.getServers().forEach((server, settings) ->
                    msg(sender, "status-server-summary",
                            "server",   server,
                            "commands", String.valueOf(settings.isBlockCommands()),
                            "chat",     String.valueOf(settings.isBlockChat()),
                            "wl",       String.valueOf(settings.getWhitelist().size()),
                            "bl",       String.valueOf(settings.getBlacklist().size()),
                            "ac",       String.valueOf(settings.getAllowedCommands().size())));
        }
    }

    // -------------------------------------------------------------------------
    // /chatblock reload
    // -------------------------------------------------------------------------
    private void handleReload(PlatformCommandSender sender) {
        // No save is needed first because every edit handler saves immediately after changing
        // settings.
        config.reload();
        msg(sender, "reloaded");
    }

    // -------------------------------------------------------------------------
    // Help
    // -------------------------------------------------------------------------
    private void sendHelp(PlatformCommandSender sender) {
        msg(sender, "help-header");
        msg(sender, "help-whitelist");
        msg(sender, "help-blacklist");
        msg(sender, "help-allowed");
        msg(sender, "help-setmode");
        msg(sender, "help-block");
        msg(sender, "help-status");
        msg(sender, "help-reload");
    }

    // -------------------------------------------------------------------------
    // Helper
    // -------------------------------------------------------------------------
    private void msg(PlatformCommandSender sender, String key, String... replacements) {
        // Replacements are passed as alternating placeholder name and value, for example "server",
        // "lobby".
        sender.sendMessage(config.getMessages().get(key, replacements));
    }

    // -------------------------------------------------------------------------
    // Tab completion
    // Returns the list of suggestions for the current input position.
    // -------------------------------------------------------------------------
    public java.util.List<String> suggest(PlatformCommandSender sender, String[] args) {
        // args[] contains what's been typed so far (not including the command label itself)

        if (args.length == 0 || args.length == 1) {
            // Completing the first subcommand
            return filter(java.util.List.of(
                    "whitelist", "blacklist", "allowed", "setmode", "block", "status", "reload"
            ), args.length == 0 ? "" : args[0]);
        }

        // Second word for the three list-style subcommands is the action.
        if (args.length == 2 && (args[0].equalsIgnoreCase("whitelist") || args[0].equalsIgnoreCase("blacklist") || args[0].equalsIgnoreCase("allowed"))) {
            return filter(java.util.List.of("add", "remove", "list"), args[1]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("setmode")) {
            return filter(java.util.List.of("whitelist", "blacklist", "disabled"), args[1]);
        }

        // For block and status, the server name is the second word.
        if (args.length == 2 && (args[0].equalsIgnoreCase("block") || args[0].equalsIgnoreCase("status"))) {
            return filter(serverNames(sender), args[1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("block")) {
            return filter(java.util.List.of("chat", "commands"), args[2]);
        }

        // Fourth word of block is the boolean value; the third-word case for block is handled just
        // above.
        if (args.length == 4 && args[0].equalsIgnoreCase("block")) {
            return filter(java.util.List.of("true", "false"), args[3]);
        }

        // Third word is the server only once a known action has been typed; "allowed" shares this
        // rule.
        if (args.length == 3 && (args[0].equalsIgnoreCase("whitelist") || args[0].equalsIgnoreCase("blacklist") || args[0].equalsIgnoreCase("allowed"))
                && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("list"))) {
            return filter(serverNames(sender), args[2]);
        }

        // Fourth word is a user name; "list" takes no fourth word and falls through to the empty
        // result.
        if (args.length == 4 && (args[0].equalsIgnoreCase("whitelist") || args[0].equalsIgnoreCase("blacklist"))) {
            if (args[1].equalsIgnoreCase("add")) {
                // For add, suggest all player names the sender's platform knows
                return filter(sender.getAllPlayerNames(), args[3]);
            }
            if (args[1].equalsIgnoreCase("remove")) {
                // For remove, suggest only players already in the list
                java.util.Set<String> list = args[0].equalsIgnoreCase("whitelist")
                        ? config.getWhitelist(args[2])
                        : config.getBlacklist(args[2]);
                // The set is copied into a list because filter takes a List.
                return filter(new java.util.ArrayList<>(list), args[3]);
            }
        }

        // "allowed add" gets no suggestions here and ends in the empty list below.
        if (args.length == 4 && args[0].equalsIgnoreCase("allowed") && args[1].equalsIgnoreCase("remove")) {
            // Suggest currently allowed commands for the server
            return filter(new java.util.ArrayList<>(config.getAllowedCommands(args[2])), args[3]);
        }

        return java.util.List.of();
    }

    // Returns known server names — from config, plus the player's current server if on one
    private java.util.List<String> serverNames(PlatformCommandSender sender) {
        // Copied into a new list so adding the current server does not touch the config's key set;
        // if the current server is already configured, its name appears twice.
        java.util.List<String> names = new java.util.ArrayList<>(config.getServers().keySet());
        // A sender that is not a player, or a player on no server, adds nothing.
        sender.asPlayer().flatMap(PlatformPlayer::getCurrentServerName)
                .ifPresent(names::add);
        return names;
    }

    // Returns only entries in options that start with the current prefix (case-insensitive)
    private static java.util.List<String> filter(java.util.List<String> options, String input) {
        // Case-insensitive prefix match: input "bl" keeps "blacklist" and "block", and empty input
        // keeps every option.
        return options.stream()
                .filter(o -> o.toLowerCase().startsWith(input.toLowerCase()))
                .toList();
    }
}
