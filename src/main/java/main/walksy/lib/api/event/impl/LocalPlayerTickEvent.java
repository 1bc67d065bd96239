/*
 * Single-method listener, so a lambda can receive the player each tick.
 */
package main.walksy.lib.api.event.impl;

import net.minecraft.class_746;

@FunctionalInterface
public interface LocalPlayerTickEvent {
    void tick(class_746 player);
}
