package main.walksy.lib.core.toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The live toast cards. {@link #submit} may be called from any thread; the cards themselves are only touched
 * on the render thread by {@link ToastRenderer}.
 */
public final class WLToastManager {

    private final Queue<WLToast> pending = new ConcurrentLinkedQueue<>();
    private final List<ToastCard> cards = new ArrayList<>();

    /** Queues a toast; a live card with the same non-null id takes the new content instead. */
    public void submit(WLToast toast) {
        this.pending.add(toast.copy());
    }

    /** The live cards, oldest first, after taking in what was submitted since the last frame. */
    List<ToastCard> cards() {
        for (WLToast next; (next = this.pending.poll()) != null; ) {
            ToastCard same = null;
            for (ToastCard card : this.cards) {
                if (next.getId() != null && next.getId().equals(card.id())) same = card;
            }
            if (same != null) {
                same.replaceWith(next);
            } else {
                this.cards.add(new ToastCard(next));
            }
        }
        return this.cards;
    }

    /** Removes the cards whose leave finished and runs their dismissal callbacks. */
    void sweep() {
        List<ToastCard> gone = new ArrayList<>();
        this.cards.removeIf(card -> card.isGone() && gone.add(card));
        for (ToastCard card : gone) {
            Runnable onDismissed = card.spec().getOnDismissed();
            if (onDismissed != null) onDismissed.run();
        }
    }
}
