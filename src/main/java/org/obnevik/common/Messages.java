/*
 * Holds the plugin's message templates in a sorted map. The constructor seeds it with built-in
 * defaults, and set can override or add entries afterwards. The single-argument get falls back to
 * a visible notice for unknown keys. The varargs get fills {name} placeholders by plain text
 * replacement. Angle-bracket MiniMessage tags such as <red> stay in the returned string, and
 * entries() hands out the live backing map.
 */
package org.obnevik.common;

import java.util.Map;
import java.util.TreeMap;

/**
 * User-facing messages with MiniMessage support and named placeholders.
 *
 * <p>Defaults are built in; each can be overridden with {@link #set(String, String)}.
 * Keys use lowercase-hyphen naming.
 */
public final class Messages {

    /**
     * A TreeMap keeps keys in natural string order, so iterating entries() visits messages
     * alphabetically by key. Because of that ordering, a null key passed to set or get throws
     * NullPointerException.
     */
    private final Map<String, String> values = new TreeMap<>();

    public Messages() {
        // Copies every default into the instance map, so a later set on the same key replaces the
        // default.
        defaults().forEach(values::put);
    }

    /**
     * Builds a fresh map on each call, so no caller can alter the defaults of another instance.
     * Braced words are placeholder names for get(key, replacements), while angle brackets in usage
     * lines are part of the text.
     */
    private static Map<String, String> defaults() {
        Map<String, String> d = new TreeMap<>();
        d.put("command-denied", "<red>Only allowed players can use commands.");
        d.put("chat-denied", "<red>Only allowed players can chat.");

        // The {list} and {action} placeholders let one usage template serve whichever list name
        // and action the caller supplies.
        d.put("usage-list", "Usage: /chatblock {list} <add|remove|list> <server> [user]");
        d.put("usage-list-list", "Usage: /chatblock {list} list <server>");
        d.put("usage-list-addremove", "Usage: /chatblock {list} {action} <server> <user>");
        d.put("usage-allowed", "Usage: /chatblock allowed <add|remove|list> <server> [command]");
        d.put("usage-allowed-list", "Usage: /chatblock allowed list <server>");
        d.put("usage-allowed-addremove", "Usage: /chatblock allowed {action} <server> <command>");
        d.put("usage-setmode", "Usage: /chatblock setmode <whitelist|blacklist|disabled>");
        d.put("usage-block", "Usage: /chatblock block <server> <chat|commands> [true|false]");

        d.put("unknown-action", "Unknown action '{action}'. Use add, remove or list.");
        d.put("invalid-mode", "Invalid mode. Use whitelist, blacklist or disabled.");
        d.put("invalid-target", "Invalid target. Use chat or commands.");
        d.put("invalid-value", "Invalid value. Use true or false.");

        d.put("no-allowed-commands", "No allowed commands for server {server}.");
        d.put("allowed-header", "Allowed commands for server {server}:");
        d.put("allowed-item", "  - /{command}");
        d.put("already-allowed", "/{command} is already allowed on {server}.");
        d.put("allowed-added", "Allowed /{command} on {server}.");
        d.put("not-allowed", "/{command} is not in the allowed list of {server}.");
        d.put("allowed-removed", "Removed /{command} from the allowed list of {server}.");

        d.put("no-list-entries", "No entries on the {list} of server {server}.");
        // {list-title} is a separate placeholder from {list}, and hyphenated names work because
        // matching is literal text.
        d.put("list-header", "{list-title} for server {server}:");
        d.put("list-item", "  - {entry}");
        d.put("already-in-list", "{user} is already on the {list} of server {server}.");
        d.put("list-added", "Added {user} to the {list} of server {server}.");
        d.put("not-in-list", "{user} is not on the {list} of server {server}.");
        d.put("list-removed", "Removed {user} from the {list} of server {server}.");

        d.put("mode-set", "Mode set to {mode}.");
        d.put("block-status", "Block {target} on {server}: {value}");
        d.put("block-set", "Blocking {target} on {server} set to {value}.");
        d.put("reloaded", "Configuration reloaded.");

        d.put("status-header", "ChatBlock status:");
        d.put("status-mode", "  Mode: {mode}");
        d.put("status-server-not-configured", "  Server {server}: not configured.");
        d.put("status-server-header", "  Server {server}:");
        d.put("status-block-commands", "    block commands: {value}");
        d.put("status-block-chat", "    block chat: {value}");
        d.put("status-whitelist-count", "    whitelist: {count}");
        d.put("status-blacklist-count", "    blacklist: {count}");
        d.put("status-allowed-count", "    allowed-commands: {count}");
        d.put("status-list-item", "      - {entry}");

        d.put("status-servers-header", "  Servers:");
        d.put("status-none", "    (none)");
        // Any of these six placeholders the caller does not supply stays in the output as literal
        // braced text.
        d.put("status-server-summary",
                "    {server} (cmds: {commands}, chat: {chat}, wl: {wl}, bl: {bl}, ac: {ac})");

        d.put("help-header", "ChatBlock commands:");
        d.put("help-whitelist", "  /chatblock whitelist <add|remove|list> <server> [user]");
        d.put("help-blacklist", "  /chatblock blacklist <add|remove|list> <server> [user]");
        d.put("help-allowed", "  /chatblock allowed <add|remove|list> <server> [command]");
        d.put("help-setmode", "  /chatblock setmode <whitelist|blacklist|disabled>");
        d.put("help-block", "  /chatblock block <server> <chat|commands> [true|false]");
        d.put("help-status", "  /chatblock status");
        d.put("help-reload", "  /chatblock reload");
        return d;
    }

    /** Override (or add) a message. */
    public void set(String key, String value) {
        // Replaces an existing template or adds a key that has no default.
        values.put(key, value);
    }

    public String get(String key) {
        // An unknown key yields a yellow notice naming the key, rather than null.
        return values.getOrDefault(key, "<yellow>Unknown message key: " + key + ".");
    }

    /**
     * Render a message with named placeholders.
     *
     * @param key          the message key
     * @param replacements alternating placeholder name / value pairs
     *                     (e.g. {@code "server", "lobby"})
     */
    public String get(String key, String... replacements) {
        // Starts from the template, or from the unknown-key notice, so placeholder replacement
        // also runs on that notice.
        String message = get(key);
        // Pairs are read two at a time, and i + 1 < length stops before an unpaired trailing name,
        // which is ignored. For example, ("command", "spawn", "server", "lobby") turns
        // "allowed-added" into "Allowed /spawn on lobby."
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            // String.replace swaps every occurrence and throws NullPointerException on a null
            // value. Pairs apply in order, so a value containing another placeholder's braces gets
            // replaced by a later pair.
            message = message.replace("{" + replacements[i] + "}", replacements[i + 1]);
        }
        return message;
    }

    /** The full map of message keys to templates (defaults merged with overrides). */
    public Map<String, String> entries() {
        // Returns the backing map itself, so changes made through it affect later get calls.
        return values;
    }
}
