/*
 * Helpers for loading vanilla tag data and for reading item components and sound ids.
 * vanillaServerData builds a resource manager limited to the vanilla server data pack.
 * loadVanillaTags reads tags right away but defers applying them to the task it returns, so the
 * caller chooses when registries change. bindComponents does nothing and componentsBound always
 * reports true.
 */
package main.walksy.lib.core.platform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1887;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3286;
import net.minecraft.class_3300;
import net.minecraft.class_3414;
import net.minecraft.class_3503;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6860;
import net.minecraft.class_6861;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9323;

/**
 * WLRegistries is a shared facility used to bind component and tag data.
 */
public final class WLRegistries {
    private WLRegistries() {
    }

    public static void bindComponents(class_7225.class_7874 registries) {
        // No-op.
    }

    // Resource manager over the vanilla server data pack only.
    public static class_6860 vanillaServerData() {
        return new class_6861(class_3264.field_14190, List.of(class_3286.method_45287()));
    }

    // Loads vanilla tags now; the returned task applies them to the registries.
    public static Runnable loadVanillaTags(class_3300 resources) {
        // Tag files are read here, at call time; nothing is applied until the returned task runs.
        List<class_2378.class_10106<?>> pending =
                class_3503.method_61307(resources, class_5455.method_40302(class_7923.field_41167));
        return () -> {
            // Applies each pending tag set in list order.
            for (class_2378.class_10106<?> tags : pending) tags.method_62696();
        };
    }

    public static Map<class_6862<class_1887>, List<class_6880<class_1887>>> loadEnchantmentTags(
            class_3300 resources,
            class_7225.class_7226<class_1887> enchantments
    ) {
        // The loader resolves each tag entry id by building an enchantment registry key and
        // looking it up in the supplied enchantment lookup.
        class_3503<class_6880<class_1887>> loader = new class_3503<>(
                (id, required) -> enchantments.method_46746(class_5321.method_29179(class_7924.field_41265, id)),
                class_7924.method_60916(class_7924.field_41265)
        );
        Map<class_2960, List<class_6880<class_1887>>> raw = loader.method_18242(loader.method_33174(resources));
        Map<class_6862<class_1887>, List<class_6880<class_1887>>> tags = new HashMap<>(raw.size());
        // Plain ids are rewrapped as enchantment tag keys; the member lists are kept unchanged.
        raw.forEach((id, members) -> tags.put(class_6862.method_40092(class_7924.field_41265, id), members));
        return tags;
    }

    public static boolean componentsBound(class_6880.class_6883<class_1792> item) {
        // Always bound.
        return true;
    }

    /**
     * Reads the component map straight from the item behind the holder.
     */
    public static class_9323 components(class_6880.class_6883<class_1792> item) {
        return item.comp_349().method_57347();
    }

    public static class_2960 soundId(class_3414 sound) {
        return sound.comp_3319();
    }
}
