package main.walksy.lib.core.mods.remote;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.Mod;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * The mods whose updates WalksyLib checks on Modrinth: itself, and each mod whose config names an
 * update URL (a Modrinth project page; its last path segment is the project's slug or id).
 */
public final class ModUpdates {

    private static final String LIBRARY_ID = "walksylib";

    /**
     * Keyed by mod id; computeIfAbsent keeps the first registration for an id.
     */
    private final Map<String, ModUpdate> updates = new ConcurrentHashMap<>();
    private final List<Consumer<ModUpdate>> installListeners = new CopyOnWriteArrayList<>();

    /** WalksyLib's own update. */
    public ModUpdate library() {
        // Tracked under "walksylib" with "walksylib" as the project, once this is first called.
        return updates.computeIfAbsent(LIBRARY_ID, id -> create(id, LIBRARY_ID));
    }

    /** Tracks {@code modId}; a mod without an update URL is not tracked, since its Modrinth project is unknown. */
    public void register(String modId, @Nullable String updateUrl) {
        if (updateUrl == null || updateUrl.isBlank()) {
            return;
        }
        // Query and fragment go first. ".../mod/example?tab=1" and ".../mod/example/" both give
        // "example", because split drops trailing empty strings. A URL made only of slashes falls
        // back to the mod id.
        String[] segments = updateUrl.replaceAll("[?#].*$", "").split("/");
        String project = segments.length == 0 ? modId : segments[segments.length - 1];
        updates.computeIfAbsent(modId, id -> create(id, project));
    }

    public @Nullable ModUpdate of(Mod mod) {
        // Suggestions and rows without a container have no update.
        return mod.getContainer() == null ? null : updates.get(mod.getContainer().getMetadata().getId());
    }

    public Set<String> trackedIds() {
        return Set.copyOf(updates.keySet());
    }

    /** Called on the client thread once an install ends, done or failed. */
    public void onInstallFinished(Consumer<ModUpdate> listener) {
        installListeners.add(listener);
    }

    /** Checks every tracked mod in the background; {@code onOutdated} hears of each one with a newer version. */
    public void checkAll(Consumer<ModUpdate> onOutdated) {
        // A snapshot: mods registered after this call are not checked in this run.
        List<ModUpdate> tracked = List.copyOf(updates.values());
        Thread thread = new Thread(() -> {
            for (ModUpdate update : tracked) {
                try {
                    update.check();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt ends the whole run, leaving the remaining mods unchecked.
                    return;
                } catch (Exception e) {
                    WalksyLib.getLogger().err("Failed to check " + update.modId() + " for updates: " + e);
                    // One failed check does not stop the others.
                    continue;
                }
                if (update.isOutdated()) {
                    onClientThread(() -> onOutdated.accept(update));
                }
            }
        }, "WalksyLib update check");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private ModUpdate create(String modId, String project) {
        Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(modId);
        return new ModUpdate(modId,
                container.map(c -> c.getMetadata().getName()).orElse(modId),
                container.map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse(""),
                project,
                update -> onClientThread(() -> installListeners.forEach(listener -> listener.accept(update))));
    }

    private static void onClientThread(Runnable task) {
        class_310 client = class_310.method_1551();
        // Before the client exists there is no thread to hand over to.
        if (client == null) {
            task.run();
        } else {
            client.execute(task);
        }
    }
}
