/*
 * Callback that receives a key code, action, scancode and modifiers.
 */
package main.walksy.lib.api.event.impl;

@FunctionalInterface
public interface KeyInputEvent {
    void key(int key, int action, int scancode, int modifiers);
}
