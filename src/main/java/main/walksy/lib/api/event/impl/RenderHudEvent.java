/*
 * Single-method callback taking a WLGraphics2D and class_9779, so lambdas can implement it.
 */
package main.walksy.lib.api.event.impl;

import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_9779;

@FunctionalInterface
public interface RenderHudEvent {
    void render(WLGraphics2D graphics2D, class_9779 tickCounter);
}
