/*
 * Drives ChatBlock end to end through StandInProxy. start() builds a proxy that loads the plugin
 * with its data directory under the per-test temporary folder, and run() feeds typed lines to that
 * proxy, so start() must come before run(). Both go through printed(), which captures System.out,
 * so each assertion compares the exact transcript of replies, denials and pass-ons, or reads
 * config.yml back from disk. JUnit gives every test a new folder, so each test begins with no
 * config file unless it writes one.
 */
package org.obnevik.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.proxy.StandInProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives ChatBlock as the stand-in proxy loads it, with typed lines, and reads what it prints. */
class ChatBlockTest {

    @TempDir
    Path dir;

    private StandInProxy proxy;

    /**
     * Replaces the proxy field with a freshly started one and returns what starting printed, such
     * as the enable line; an earlier proxy is not shut down here.
     */
    private String start() {
        return printed(() -> proxy = new StandInProxy(dir, ChatBlock.class));
    }

    private String run(String... lines) {
        // Lines are handled in order on the current proxy. The false that handle returns after
        // shutdown is ignored, so later lines still reach the proxy.
        return printed(() -> Arrays.stream(lines).forEach(proxy::handle));
    }

    private Path configFile() {
        return dir.resolve("plugins/chatblock/config.yml");
    }

    private static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // Restored in finally so that a failing action leaves System.out pointing at the real
            // stream.
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void firstStartWritesTheDefaultsAndALaterStartReadsTheEditedFile() throws IOException {
        // With no file present, the first start reports disabled mode and writes the defaults. The
        // replace calls below depend on their exact text: mode: disabled, the red chat message and
        // servers: {}.
        assertTrue(start().contains("ChatBlock enabled. Blocking mode: disabled"));
        String written = Files.readString(configFile());
        Files.writeString(configFile(), written.replace("mode: disabled", "mode: whitelist")
                .replace("<red>Only allowed players can chat.", "<red>Quiet, please.")
                .replace("servers: {}", "servers:\n  lobby:\n    block-commands: false\n"));
        // The edit is written before this shutdown, so the second start reading whitelist also
        // shows that shutting down leaves the edited file in place.
        run("shutdown");

        assertTrue(start().contains("ChatBlock enabled. Blocking mode: whitelist"));
        // skip(1) drops the join line with the UUID. Chat is denied with the edited message
        // because lobby's block-chat stayed at its default of true. /warp passes because
        // block-commands was set to false.
        assertEquals("""
                [Steve] Quiet, please.
                Steve's chat message was denied.
                Steve's command /warp was passed on to lobby.
                """, run("join Steve lobby", "chat Steve hi", "cmd Steve warp").lines().skip(1)
                .map(line -> line + "\n").reduce("", String::concat));
    }

    @Test
    void commandsAreBlockedByModeListsSwitchAllowedCommandsAndBypass() {
        start();
        // Alex is whitelisted by UUID, the offline UUID of the name.
        run("cb setmode whitelist", "cb whitelist add lobby 36532b5e-c442-3dbb-a24c-c7e55d0f979a",
                "cb allowed add lobby spawn", "join Steve lobby", "join Alex lobby",
                "join Boss lobby chatblock.bypass", "join Admin lobby chatblock.admin", "join Hubby hub");
        // In whitelist mode only the allowed /spawn gets through for Steve. Hubby, on hub, which
        // has no configuration, is not blocked. Admin is not whitelisted, yet chatblock and its cb
        // alias both run for him. In blacklist mode the whitelist no longer lets Alex through or
        // stops Steve, and disabled mode passes Steve although he stays blacklisted. A denied
        // command prints only the plugin's reply, with no pass-on line.
        assertEquals("""
                [Steve] Only allowed players can use commands.
                Steve's command /spawn was passed on to lobby.
                Alex's command /warp hub was passed on to lobby.
                Boss's command /warp hub was passed on to lobby.
                Hubby's command /warp hub was passed on to hub.
                [Admin] Allowed /menu on lobby.
                [Admin] Mode set to blacklist.
                Steve's command /warp hub was passed on to lobby.
                [console] Added Steve to the blacklist of server lobby.
                [Steve] Only allowed players can use commands.
                Alex's command /warp hub was passed on to lobby.
                [console] Mode set to disabled.
                Steve's command /warp hub was passed on to lobby.
                """, run("cmd Steve warp hub", "cmd Steve spawn", "cmd Alex warp hub", "cmd Boss warp hub",
                "cmd Hubby warp hub", "cmd Admin chatblock allowed add lobby menu", "cmd Admin cb setmode blacklist",
                "cmd Steve warp hub", "cb blacklist add lobby Steve", "cmd Steve warp hub", "cmd Alex warp hub",
                "cb setmode disabled", "cmd Steve warp hub"));

        // Steve is still blacklisted from above; turning lobby's command switch off lets his
        // command through in blacklist mode.
        run("cb setmode blacklist", "cb block lobby commands false");
        assertEquals("Steve's command /warp hub was passed on to lobby.\n", run("cmd Steve warp hub"));
    }

