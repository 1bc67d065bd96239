/*
 * Tests WLToastManager's card list. A toast with an id replaces the live card with that id, while
 * toasts without one always add cards. Timed cards expire after their time scaled by the
 * appearance setting and run their dismissal callback. A replacement brings back a card that was
 * leaving. Time advances only through update on a card with DT, and sweep then removes finished
 * cards.
 */
package main.walksy.lib.core.toast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import main.walksy.lib.core.WalksyLib;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WLToastManagerTest {

    /**
     * One frame at 60 frames per second.
     */
    private static final float DT = 1f / 60f;

    @Test
    void aToastWithTheSameIdReplacesTheLiveCard() {
        WLToastManager manager = new WLToastManager();
        manager.submit(WLToast.of("Checking").id("update"));
        manager.submit(WLToast.of("Unrelated"));
        assertEquals(2, manager.cards().size());
        manager.submit(WLToast.of("Done").id("update"));
        List<ToastCard> cards = manager.cards();
        assertEquals(2, cards.size());
        // The replaced card keeps first place, ahead of the Unrelated card submitted after it.
        assertEquals("Done", cards.get(0).spec().getTitle());
    }

    @Test
    void toastsWithoutAnIdNeverReplace() {
        WLToastManager manager = new WLToastManager();
        manager.submit(WLToast.of("A"));
        manager.submit(WLToast.of("A"));
        assertEquals(2, manager.cards().size());
    }

    @Test
    void aTimedToastExpiresAfterItsScaledTimeAndReportsTheDismissal() {
        float scale = WalksyLib.getInstance().getAppearancePage().toastTimeScale();
        assertTrue(scale > 0f);
        AtomicInteger dismissed = new AtomicInteger();
        WLToastManager manager = new WLToastManager();
        manager.submit(WLToast.of("Saved").seconds(1f).onDismissed(dismissed::incrementAndGet));
        ToastCard card = manager.cards().get(0);

        // Runs to 0.1 s short of the scaled one-second life, so the card must still be fully
        // present and not yet dismissed.
        for (float t = 0f; t < scale - 0.1f; t += DT) card.update(DT, 0f);
        manager.sweep();
        assertEquals(1f, card.occupancy());
        assertEquals(0, dismissed.get());

        // A further 120 frames, two seconds, then lets the card expire and be swept.
        for (int frame = 0; frame < 120; frame++) card.update(DT, 0f);
        manager.sweep();
        assertTrue(manager.cards().isEmpty());
        assertEquals(1, dismissed.get());
    }

    @Test
    void aReplacementRevivesALeavingCard() {
        WLToastManager manager = new WLToastManager();
        manager.submit(WLToast.of("One").id("x").seconds(WLToast.STICKY));
        ToastCard card = manager.cards().get(0);
        // The card starts leaving, and one update moves it along before the replacement arrives.
        card.requestDismiss();
        card.update(DT, 0f);
        manager.submit(WLToast.of("Two").id("x").seconds(WLToast.STICKY));
        manager.cards();
        for (int frame = 0; frame < 120; frame++) card.update(DT, 0f);
        manager.sweep();
        assertFalse(manager.cards().isEmpty());
        // The same card object is back at full occupancy after two seconds, so the replacement
        // reused and revived it.
        assertEquals(1f, card.occupancy());
    }
}
