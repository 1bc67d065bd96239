/*
 * Single-method listener, so a lambda can receive the join packet.
 */
package main.walksy.lib.api.event.impl;

import net.minecraft.class_2678;

@FunctionalInterface
public interface ClientJoinServerEvent {
    void join(class_2678 packet);
}