    @Test
    void chatIsBlockedByModeListsSwitchAndBypass() {
        start();
        // Alex is whitelisted by name here. A denied message prints two lines: the plugin's reply
        // to Steve and the proxy's denial note.
        run("cb setmode whitelist", "cb whitelist add lobby Alex", "join Steve lobby", "join Alex lobby",
                "join Boss lobby chatblock.bypass", "join Hubby hub");
        assertEquals("""
                [Steve] Only allowed players can chat.
                Steve's chat message was denied.
                <Alex> hi (delivered on lobby)
                <Boss> hi (delivered on lobby)
                <Hubby> hi (delivered on hub)
                [console] Blocking chat on lobby set to false.
                <Steve> hi (delivered on lobby)
                """, run("chat Steve hi", "chat Alex hi", "chat Boss hi", "chat Hubby hi",
                "cb block lobby chat false", "chat Steve hi"));
    }

    @Test
    void whitelistAndBlacklistEntriesAreManagedAndSaved() throws IOException {
        start();
        // Repeated adds and removes are answered without changing the list. Each change is saved
        // at once, since the file is read right after the commands without a reload or shutdown.
        assertEquals("""
                [console] Added Steve to the blacklist of server lobby.
                [console] Steve is already on the blacklist of server lobby.
                [console] Blacklist for server lobby:
                [console]   - Steve
                [console] Removed Steve from the blacklist of server lobby.
                [console] Steve is not on the blacklist of server lobby.
                [console] No entries on the blacklist of server lobby.
                [console] Added Alex to the whitelist of server lobby.
                """, run("cb blacklist add lobby Steve", "cb blacklist add lobby Steve", "cb blacklist list lobby",
                "cb blacklist remove lobby Steve", "cb blacklist remove lobby Steve", "cb blacklist list lobby",
                "cb whitelist add lobby Alex"));
        // The whitelist is saved as a block list of double-quoted names, and the emptied blacklist
        // as [] on its own line.
        assertTrue(Files.readString(configFile())
                .contains("    whitelist:\n      - \"Alex\"\n    blacklist:\n      []\n"));
    }

    @Test
    void allowedCommandsAreManagedWithoutTheirSlashAndSaved() throws IOException {
        start();
        // A leading slash is dropped on add and remove, so /spawn and spawn are the same entry.
        // Lists show the slash again, while the file stores menu without it.
        assertEquals("""
                [console] Allowed /spawn on lobby.
                [console] /spawn is already allowed on lobby.
                [console] Allowed commands for server lobby:
                [console]   - /spawn
                [console] Removed /spawn from the allowed list of lobby.
                [console] /spawn is not in the allowed list of lobby.
                [console] No allowed commands for server lobby.
                [console] Allowed /menu on lobby.
                """, run("cb allowed add lobby /spawn", "cb allowed add lobby spawn", "cb allowed list lobby",
                "cb allowed remove lobby /spawn", "cb allowed remove lobby spawn", "cb allowed list lobby",
                "cb allowed add lobby /menu"));
        assertTrue(Files.readString(configFile()).contains("    allowed-commands:\n      - \"menu\"\n"));
    }

    @Test
    void setModeIsSaved() throws IOException {
        start();
        // The mode name is matched without regard to case and saved in lowercase.
        assertEquals("[console] Mode set to blacklist.\n", run("cb setmode BlackList"));
        assertTrue(Files.readString(configFile()).contains("\nmode: blacklist\n"));
    }

    @Test
    void blockShowsAndSetsTheServerSwitchesAndSaves() throws IOException {
        start();
        // Without a value, block reports the switch, which starts true on a server first touched
        // here. Target and value are matched without regard to case, and both switches are saved,
        // block-commands first.
        assertEquals("""
                [console] Block commands on lobby: true
                [console] Blocking commands on lobby set to false.
                [console] Block commands on lobby: false
                [console] Block chat on lobby: true
                """, run("cb block lobby commands", "cb block lobby Commands FALSE", "cb block lobby commands",
                "cb block lobby chat"));
        assertTrue(Files.readString(configFile()).contains("    block-commands: false\n    block-chat: true\n"));
    }

