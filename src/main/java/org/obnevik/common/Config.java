/*
 * Holds the plugin's blocking settings in memory and moves them to and from a config.yml file in
 * the data directory, using a small line-based parser and writer instead of a YAML library. load
 * creates the directory, writes a default file if none exists, and runs parse, which fills in the
 * mode, bypass permission, messages and per-server settings. reload runs parse again, and save
 * replaces the file with toYaml's output. parse follows two-space indent levels and three cursors,
 * so it reads the layout that toYaml and DEFAULT_CONFIG produce. ServerSettings hands out live
 * sets, and changes made through them reach disk only when save is called.
 */
package org.obnevik.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Simple, dependency-free YAML-ish configuration store.
 *
 * <p>The config file is a small, well-formatted YAML document that is both
 * written and read by this class, so it can be parsed with a tiny built-in
 * parser instead of pulling in a full YAML library.
 *
 * <pre>
 * mode: disabled
 *
 * servers:
 *   hub:
 *     whitelist:
 *       - Steve
 *       - Alex
 *     blacklist: []
 *     allowed-commands:
 *       - menu
 * </pre>
 */
public final class Config {

    /**
     * Written in lowercase by toYaml and read back by handleTopLevel, which matches substrings of
     * the value rather than exact names.
     */
    public enum Mode {
        WHITELIST,
        BLACKLIST,
        DISABLED
    }

    /** Per-server blocking rules. */
    public static final class ServerSettings {
        /** Players allowed on this server when in whitelist mode (blocks everyone else). */
        private final Set<String> whitelist = new LinkedHashSet<>();
        /** Players blocked on this server when in blacklist mode (allows everyone else). */
        private final Set<String> blacklist = new LinkedHashSet<>();
        /** Commands that are always allowed for every player on this server. */
        private final Set<String> allowedCommands = new LinkedHashSet<>();
        /** Whether commands are blocked at all on this server (master switch). */
        private boolean blockCommands = true;
        /** Whether chat is blocked at all on this server. */
        private boolean blockChat = true;

        /**
         * Returns the live set, so adding or removing entries changes this server's rules
         * directly; insertion order is kept and is the order save writes them in.
         */
        public Set<String> getWhitelist() {
            return whitelist;
        }

        public Set<String> getBlacklist() {
            return blacklist;
        }

        public Set<String> getAllowedCommands() {
            return allowedCommands;
        }

        /**
         * True for a server whose section has no block-commands line, because the field starts as
         * true.
         */
        public boolean isBlockCommands() {
            return blockCommands;
        }

        public void setBlockCommands(boolean blockCommands) {
            this.blockCommands = blockCommands;
        }

        public boolean isBlockChat() {
            return blockChat;
        }

        public void setBlockChat(boolean blockChat) {
            this.blockChat = blockChat;
        }
    }

    /**
     * parse resets mode, bypassPermission, messages and servers to these same starting values, so
     * a file that lacks a key yields the value set here.
     */
    private Mode mode = Mode.DISABLED;
    private String bypassPermission = "chatblock.bypass";
    /**
     * Replaced by a fresh instance on every parse, so a reference taken earlier from getMessages
     * keeps the old values after a reload.
     */
    private Messages messages = new Messages();
    /**
     * A TreeMap keeps server names in natural String order, so toYaml writes servers sorted by
     * name whatever order they were added in.
     */
    private final Map<String, ServerSettings> servers = new TreeMap<>();
    private final Path dataDirectory;
    private final Logger logger;
    /**
     * Assigned only by load, after the data directory has been created; reload and save both write
     * or read through it.
     */
    private Path file;

