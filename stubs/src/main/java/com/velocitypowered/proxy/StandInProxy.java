// Stand-in for Velocity: a proxy with no network. It loads one plug-in through Guice, fires its
// events and runs its commands for players and a console that are driven by typed lines.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.LoggerFactory;

/**
 * Typed lines, one per line: {@code join <player> <server> [permission ...]},
 * {@code chat <player> <message>}, {@code cmd <player> <command line>},
 * {@code tab <player|console> <partial command line>}, {@code shutdown}; any other line is a
 * console command.
 */
public final class StandInProxy implements ProxyServer, EventManager, CommandManager {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    /** The console holds every permission and is no player, so nothing blocks it. */
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendRichMessage(String message) {
            print("console", message);
        }
    };

    /** Creates the plug-in with its data directory in {@code workDir/plugins/<id>} and starts it. */
    public StandInProxy(Path workDir, Class<?> pluginClass) {
        Plugin info = pluginClass.getAnnotation(Plugin.class);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(org.slf4j.Logger.class).toInstance(LoggerFactory.getLogger(info.name()));
            binder.bind(Path.class).annotatedWith(DataDirectory.class)
                    .toInstance(workDir.resolve("plugins").resolve(info.id()));
        }).getInstance(pluginClass);
        // As on Velocity, the plug-in's main instance listens to events without registering.
        register(plugin, plugin);
        fire(new ProxyInitializeEvent());
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(""), Class.forName(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!proxy.handle(line)) {
                return;
            }
        }
        proxy.handle("shutdown");
    }

    /** Acts on one typed line; returns false after {@code shutdown}. */
    public boolean handle(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join", "chat", "cmd", "tab" -> {
                if (words.length < 3) {
                    System.out.println("Usage: join <player> <server> [permission ...] | chat <player> <message>"
                            + " | cmd <player> <command line> | tab <player|console> <partial command line>");
                } else if (words[0].equals("join")) {
                    join(words[1], words[2].split(" +"));
                } else {
                    CommandSource source = words[0].equals("tab") && words[1].equals("console")
                            ? console : players.get(words[1]);
                    if (source == null) {
                        System.out.println("Player " + words[1] + " is not online.");
                    } else if (words[0].equals("chat")) {
                        chat((OnlinePlayer) source, words[2]);
                    } else if (words[0].equals("cmd")) {
                        command(source, words[2]);
                    } else {
                        List<String> suggestions = suggest(source, words[2]);
                        System.out.println(suggestions.isEmpty()
                                ? "No suggestions." : "Suggestions: " + String.join(", ", suggestions));
                    }
                }
            }
            case "shutdown" -> {
                fire(new ProxyShutdownEvent());
                return false;
            }
            case "" -> {
            }
            default -> command(console, line);
        }
        return true;
    }

    private void join(String name, String[] serverAndPermissions) {
        OnlinePlayer player = new OnlinePlayer(name, serverAndPermissions[0],
                Set.of(Arrays.copyOfRange(serverAndPermissions, 1, serverAndPermissions.length)));
        players.put(name, player);
        System.out.println(name + " joined " + serverAndPermissions[0] + " with UUID " + player.getUniqueId());
    }

    private void chat(OnlinePlayer player, String message) {
        System.out.println(fire(new PlayerChatEvent(player, message)).getResult().isAllowed()
                ? "<" + player.name() + "> " + message + " (delivered on " + player.server() + ")"
                : player.name() + "'s chat message was denied.");
    }

    /** Fires CommandExecuteEvent; when allowed, runs a registered command or passes it on. */
    private void command(CommandSource source, String line) {
        if (!fire(new CommandExecuteEvent(source, line)).getResult().isAllowed()) {
            return;
        }
        SimpleCommand.Invocation invocation = invocation(source, line);
        SimpleCommand command = permitted(invocation, line);
        if (command != null) {
            command.execute(invocation);
        } else if (source instanceof OnlinePlayer player) {
            // A command the proxy doesn't run for this player is the backend server's.
            System.out.println(player.name() + "'s command /" + line + " was passed on to " + player.server() + ".");
        } else {
            System.out.println("Unknown command: " + line);
        }
    }

    private List<String> suggest(CommandSource source, String partial) {
        SimpleCommand.Invocation invocation = invocation(source, partial);
        SimpleCommand command = permitted(invocation, partial);
        return command == null ? List.of() : command.suggest(invocation);
    }

    /** The registered command that the line names, if its source may use it; else null. */
    private SimpleCommand permitted(SimpleCommand.Invocation invocation, String line) {
        SimpleCommand command = commands.get(line.split(" ", 2)[0].toLowerCase());
        return command != null && command.hasPermission(invocation) ? command : null;
    }

    /** The words after the command's name; a trailing space gives a last, empty word. */
    private static SimpleCommand.Invocation invocation(CommandSource source, String line) {
        String[] nameAndRest = line.split(" ", 2);
        String[] arguments = nameAndRest.length < 2 ? new String[0] : nameAndRest[1].split(" ", -1);
        return new Invocation(source, arguments);
    }

    /** Calls each registered listener's {@link Subscribe} methods that take this event. */
    private <E> E fire(E event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("Listener " + method + " failed", e);
                    }
                }
            }
        }
        return event;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public void register(Object plugin, Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(Object plugin, Object listener) {
        listeners.remove(listener);
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        Set<String> aliases = new LinkedHashSet<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> aliases;
            }
        };
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    /** Prints what a source is sent: the MiniMessage text's plain text, behind the source's name. */
    private static void print(String name, String message) {
        System.out.println("[" + name + "] "
                + PlainTextComponentSerializer.plainText().serialize(MiniMessage.miniMessage().deserialize(message)));
    }

    /** A player on a backend server, holding the permissions given when joining. */
    private record OnlinePlayer(String name, String server, Set<String> permissions) implements Player {

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            // Offline-mode UUID, made from the name.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.of(() -> new ServerInfo(server));
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendRichMessage(String message) {
            print(name, message);
        }
    }
}
