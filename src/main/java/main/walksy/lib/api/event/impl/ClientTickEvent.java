/*
 * Single-method listener, so a lambda can receive the client each tick.
 */
package main.walksy.lib.api.event.impl;

import net.minecraft.class_310;

@FunctionalInterface
public interface ClientTickEvent {
    void tick(class_310 client);
}
