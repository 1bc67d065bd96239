/*
 * Single-method listener for a received packet, given its listener, a TriConsumer taking client,
 * packet and listener, and a Cancellable.
 */
package main.walksy.lib.api.event.impl;

import main.walksy.lib.api.event.Cancellable;

import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.minecraft.class_310;

import org.apache.logging.log4j.util.TriConsumer;

@FunctionalInterface
public interface ReceivePacketEvent {
    void receive(class_2596<?> packet, class_2547 listener, TriConsumer<class_310, class_2596<?>, class_2547> consumer, Cancellable cancellable);
}
