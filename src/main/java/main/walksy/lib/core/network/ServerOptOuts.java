package main.walksy.lib.core.network;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.mods.Mod;

/**
 * The installed mods that let servers switch them off, sorted by name.
 */
public final class ServerOptOuts {

    private final List<Row> rows = new ArrayList<>();

    /** Adds {@code mod} if it declared a {@link ServerOptOut}. */
    public void register(Mod mod) {
        ServerOptOut optOut = mod.getServerOptOut();
        if (optOut == null || mod.getContainer() == null) return;
        rows.add(new Row(mod.getContainer().getMetadata().getId(), mod.getDisplayName(), optOut));
        rows.sort((a, b) -> a.displayName().compareToIgnoreCase(b.displayName()));
    }

    public List<Row> all() {
        return List.copyOf(rows);
    }

    Row find(String modId) {
        for (Row row : rows) {
            if (row.modId().equals(modId)) return row;
        }
        return null;
    }

    public record Row(String modId, String displayName, ServerOptOut optOut) {
    }
}
