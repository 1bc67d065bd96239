/*
 * Single-method listener with no arguments, so a lambda can implement leave().
 */
package main.walksy.lib.api.event.impl;

@FunctionalInterface
public interface ClientLeftServerEvent {
    void leave();
}