    @Test
    void statusSummarisesAllServersOrDetailsOne() {
        start();
        run("cb whitelist add lobby Alex", "cb allowed add lobby spawn", "cb block hub chat false");
        // Adding to lobby and setting hub's chat switch each create a server entry with its other
        // switch true. hub is listed before lobby, although lobby was configured first. A named
        // server also shows its entries, and an unknown one is reported as not configured.
        assertEquals("""
                [console] ChatBlock status:
                [console]   Mode: disabled
                [console]   Servers:
                [console]     hub (cmds: true, chat: false, wl: 0, bl: 0, ac: 0)
                [console]     lobby (cmds: true, chat: true, wl: 1, bl: 0, ac: 1)
                [console] ChatBlock status:
                [console]   Mode: disabled
                [console]   Server lobby:
                [console]     block commands: true
                [console]     block chat: true
                [console]     whitelist: 1
                [console]       - Alex
                [console]     blacklist: 0
                [console]     allowed-commands: 1
                [console]       - /spawn
                [console] ChatBlock status:
                [console]   Mode: disabled
                [console]   Server pvp: not configured.
                """, run("cb status", "cb status lobby", "cb status pvp"));
    }

    @Test
    void reloadAppliesAnEditOfTheFile() throws IOException {
        start();
        run("join Steve lobby");
        // Steve joined before the edit, and reload applies the new mode and blacklist to him at
        // once.
        Files.writeString(configFile(), Files.readString(configFile()).replace("mode: disabled", "mode: blacklist")
                .replace("servers: {}", "servers:\n  lobby:\n    blacklist:\n      - \"Steve\"\n"));
        assertEquals("""
                [console] Configuration reloaded.
                [Steve] Only allowed players can chat.
                Steve's chat message was denied.
                """, run("cb reload", "chat Steve hi"));
    }

    @Test
    void helpUsageAndInvalidInputReplies() {
        start();
        String help = """
                [console] ChatBlock commands:
                [console]   /chatblock whitelist <add|remove|list> <server> [user]
                [console]   /chatblock blacklist <add|remove|list> <server> [user]
                [console]   /chatblock allowed <add|remove|list> <server> [command]
                [console]   /chatblock setmode <whitelist|blacklist|disabled>
                [console]   /chatblock block <server> <chat|commands> [true|false]
                [console]   /chatblock status
                [console]   /chatblock reload
                """;
        assertEquals(help + help, run("cb", "chatblock nope"));
        // A missing argument prints the usage for the subcommand, or for its action once the
        // action is known. An unknown action, mode, target or value gets its own reply. In block
        // lobby voice true the target is rejected, since the value is valid.
        assertEquals("""
                [console] Usage: /chatblock whitelist <add|remove|list> <server> [user]
                [console] Usage: /chatblock blacklist list <server>
                [console] Usage: /chatblock whitelist remove <server> <user>
                [console] Unknown action 'drop'. Use add, remove or list.
                [console] Usage: /chatblock allowed <add|remove|list> <server> [command]
                [console] Usage: /chatblock allowed list <server>
                [console] Usage: /chatblock allowed add <server> <command>
                [console] Unknown action 'drop'. Use add, remove or list.
                [console] Usage: /chatblock setmode <whitelist|blacklist|disabled>
                [console] Invalid mode. Use whitelist, blacklist or disabled.
                [console] Usage: /chatblock block <server> <chat|commands> [true|false]
                [console] Invalid target. Use chat or commands.
                [console] Invalid value. Use true or false.
                [console] Invalid target. Use chat or commands.
                """, run("cb whitelist", "cb blacklist list", "cb whitelist remove lobby", "cb whitelist drop lobby",
                "cb allowed", "cb allowed list", "cb allowed add lobby", "cb allowed drop lobby x",
                "cb setmode", "cb setmode off", "cb block lobby", "cb block lobby voice",
                "cb block lobby chat maybe", "cb block lobby voice true"));
    }

    @Test
    void tabCompletesEachPositionOfChatblockAndCb() {
        start();
        run("cb whitelist add lobby Alex", "cb allowed add lobby spawn", "join Steve lobby",
                "join Admin hub chatblock.admin");
        // A trailing space gives an empty last word, which offers every choice for that position.
        // A partial word narrows the choices without regard to case: S gives setmode and status.
        // Player names come from who is online, in join order, while remove offers the list's
        // current entries. hub, which has no configuration and only Admin is on, is offered to
        // Admin after block but not to the console after blacklist list.
        assertEquals("""
                Suggestions: whitelist, blacklist, allowed, setmode, block, status, reload
                Suggestions: setmode, status
                Suggestions: add, remove, list
                Suggestions: whitelist, blacklist, disabled
                Suggestions: lobby, hub
                Suggestions: chat, commands
                Suggestions: true, false
                Suggestions: Steve, Admin
                Suggestions: Alex
                Suggestions: spawn
                Suggestions: lobby
                No suggestions.
                """, run("tab console cb ", "tab console chatblock S", "tab console cb allowed ",
                "tab console cb setmode ", "tab Admin cb block ", "tab console cb block lobby ",
                "tab console cb block lobby chat ", "tab console cb whitelist add lobby ",
                "tab console cb whitelist remove lobby ", "tab console cb allowed remove lobby ",
                "tab console cb blacklist list ", "tab console cb allowed add lobby "));
    }

