// Stand-in for Velocity: only the members that ChatBlock calls.
package com.velocitypowered.api.event;

/** Holds the listeners whose {@link Subscribe} methods receive fired events. */
public interface EventManager {

    void register(Object plugin, Object listener);

    void unregisterListener(Object plugin, Object listener);
}
