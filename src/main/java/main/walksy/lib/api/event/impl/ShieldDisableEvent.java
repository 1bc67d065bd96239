/*
 * Single-method listener, so a lambda can receive the player whose shield is disabled.
 */
package main.walksy.lib.api.event.impl;

import net.minecraft.class_1657;

@FunctionalInterface
public interface ShieldDisableEvent {
    void disable(class_1657 player);
}
