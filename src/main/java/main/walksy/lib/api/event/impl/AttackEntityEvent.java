/*
 * Single-method listener, so a lambda can receive the attacking player and target.
 */
package main.walksy.lib.api.event.impl;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

@FunctionalInterface
public interface AttackEntityEvent {
    void attack(class_1657 player, class_1297 target);
}
