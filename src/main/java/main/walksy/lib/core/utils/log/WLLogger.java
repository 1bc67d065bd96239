package main.walksy.lib.core.utils.log;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The library's log, plus the session's option changes that the Logs page lists. */
public final class WLLogger {
    private final Logger logger = LogManager.getLogger("WalksyLib");
    private final List<InternalLog> changes = new ArrayList<>();
    private int revision;

    public void err(String message) {
        logger.error(message);
    }

    /** Records an option change, in place of the last one when folded; the Logs page rebuilds when {@link #revision()} moves. */
    public synchronized void change(InternalLog change, boolean fold) {
        if (fold) {
            changes.remove(changes.size() - 1);
        }
        changes.add(change);
        revision++;
    }

    /** The changes so far, oldest first. */
    public synchronized List<InternalLog> changes() {
        return List.copyOf(changes);
    }

    public synchronized int revision() {
        return revision;
    }
}
