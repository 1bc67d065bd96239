package main.walksy.lib.core.toast;

/**
 * The screen corner toasts stack from; cards drop in from above, so only the top corners.
 */
public enum ToastCorner {
    TOP_LEFT,
    TOP_RIGHT;

    public boolean isRight() {
        return this == TOP_RIGHT;
    }
}
