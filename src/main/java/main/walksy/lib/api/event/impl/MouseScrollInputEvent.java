/*
 * Single-method listener receiving x and y scroll offsets as doubles.
 */
package main.walksy.lib.api.event.impl;

@FunctionalInterface
public interface MouseScrollInputEvent {
    void scroll(double xOffset, double yOffset);
}
