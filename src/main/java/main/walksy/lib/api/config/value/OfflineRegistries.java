package main.walksy.lib.api.config.value;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.platform.WLRegistries;

import net.minecraft.class_1887;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_6860;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7887;
import net.minecraft.class_7924;

/**
 * Builds a vanilla registry snapshot for use while no world is loaded, with item components and vanilla tag data
 * bound to it and an offline enchantment-tag table read from the vanilla data.
 */
public final class OfflineRegistries
{

    private volatile class_7225.class_7874 provider;
    private volatile Runnable pendingTags;
    private boolean tagsBound;
    private volatile Map<class_2960, Set<class_2960>> enchantmentTags = Map.of();
    private boolean componentsBound;
    private Thread warming;
    private boolean failed;

    /**
     * Disconnected from a server, with no world loaded?
     */
    private boolean disconnected() {
        class_310 client = class_310.method_1551();
        return client == null || (client.method_1562() == null && client.field_1687 == null);
    }

    /**
     * Starts building the registry snapshot and loading the vanilla tag data on a background thread, unless it is
     * already built, building or failed, or the client is connected.
     */
    public void warm() {
        // warming is never reset to null, so each instance starts at most one background build,
        // even if that build failed or was interrupted.
        if (provider != null || failed || warming != null) {return;}
        if (!disconnected()) {return;}
        warming = new Thread(() -> {
            try {
                // This is set before the tags load because loadTags reads provider to build the
                // enchantment table. With a null provider that table stays empty.
                provider = class_7887.method_46817();
            } catch (Throwable exception) {
                failed = true;
                WalksyLib.getLogger().err("Could not build offline registries: " + exception);
                return;
            }

			// Loading the tag data here as well means it is usually ready by the time the main thread needs it.
            try {
                pendingTags = loadTags();
            } catch (Throwable exception) {
                WalksyLib.getLogger()
						.err("Could not read vanilla tags for offline editing (" + exception + "); enchantment filtering will not work and WalksyLib will blow up in T-minus 10 seconds (teehee)");
            }
        }, "walksylib-offline-registries");
		// As a daemon, an unfinished build never keeps the JVM from exiting. Low priority leaves
		// the client threads ahead of it.
		warming.setPriority(Thread.MIN_PRIORITY);
        warming.setDaemon(true);
        warming.start();
    }

    /**
     * The vanilla registry lookup. Waits for a running background build, or builds it here if none produced it, then
     * binds the item components and the vanilla tag data. {@code null} if the build failed.
     */
    public class_7225.class_7874 provider() {
        if (failed) {return null;}

        if (provider == null) {
            Thread building = warming;
            if (building != null) {
                try {
                    // This waits for the background build and its tag load to finish, so
                    // pendingTags is set by then if the load worked.
                    building.join();
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored. provider may then still be null, and it is
                    // built below on this thread.
                    Thread.currentThread().interrupt();
                }
            }
            if (failed) {return null;}
        }

        // This is reached when warm never ran, for example while connected, or when the wait was
        // interrupted.
        if (provider == null) {
            try {
                provider = class_7887.method_46817();
            } catch (Throwable exception) {
                failed = true;
                WalksyLib.getLogger().err("Could not build offline registries: " + exception);
                return null;
            }
        }

        // A binding failure sets failed, so later calls return null.
        bindComponents();
        ensureTags();
        return provider;
    }

    /**
     * Binds the vanilla tag data - the pre-loaded set, or loaded synchronously if none was loaded in the background.
     */
    private void ensureTags() {
        if (tagsBound) {return;}

        // Fallback for when the background thread didn't produce the tag data
        if (pendingTags == null) {
            try {
                pendingTags = loadTags();
            } catch (Throwable exception) {
                // This is marked bound even on failure, so a broken tag load is not retried on
                // every call.
                tagsBound = true;
                WalksyLib.getLogger().err("Could not read vanilla tags for offline editing (" + exception + ")");
                return;
            }
        }
        applyTags();
    }

    /**
     * Binds the item components once the snapshot is ready, then applies the pending vanilla tag data. No-op once
     * bound, while connected, or after the build failed.
     */
    public void bindIfReady() {
        if (failed || !disconnected()) {return;}
        if (!componentsBound && provider != null) {bindComponents();}
        if (!tagsBound && pendingTags != null) {applyTags();}
    }

    /**
     * Reads the vanilla tag data from the vanilla server data and builds the offline enchantment-tag table from it.
     */
    private Runnable loadTags() {
        try (class_6860 resources = WLRegistries.vanillaServerData()) {
            Runnable pending = WLRegistries.loadVanillaTags(resources);

            // Built from the raw tag data.
            enchantmentTags = loadEnchantmentTags(resources);
            return pending;
        }
    }

    /**
     * Builds an offline enchantment tag table using the {@link WLRegistries#loadEnchantmentTags} method.
     */
    private Map<class_2960, Set<class_2960>> loadEnchantmentTags(class_3300 resources) {
        // provider is read once. If this runs before the build finishes it sees null, and the
        // table stays empty.
        class_7225.class_7874 built = provider;
        if (built == null) {return Map.of();}

        class_7225.class_7226<class_1887> lookup = built.method_46759(class_7924.field_41265).orElse(null);
        if (lookup == null) {return Map.of();}

        Map<class_6862<class_1887>, List<class_6880<class_1887>>> loaded = WLRegistries.loadEnchantmentTags(resources, lookup);
        Map<class_2960, Set<class_2960>> byId = new HashMap<>(loaded.size());
        loaded.forEach((tag, members) -> {
            Set<class_2960> ids = new HashSet<>(members.size());
            // Holders without a registry key are skipped, so a set can be smaller than the tag's
            // member list.
            for (class_6880<class_1887> member : members) {member.method_40230().ifPresent(key -> ids.add(key.method_29177()));}
            byId.put(tag.comp_327(), ids);
        });
        // The table is published through the volatile field as an unmodifiable map that replaces
        // the previous table whole.
        return Map.copyOf(byId);
    }

    // ==========================================
    // =========== Enchantment Tags =============
    // ==========================================

    /**
     * IDs of the enchantments in the given tag, read offline from the vanilla tag data. Empty for no tag or a tag it
     * has no data for.
     */
    public Set<class_2960> enchantmentsInTag(class_6862<class_1887> tag) {
        if (tag == null) {return Set.of();}
        return enchantmentTags.getOrDefault(tag.comp_327(), Set.<class_2960>of());
    }

    /**
     * Runs the pending tag binding once; the pending data is cleared whether or not binding succeeds.
     */
    private void applyTags() {
        Runnable pending = pendingTags;
        if (pending == null) {return;}
        // This is set before running, so a binding that throws is not retried. The failure is only
        // logged.
        tagsBound = true;
        try {
            pending.run();
        } catch (Throwable exception) {
            WalksyLib.getLogger().err("Could not bind offline tags: " + exception);
        } finally {
            pendingTags = null;
        }
    }

    /**
     * Binds the snapshot's item components so they can be read offline. A failure marks the whole snapshot as failed.
     */
    private void bindComponents() {
        if (componentsBound) {return;}
        try {
            WLRegistries.bindComponents(provider);
            // This is only set after success. A failure sets failed instead, which stops retries
            // and makes provider() return null.
            componentsBound = true;
        } catch (Throwable exception) {
            failed = true;
            WalksyLib.getLogger().err("Could not bind offline item components: " + exception);
        }
    }
}
