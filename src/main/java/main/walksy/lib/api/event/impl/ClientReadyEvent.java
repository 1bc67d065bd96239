/*
 * Single-method listener, so a lambda can receive the client instance.
 */
package main.walksy.lib.api.event.impl;

import net.minecraft.class_310;

@FunctionalInterface
public interface ClientReadyEvent {
    void ready(class_310 client);
}
