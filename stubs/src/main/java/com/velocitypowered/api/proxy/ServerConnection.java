// Stand-in for Velocity: only the members that ChatBlock calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

/** A player's connection to a backend server. */
public interface ServerConnection {

    ServerInfo getServerInfo();
}