    @Test
    void onlyChatblockAdminsMayRunTheCommand() {
        start();
        run("join Steve lobby", "join Admin lobby chatblock.admin");
        // Without chatblock.admin, Steve's cb is passed on to the backend like an unknown command,
        // and tab offers nothing.
        assertEquals("""
                Steve's command /cb setmode whitelist was passed on to lobby.
                No suggestions.
                [Admin] Mode set to whitelist.
                """, run("cmd Steve cb setmode whitelist", "tab Steve cb ", "cmd Admin cb setmode whitelist"));
    }

    @Test
    void shutdownUnregistersTheListener() {
        start();
        run("cb setmode whitelist", "cb whitelist add lobby Alex", "join Steve lobby");
        // After shutdown the same proxy keeps taking lines. With the listener gone, Steve's chat
        // and command pass even though whitelist mode would block them.
        assertTrue(run("shutdown").contains("ChatBlock disabled."));
        assertEquals("""
                <Steve> hi (delivered on lobby)
                Steve's command /warp was passed on to lobby.
                """, run("chat Steve hi", "cmd Steve warp"));
    }

    @Test
    void quotedMessageSurvivesSaveAndReload() throws IOException {
        start();
        // The message becomes a YAML double-quoted string with escaped quotes and a backslash. It
        // must survive the saves made by whitelist add and setmode between reloads.
        Files.writeString(configFile(), Files.readString(configFile()).replace(
                "\"<red>Only allowed players can chat.\"", "\"<red>Say \\\"please\\\" \\\\o/\""));
        run("cb reload", "cb whitelist add lobby Alex", "cb reload", "cb setmode whitelist", "cb reload",
                "join Steve lobby");
        assertEquals("[Steve] Say \"please\" \\o/\n", run("chat Steve hi").lines().findFirst().orElseThrow() + "\n");
    }

    @Test
    void handWrittenConfigIsParsed() throws IOException {
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), String.join("\r\n",
                "# written by hand",
                "mode: BlackList",
                "bypass-permission: 'staff.bypass'",
                "servers:",
                "  lobby:",
                "    block-commands: \"TRUE\"",
                "    block-chat: yes",
                "    whitelist: [Steve, 'Alex']",
                "    blacklist:",
                "      - \"Steve\"",
                "    allowed-commands: []",
                "  hub:",
                ""));
        assertTrue(start().contains("Blocking mode: blacklist"));
        // skip(3) drops the heading, the mode and the Servers line. hub, listed without keys, gets
        // both switches true. A quoted TRUE reads as true, while yes turns lobby's chat switch
        // off.
        assertEquals("""
                [console]     hub (cmds: true, chat: true, wl: 0, bl: 0, ac: 0)
                [console]     lobby (cmds: true, chat: false, wl: 2, bl: 1, ac: 0)
                """, run("cb status").lines().skip(3).map(line -> line + "\n").reduce("", String::concat));
        run("join Steve lobby", "join Boss lobby staff.bypass");
        // The blacklist entry denies Steve's command even though he is also whitelisted. Boss
        // passes through the configured staff.bypass permission, and Steve's chat goes through
        // because lobby's chat switch is off.
        assertEquals("""
                [Steve] Only allowed players can use commands.
                Boss's command /warp was passed on to lobby.
                <Steve> hi (delivered on lobby)
                """, run("cmd Steve warp", "cmd Boss warp", "chat Steve hi"));
    }

    @Test
    void allowedCommandsMatchOnWordBoundariesBothWays() throws IOException {
        start();
        Files.writeString(configFile(), Files.readString(configFile()).replace("mode: disabled", "mode: whitelist")
                .replace("servers: {}", "servers:\n  lobby:\n    allowed-commands: [msg, 'warp hub']\n"));
        run("cb reload", "join Steve lobby");
        // msg matches MSG bob hi as a whole first word, without regard to case. warp alone passes
        // as the start of the entry warp hub, and warp hub now as that entry followed by more
        // words. msgx and warp spawn do not match at a word boundary, and neither does cbx, which
        // is not the cb alias.
        assertEquals("""
                Steve's command /MSG bob hi was passed on to lobby.
                Steve's command /warp was passed on to lobby.
                Steve's command /warp hub now was passed on to lobby.
                [Steve] Only allowed players can use commands.
                [Steve] Only allowed players can use commands.
                [Steve] Only allowed players can use commands.
                """, run("cmd Steve MSG bob hi", "cmd Steve warp", "cmd Steve warp hub now", "cmd Steve msgx",
                "cmd Steve warp spawn", "cmd Steve cbx"));
    }
}
