/*
 * Static shortcuts to the running client instance: current screen and overlay, screen changes,
 * task scheduling, opening links and listing connected player names.
 */
package main.walksy.lib.core.platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_4071;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_640;

import org.jetbrains.annotations.Nullable;

/**
 * WLClient is a shared facility used to access the client.
 */
public final class WLClient {
    /**
     * Not instantiable; every member is static.
     */
    private WLClient() {
    }

    @Nullable
    public static class_437 screen() {
        return class_310.method_1551().field_1755;
    }

    public static void setScreen(@Nullable class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    @Nullable
    public static class_4071 overlay() {
        return class_310.method_1551().method_18506();
    }

    public static void schedule(Runnable task) {
        class_310.method_1551().method_63588(task);
    }

    public static void openUri(String uri) {
        // Null or blank strings return early instead of reaching the opener.
        if (uri == null || uri.isBlank()) return;
        class_156.method_668().method_670(uri);
    }

    /**
     * Names of the players in the current connection's player list, sorted case-insensitively;
     * empty when not connected.
     */
    public static List<String> onlinePlayerNames() {
        class_634 networkHandler = class_310.method_1551().method_1562();
        // No network handler means no connection, so an immutable empty list is returned.
        if (networkHandler == null) return List.of();
        List<String> names = new ArrayList<>();
        for (class_640 entry : networkHandler.method_2880()) names.add(entry.method_2966().getName());
        // Example: Bob, alice, Carl becomes alice, Bob, Carl. The result is a fresh mutable list.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
