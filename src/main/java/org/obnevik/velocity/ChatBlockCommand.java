package org.obnevik.velocity;

import com.velocitypowered.api.command.SimpleCommand;

import java.util.List;

import org.obnevik.common.CommandHandler;
import org.obnevik.common.Config;

/**
 * Admin command for ChatBlock, handling both list management (whitelist /
 * blacklist / allowed commands per backend server) and settings (the global
 * mode and the per-server chat/commands toggles).
 *
 * <p>Usage (via the <em>chatblock</em> command):
 * <pre>
 *   /chatblock setmode &lt;whitelist|blacklist|disabled&gt;
 *   /chatblock whitelist &lt;add|remove|list&gt; &lt;server&gt; [user]
 *   /chatblock blacklist &lt;add|remove|list&gt; &lt;server&gt; [user]
 *   /chatblock allowed   &lt;add|remove|list&gt; &lt;server&gt; [command]
 *   /chatblock block &lt;server&gt; &lt;chat|commands&gt; [true|false]
 *   /chatblock status
 *   /chatblock reload
 * </pre>
 *
 * @see Config
 */
public class ChatBlockCommand implements SimpleCommand {

    /**
     * Parsing, replies and suggestions all live in CommandHandler; this class only adapts Velocity
     * invocations to it.
     */
    private final CommandHandler handler;
    private final VelocityPlatform platform;

    public ChatBlockCommand(Config config, VelocityPlatform platform) {
        this.handler = new CommandHandler(config);
        this.platform = platform;
    }

    @Override
    public void execute(Invocation invocation) {
        // The source is wrapped on every call. Velocity passes the arguments without the command
        // name or alias.
        handler.execute(platform.sender(invocation.source()), invocation.arguments());
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        return handler.suggest(platform.sender(invocation.source()), invocation.arguments());
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        // Velocity checks this before execute and suggest. A source without chatblock.admin can
        // neither run the command nor get completions.
        return invocation.source().hasPermission(CommandHandler.PERMISSION);
    }
}
