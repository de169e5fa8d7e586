/*
 * Velocity constructs this plugin class with injected proxy, logger and data directory. When the
 * proxy initializes, it loads the Config from the data directory. It then registers a
 * BlockListener on the event bus and ChatBlockCommand under chatblock with alias cb, both holding
 * that same config instance. On proxy shutdown the listener is unregistered.
 */
package org.obnevik.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.obnevik.common.Config;
import org.slf4j.Logger;

/**
 * Entry point for the ChatBlock Velocity plugin.
 *
 * <p>Wires up the {@link Config}, the event {@link BlockListener}, and the
 * {@link ChatBlockCommand} admin command.
 */
@Plugin(
        id = "chatblock",
        name = "ChatBlock",
        version = "1.3.1",
        description = "A simple configurable proxy plugin to block the use of chat or commands completely. Including plugin/mod commands",
        url = "https://plugins.example/chatblock",
        authors = "ExampleAuthor"
)
public class ChatBlock {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    /**
     * Assigned only in onProxyInitialize, so this and listener are null until that event fires.
     */
    private Config config;
    private BlockListener listener;

    @Inject
    public ChatBlock(ProxyServer server,
                     Logger logger,
                     @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // Loading must come first because the listener and command constructors both take this
        // config.
        this.config = Config.load(dataDirectory, logger);

        // Register the event listener that actually does the blocking.
        this.listener = new BlockListener(this.config, new VelocityPlatform(this.server));
        server.getEventManager().register(this, listener);

        // Register the admin command (aliases: /chatblock, /cb).
        server.getCommandManager().register(
                server.getCommandManager().metaBuilder("chatblock").aliases("cb").build(),
                new ChatBlockCommand(this.config, new VelocityPlatform(this.server))
        );

        // name() of the mode enum is lowercased for the log, so WHITELIST prints as whitelist.
        logger.info("ChatBlock enabled. Blocking mode: {}", config.getMode().name().toLowerCase());
    }

    /**
     * Only the event listener is unregistered here, and the command registration is left in place.
     */
    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Clean up event listener
        server.getEventManager().unregisterListener(this, listener);

        logger.info("ChatBlock disabled.");
    }

    /**
     * Returns null if called before proxy initialization.
     */
    public Config getConfig() {
        return config;
    }
}
