package main.walksy.lib.api.event;

/**
 * Handed to a listener of a cancellable hook; once cancelled, the hook skips what it guards
 * (the packet is not handled) and later listeners are not called.
 */
public class Cancellable {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        this.cancelled = true;
    }
}
