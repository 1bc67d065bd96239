package main.walksy.lib.api.hud;

/**
 * Read-only view of where a {@link HudElement} currently sits on screen.
 */
public interface HudPlacement {

    String id();

    boolean visible();

    /**
     * screenX and screenY give the position; width and height give the size.
     */
    float screenX();

    float screenY();

    float width();

    float height();
}
