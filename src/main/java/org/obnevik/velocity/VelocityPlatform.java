/*
 * Adapts Velocity players and command sources to the common code's PlatformPlayer and
 * PlatformCommandSender. Each call builds a new anonymous adapter that holds only the wrapped
 * object and delegates every method to it when called, without copying values. sender() reuses
 * player() when its source is a player. Its name list reads the proxy passed to the constructor.
 */
package org.obnevik.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.obnevik.common.PlatformCommandSender;
import org.obnevik.common.PlatformPlayer;

/**
 * Wraps Velocity's players and command sources in the platform interfaces that the common code
 * works with.
 */
public class VelocityPlatform {

    private final ProxyServer server;

    public VelocityPlatform(ProxyServer server) {
        this.server = server;
    }

    public PlatformPlayer player(Player player) {
        return new PlatformPlayer() {
            @Override
            public String getUsername() {
                return player.getUsername();
            }

            @Override
            public UUID getUniqueId() {
                return player.getUniqueId();
            }

            @Override
            public boolean hasPermission(String permission) {
                return player.hasPermission(permission);
            }

            @Override
            public Optional<String> getCurrentServerName() {
                // Empty when the player is on no backend server; otherwise the name that server is
                // registered under.
                return player.getCurrentServer().map(connection -> connection.getServerInfo().getName());
            }

            @Override
            public void sendMessage(String message) {
                // The text is parsed as MiniMessage, so tags such as <red> style the text instead
                // of being shown.
                player.sendRichMessage(message);
            }
        };
    }

    public PlatformCommandSender sender(CommandSource source) {
        return new PlatformCommandSender() {
            @Override
            public boolean hasPermission(String permission) {
                return source.hasPermission(permission);
            }

            @Override
            public void sendMessage(String message) {
                source.sendRichMessage(message);
            }

            @Override
            public Optional<PlatformPlayer> asPlayer() {
                // Only a Player source gives a value, so the console yields empty.
                return source instanceof Player player ? Optional.of(player(player)) : Optional.empty();
            }

            @Override
            public List<String> getAllPlayerNames() {
                return server.getAllPlayers().stream().map(Player::getUsername).toList();
            }
        };
    }
}
