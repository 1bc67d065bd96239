package main.walksy.lib.core.render.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Maps a base texture id to the {@link AnimatedTexture} registered for it.
 */
public final class AnimatedTextureRegistry {

    private static final Map<class_2960, AnimatedTexture> REGISTRY = new ConcurrentHashMap<>();

    private AnimatedTextureRegistry() {
    }

    /** Called by {@link AnimatedTexture} once its frames are registered. */
    static void register(class_2960 baseId, AnimatedTexture texture) {
        REGISTRY.put(baseId, texture);
    }

    public @Nullable static AnimatedTexture get(@Nullable class_2960 id) {
        return id == null ? null : REGISTRY.get(id);
    }
}
