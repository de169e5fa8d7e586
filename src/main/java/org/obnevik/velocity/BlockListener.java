package org.obnevik.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;

import org.obnevik.common.BlockingService;
import org.obnevik.common.Config;

/**
 * Listener for the Velocity event bus.<br>
 * This listens to events from the game.
 *
 *  <p>
 * The two relevant events are:
 * <ul>
 *    <li>{@link CommandExecuteEvent} - fired every time a player issues a command,
 *    regardless of which plugin registered it. Blocked commands are denied and the
 *    player gets the configured denial message.</li>
 *    <li>{@link PlayerChatEvent} - fired every time a player sends a chat message.</li>
 * </ul>
 * </p>
 */
public class BlockListener {

    private final Config config;
    private final BlockingService service;
    private final VelocityPlatform platform;

    public BlockListener(Config config, VelocityPlatform platform) {
        this.config = config;
        this.service = new BlockingService(config);
        this.platform = platform;
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        CommandSource source = event.getCommandSource();

        // Only players are subject to blocking; the console always keeps full access.
        if (!(source instanceof Player player)) {
            return;
        }

        // When the command is not blocked, the event result is left untouched.
        if (!service.isCommandBlocked(platform.player(player), event.getCommand())) {
            return;
        }

        // The result is denied before the message is sent. The message is read from config on
        // every event, so the current text is always used.
        event.setResult(CommandExecuteEvent.CommandResult.denied());
        // sendRichMessage parses MiniMessage, so tags like <red> in the configured text are
        // rendered.
        player.sendRichMessage(config.getCommandDeniedMessage());
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        Player player = event.getPlayer();

        // There is no console check here, because a chat event always comes from a player.
        if (!service.isChatBlocked(platform.player(player))) {
            return;
        }

        event.setResult(PlayerChatEvent.ChatResult.denied());
        player.sendRichMessage(config.getChatDeniedMessage());
    }
}
