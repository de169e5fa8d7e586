// Stand-in for Velocity: only the members that ChatBlock calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;

import java.util.Collection;

public interface ProxyServer {

    EventManager getEventManager();

    CommandManager getCommandManager();

    /** The players connected to the proxy now. */
    Collection<Player> getAllPlayers();
}
