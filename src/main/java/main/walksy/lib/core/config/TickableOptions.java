/*
 * Holds config suppliers registered through `collect` or `add`. On each `tick` call it re-reads
 * every supplier, walks its options and ticks any value that is a WLColor or a PixelGridAnimation;
 * every other value, and null, is skipped.
 */
package main.walksy.lib.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.mods.ModEntryPointList;

// Advances the option values that animate (rainbow colours, pixel animations) once per client tick.
public final class TickableOptions {

    // Suppliers, since some configs are rebuilt and replaced.
    private final List<Supplier<Config>> configs = new ArrayList<>();

    public void collect(ModEntryPointList mods) {
        for (Mod mod : mods.getMods()) {
            if (mod.hasConfig()) {
                // The method reference calls `getConfig` again on every tick, so a replaced config
                // is picked up. Calling `collect` twice registers each mod twice, and its values
                // then tick twice per call.
                configs.add(mod::getConfig);
            }
        }
    }

    public void add(Supplier<Config> config) {
        configs.add(config);
    }

    public void tick() {
        for (Supplier<Config> config : configs) {
            config.get().options().forEach(option -> {
                // A pattern switch on the runtime value. `case null` is needed because a switch
                // otherwise throws NullPointerException on a null selector.
                switch (option.getValue()) {
                    case WLColor color -> color.tick();
                    case PixelGridAnimation animation -> animation.tick();
                    case null, default -> {
                    }
                }
            });
        }
    }
}
