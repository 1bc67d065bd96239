package main.walksy.lib.core.toast;

/**
 * The screen corner toasts stack from: top-right, under the vanilla toasts.
 */
public enum ToastCorner {
    TOP_RIGHT;

    public boolean isRight() {
        return this == TOP_RIGHT;
    }
}