    private Config(Path dataDirectory, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    /** Loads the config from disk, creating a default if it does not exist. */
    public static Config load(Path dataDirectory, Logger logger) {
        Config cfg = new Config(dataDirectory, logger);
        try {
            // The directory must exist before the default file can be written into it.
            Files.createDirectories(dataDirectory);
            cfg.file = dataDirectory.resolve("config.yml");
            // A missing file is first seeded with DEFAULT_CONFIG and then read back through the
            // same parse path, so the first run and later runs load the same way.
            if (!Files.exists(cfg.file)) {
                Files.writeString(cfg.file, DEFAULT_CONFIG, StandardCharsets.UTF_8);
            }
            String text = new String(Files.readAllBytes(cfg.file), StandardCharsets.UTF_8);
            cfg.parse(text);
        } catch (IOException e) {
            // A read failure before parse leaves the field defaults in place, and the caller still
            // receives a usable Config.
            logger.warn("Could not read config.yml, using defaults. ({})", e.toString());
        }
        return cfg;
    }

    /** Re-reads the config file from disk (keeps mode/settings in memory if the file is gone). */
    public void reload() {
        try {
            // If the file has been deleted, nothing is parsed and the in-memory settings stay as
            // they were instead of being reset.
            if (Files.exists(file)) {
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                parse(text);
            }
        } catch (IOException e) {
            logger.warn("Could not reload config.yml. ({})", e.toString());
        }
    }

    /** Persists the current config to disk. */
    public void save() {
        try {
            Files.createDirectories(dataDirectory);
            // Comments a user added to the file are not kept: the whole file is replaced by
            // toYaml's output, which writes its own fixed comments.
            Files.writeString(file, toYaml(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Could not save config.yml. ({})", e.toString());
        }
    }

    /**
     * Reads one line at a time with three cursors: currentSection names the open top-level block,
     * currentServer the server key seen at level 1, and currentList the list key whose item lines
     * are being collected. Each top-level key resets all three, so no item or key carries over
     * into the next section.
     */
    void parse(String text) {
        // Reset everything so reload always reflects the file as authoritative.
        mode = Mode.DISABLED;
        bypassPermission = "chatblock.bypass";
        messages = new Messages();
        servers.clear();

        // Splits on both LF and CRLF, so a file saved with Windows line endings parses the same.
        String[] lines = text.split("\r?\n");
        String currentServer = null;
        String currentList = null;
        String currentSection = ""; // "servers", "messages" or ""

        for (String rawLine : lines) {
            if (rawLine.trim().isEmpty()) {
                continue;
            }
            String trimmed = rawLine.trim();
            if (trimmed.startsWith("#")) {
                continue;
            }
            // The level is the number of leading spaces divided by two: "  hub:" is 1, "
            // whitelist:" is 2 and "      - \"Steve\"" is 3.
            int indent = countIndent(rawLine);
            // Section headers, mode and bypass-permission lines.
            if (indent == 0 && textKey(trimmed) != null) {
                String key = textKey(trimmed);
                String value = textValue(trimmed);
                if (key.equals("messages")) {
                    currentSection = "messages";
                    currentServer = null;
                    currentList = null;
                } else if (key.equals("servers")) {
                    currentSection = "servers";
                    currentServer = null;
                    currentList = null;
                } else {
                    currentSection = "";
                    currentServer = null;
                    currentList = null;
                    // Any other indent-0 key, such as mode, leaves no section open, so indented
                    // lines after it are skipped until messages: or servers: appears again.
                    handleTopLevel(key, value);
                }
                continue;
            }
            // Handles lines outside the servers section and indent-0 lines without a key; only the
            // messages section stores anything, and the indent depth inside it is not checked.
            if (!currentSection.equals("servers") || indent <= 0) {
                // Inside the messages section: "key: value" entries map to message keys.
                if (trimmed.startsWith("- ")) {
                    // A stray list item with no active list is ignored.
                    continue;
                }
                String key = textKey(trimmed);
                if (key != null && currentSection.equals("messages")) {
                    // Example: "  chat-denied: \"<red>No chat.\"" stores key chat-denied with
                    // value <red>No chat. without the quotes; a value that itself contains ": "
                    // stays whole because only the first colon splits the line.
                    messages.set(key, unquote(textValue(trimmed)));
                }
                continue;
            }

            // Inside the servers section: "- item" entries belong to the current list.
            if (indent >= 3 && currentList != null && trimmed.startsWith("- ")) {
                String item = unquote(trimmed.substring(2).trim());
                // currentList is only set while currentServer is non-null, so the lookup key here
                // is never null.
                ServerSettings s = servers.computeIfAbsent(currentServer, k -> new ServerSettings());
                if (currentList.equals("whitelist")) {
                    s.getWhitelist().add(item);
                } else if (currentList.equals("blacklist")) {
                    s.getBlacklist().add(item);
                } else if (currentList.equals("allowed-commands")) {
                    s.getAllowedCommands().add(item);
                }
                continue;
            }

            // "servers:" direct child -> "ServerName:"
            if (indent == 1 && textKey(trimmed) != null) {
                currentServer = textKey(trimmed);
                currentList = null;
                // Creates the entry at once, so a server with nothing under it still exists and
                // keeps both switches at their default of true.
                servers.computeIfAbsent(currentServer, k -> new ServerSettings());
                continue;
            }

            // Per-server keys at indent 2: "whitelist:", "blacklist:", "block-commands:",
            // "block-chat:" or "allowed-commands:".
            if (indent >= 2 && currentServer != null) {
                String key = textKey(trimmed);
                String value = textValue(trimmed);
                if (key == null) {
                    // A stray list item with no active list is ignored.
                    continue;
                }
                ServerSettings s = servers.computeIfAbsent(currentServer, k -> new ServerSettings());
                if (key.equals("whitelist")) {
                    // An empty value means the items follow as "- " lines; a non-empty value such
                    // as "[]" or "[Steve, Alex]" is read inline, and the list is closed at once.
                    currentList = "whitelist";
                    if (!value.isEmpty()) {
                        parseInlineList(value, s.getWhitelist());
                        currentList = null;
                    }
                } else if (key.equals("blacklist")) {
                    currentList = "blacklist";
                    if (!value.isEmpty()) {
                        parseInlineList(value, s.getBlacklist());
                        currentList = null;
                    }
                } else if (key.equals("allowed-commands")) {
                    currentList = "allowed-commands";
                    if (!value.isEmpty()) {
                        parseInlineList(value, s.getAllowedCommands());
                        currentList = null;
                    }
                } else if (key.equals("block-commands")) {
                    currentList = null;
                    // Boolean.parseBoolean gives true only for "true" in any letter case; "yes",
                    // "1" or an empty value turn the switch off.
                    s.setBlockCommands(Boolean.parseBoolean(unquote(value)));
                } else if (key.equals("block-chat")) {
                    currentList = null;
                    s.setBlockChat(Boolean.parseBoolean(unquote(value)));
                }
                continue;
            }

            // Any other list items are ignored.
        }
    }

    /** Handles keys that appear at indent 0 other than the section headers. */
    private void handleTopLevel(String key, String value) {
        // Example: "mode: Blacklist" gives BLACKLIST, "mode: off" gives DISABLED, and any other
        // text, including an empty value, gives WHITELIST; "black" is tested first, so a value
        // containing both "black" and "off" picks BLACKLIST.
        switch (key) {
            case "mode" -> {
                String m = value.toLowerCase();
                if (m.contains("black")) {
                    mode = Mode.BLACKLIST;
                } else if (m.contains("disabled") || m.contains("off")) {
                    mode = Mode.DISABLED;
                } else {
                    mode = Mode.WHITELIST;
                }
            }
            // Quotes are stripped, so the quoted form that toYaml writes reads back as the bare
            // permission string.
            case "bypass-permission" -> bypassPermission = unquote(value);
            // Unknown top-level keys are ignored, as are any lines indented under them.
            default -> {
            }
        }
    }

    /** Returns the number of leading spaces divided by two (one level per two spaces). */
    private static int countIndent(String line) {
        // Only spaces are counted, so a line indented with tabs reads as level 0, and odd counts
        // round down: three spaces give level 1.
        int n = 0;
        while (n < line.length() && line.charAt(n) == ' ') {
            n++;
        }
        return n / 2;
    }

    /**
     * If the trimmed line is a "key:" or "key: value" line, returns the key.
     * Returns null for lines without a colon after the first character.
     */
    private static String textKey(String line) {
        int idx = line.indexOf(':');
        // An index of 0, from a line starting with ":", is treated like having no colon, so an
        // empty key is never returned.
        if (idx <= 0) {
            return null;
        }
        return line.substring(0, idx).trim();
    }

    /**
     * Returns the trimmed text after the first colon, which is an empty string for a bare header
     * such as "whitelist:". parse only uses the result after textKey has returned a key, so the
     * null case never reaches unquote or isEmpty.
     */
    private static String textValue(String line) {
        int idx = line.indexOf(':');
        if (idx <= 0) {
            return null;
        }
        return line.substring(idx + 1).trim();
    }

    /**
     * Strips one pair of outer brackets, splits on commas, unquotes each part and drops empty
     * parts: "[]" adds nothing, and "[\"Steve\", Alex]" adds Steve and Alex.
     */
    private void parseInlineList(String value, Set<String> target) {
        String inner = value.trim();
        if (inner.startsWith("[") && inner.endsWith("]")) {
            inner = inner.substring(1, inner.length() - 1);
        }
        for (String item : inner.split(",")) {
            String s = unquote(item.trim());
            if (!s.isEmpty()) {
                target.add(s);
            }
        }
    }

    /**
     * Writes the layout parse expects: two spaces per level, the mode in lowercase, and every
     * message and list item in double quotes and escaped, so unquote gives back the original text.
     */
    private String toYaml() {
        StringBuilder sb = new StringBuilder();
        sb.append("# Blocking mode: whitelist (only listed players allowed), blacklist (everyone except listed), disabled.\n");
        sb.append("mode: ").append(mode.name().toLowerCase()).append("\n");
        sb.append("\n");
        sb.append("# Players holding this permission are never blocked.\n");
        sb.append("bypass-permission: \"").append(bypassPermission).append("\"\n");
        sb.append("\n");
        sb.append("# All user-facing messages. Placeholders like {server}, {user} and\n");
        sb.append("# {command} are replaced automatically. The denied messages support\n");
        sb.append("# the MiniMessage format.\n");
        sb.append("messages:\n");
        for (Map.Entry<String, String> e : messages.entries().entrySet()) {
            sb.append("  ").append(e.getKey()).append(": \"").append(escape(e.getValue())).append("\"\n");
        }
        sb.append("\n");
        sb.append("# Per-server settings. Only servers listed here are blocked.\n");
        sb.append("servers:\n");
        // An empty map still gets a placeholder line; parse skips the "  {}" line because it has
        // no colon and opens no list.
        if (servers.isEmpty()) {
            sb.append("  {}\n");
        }
        for (Map.Entry<String, ServerSettings> e : servers.entrySet()) {
            ServerSettings s = e.getValue();
            sb.append("  ").append(e.getKey()).append(":\n");
            sb.append("    # Whether to block commands and chat on this server.\n");
            sb.append("    block-commands: ").append(s.isBlockCommands()).append("\n");
            sb.append("    block-chat: ").append(s.isBlockChat()).append("\n");
            appendList(sb, "whitelist", s.getWhitelist());
            appendList(sb, "blacklist", s.getBlacklist());
            appendList(sb, "allowed-commands", s.getAllowedCommands());
        }
        return sb.toString();
    }

    /**
     * An empty set is written as "[]" on its own line at level 3, which parse skips because the
     * line has no key and does not start with "- ".
     */
    private static void appendList(StringBuilder sb, String key, Set<String> list) {
        sb.append("    ").append(key).append(":\n");
        if (list.isEmpty()) {
            sb.append("      []\n");
        } else {
            for (String item : list) {
                sb.append("      - \"").append(escape(item)).append("\"\n");
            }
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; the other order would also double the
     * backslash just added before each quote. Example: say "hi" becomes say \"hi\".
     */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String unquote(String value) {
        // A value needs at least two characters, so a lone quote is returned unchanged. Only a
        // matching pair of outer quotes is removed. Inside double quotes, each backslash and the
        // character after it become that character, which undoes escape.
        if (value.length() >= 2
                && ((value.startsWith("\"") && value.endsWith("\""))
                || (value.startsWith("'") && value.endsWith("'")))) {
            String inner = value.substring(1, value.length() - 1);
            return value.startsWith("\"") ? inner.replaceAll("\\\\(.)", "$1") : inner;
        }
        return value;
    }

    // --- accessors ---

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public String getBypassPermission() {
        return bypassPermission;
    }

    /**
     * Returns the instance held now; the next parse replaces it, so callers that need current
     * values should fetch it again after a reload.
     */
    public Messages getMessages() {
        return messages;
    }

    /** Returns the configured "command-denied" message. */
    public String getCommandDeniedMessage() {
        return messages.get("command-denied");
    }

    /** Returns the configured "chat-denied" message. */
    public String getChatDeniedMessage() {
        return messages.get("chat-denied");
    }

    /**
     * The live map: entries added or removed here are written by the next save and discarded by
     * the next reload.
     */
    public Map<String, ServerSettings> getServers() {
        return servers;
    }

    /**
     * Creates and stores a server with default settings the first time a name is used, so that
     * name appears in the next save even if nothing else is set.
     */
    public ServerSettings getOrCreateServer(String name) {
        return servers.computeIfAbsent(name, k -> new ServerSettings());
    }

    /**
     * An unknown server gets the immutable Set.of(), so adding to the result works only for
     * servers already in the map; getOrCreateServer is the way to add a new one.
     */
    public Set<String> getWhitelist(String server) {
        ServerSettings s = servers.get(server);
        return s == null ? Set.of() : s.getWhitelist();
    }

    public Set<String> getBlacklist(String server) {
        ServerSettings s = servers.get(server);
        return s == null ? Set.of() : s.getBlacklist();
    }

    public Set<String> getAllowedCommands(String server) {
        ServerSettings s = servers.get(server);
        return s == null ? Set.of() : s.getAllowedCommands();
    }

    /**
     * Reports true for a server with no entry in the map, matching the ServerSettings default.
     */
    public boolean isBlockCommands(String server) {
        ServerSettings s = servers.get(server);
        return s == null || s.isBlockCommands();
    }

    public boolean isBlockChat(String server) {
        ServerSettings s = servers.get(server);
        return s == null || s.isBlockChat();
    }

    /** Default configuration written on first run. */
    private static final String DEFAULT_CONFIG = """
            # ChatBlock configuration.
            #
            # Mode:
            #   whitelist - only players in each server's whitelist can use commands/chat.
            #   blacklist - everyone can use commands/chat except players in each server's blacklist.
            #   disabled  - blocking is disabled everywhere (default).
            #
            # By default the plugin does nothing. Add your servers below and set a mode
            # to start blocking.
            mode: disabled

            # Players holding this permission are never blocked.
            bypass-permission: "chatblock.bypass"

            # All user-facing messages. Placeholders like {server}, {user} and
            # {command} are replaced automatically. The denied messages support
            # the MiniMessage format.
            messages:
              command-denied: "<red>Only allowed players can use commands."
              chat-denied: "<red>Only allowed players can chat."
              usage-list: "Usage: /chatblock {list} <add|remove|list> <server> [user]"
              usage-list-list: "Usage: /chatblock {list} list <server>"
              usage-list-addremove: "Usage: /chatblock {list} {action} <server> <user>"
              usage-allowed: "Usage: /chatblock allowed <add|remove|list> <server> [command]"
              usage-allowed-list: "Usage: /chatblock allowed list <server>"
              usage-allowed-addremove: "Usage: /chatblock allowed {action} <server> <command>"
              usage-setmode: "Usage: /chatblock setmode <whitelist|blacklist|disabled>"
              usage-block: "Usage: /chatblock block <server> <chat|commands> [true|false]"
              unknown-action: "Unknown action '{action}'. Use add, remove or list."
              invalid-mode: "Invalid mode. Use whitelist, blacklist or disabled."
              invalid-target: "Invalid target. Use chat or commands."
              invalid-value: "Invalid value. Use true or false."
              no-allowed-commands: "No allowed commands for server {server}."
              allowed-header: "Allowed commands for server {server}:"
              allowed-item: "  - /{command}"
              already-allowed: "/{command} is already allowed on {server}."
              allowed-added: "Allowed /{command} on {server}."
              not-allowed: "/{command} is not in the allowed list of {server}."
              allowed-removed: "Removed /{command} from the allowed list of {server}."
              no-list-entries: "No entries on the {list} of server {server}."
              list-header: "{list-title} for server {server}:"
              list-item: "  - {entry}"
              already-in-list: "{user} is already on the {list} of server {server}."
              list-added: "Added {user} to the {list} of server {server}."
              not-in-list: "{user} is not on the {list} of server {server}."
              list-removed: "Removed {user} from the {list} of server {server}."
              mode-set: "Mode set to {mode}."
              block-status: "Block {target} on {server}: {value}"
              block-set: "Blocking {target} on {server} set to {value}."
              reloaded: "Configuration reloaded."
              status-header: "ChatBlock status:"
              status-mode: "  Mode: {mode}"
              status-server-not-configured: "  Server {server}: not configured."
              status-server-header: "  Server {server}:"
              status-block-commands: "    block commands: {value}"
              status-block-chat: "    block chat: {value}"
              status-whitelist-count: "    whitelist: {count}"
              status-blacklist-count: "    blacklist: {count}"
              status-allowed-count: "    allowed-commands: {count}"
              status-list-item: "      - {entry}"
              status-servers-header: "  Servers:"
              status-none: "    (none)"
              status-server-summary: "    {server} (cmds: {commands}, chat: {chat}, wl: {wl}, bl: {bl}, ac: {ac})"
              help-header: "ChatBlock commands:"
              help-whitelist: "  /chatblock whitelist <add|remove|list> <server> [user]"
              help-blacklist: "  /chatblock blacklist <add|remove|list> <server> [user]"
              help-allowed: "  /chatblock allowed <add|remove|list> <server> [command]"
              help-setmode: "  /chatblock setmode <whitelist|blacklist|disabled>"
              help-block: "  /chatblock block <server> <chat|commands> [true|false]"
              help-status: "  /chatblock status"
              help-reload: "  /chatblock reload"

            # Per-server settings. Only servers listed here are blocked.
            #
            # Example:
            # servers:
            #   lobby:
            #     # Whether to block commands and chat on this server.
            #     block-commands: true
            #     block-chat: true
            #     whitelist:
            #       - "Steve"
            #     blacklist: []
            #     # Commands that are always allowed for every player on this server.
            #     allowed-commands:
            #       - "menu"
            servers: {}
            """;
}
