/*
 * Checks that a START_RECEIVE_PACKET_MAIN listener cancelling the Cancellable stops the listeners
 * registered after it, and that the cancel can be read after the event returns.
 */
package main.walksy.lib.api.event;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CancellableTest {

    @Test
    void aCancelledPacketStopsTheListenersAfterIt() {
        List<String> heard = new ArrayList<>();
        // Listeners stay registered for the whole run: act only on this test's call.
        WalksyLibEvents.START_RECEIVE_PACKET_MAIN.register((packet, listener, cancellable) -> {
            // Only calls carrying a Marked react, so calls from other tests pass through
            // untouched.
            if (cancellable instanceof Marked) {
                heard.add("first");
                cancellable.cancel();
            }
        });
        WalksyLibEvents.START_RECEIVE_PACKET_MAIN.register((packet, listener, cancellable) -> {
            if (cancellable instanceof Marked) heard.add("second");
        });

        Cancellable cancellable = new Marked();
        assertFalse(cancellable.isCancelled());
        // The packet and listener are null; these listeners never read them.
        WalksyLibEvents.START_RECEIVE_PACKET_MAIN.invoker().receive(null, null, cancellable);

        // PacketHandleMixin then cancels the vanilla handler.
        assertTrue(cancellable.isCancelled());
        // The second listener never ran.
        assertEquals(List.of("first"), heard);
    }

    /**
     * Empty subclass, used only as a marker for this test's calls.
     */
    private static final class Marked extends Cancellable {
    }
}
