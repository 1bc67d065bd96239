/*
 * Static helpers over AnimatedTextureRegistry that, for an identifier, pick the frame to draw,
 * tell whether it animates, and tell whether it is registered at all.
 */
package main.walksy.lib.api.render;

import main.walksy.lib.core.render.texture.AnimatedTexture;
import main.walksy.lib.core.render.texture.AnimatedTextureRegistry;

import net.minecraft.class_2960;

public final class AnimatedTextures {

    private AnimatedTextures() {
    }

    public static class_2960 currentFrame(class_2960 id) {
        // Null returns null here, while isAnimated and isRegistered pass null on to the registry.
        if (id == null) {
            return null;
        }
        AnimatedTexture animated = AnimatedTextureRegistry.get(id);
        // Unregistered ids come back unchanged, so a plain texture id is drawn as is.
        return animated != null ? animated.currentFrame() : id;
    }

    public static boolean isAnimated(class_2960 id) {
        AnimatedTexture animated = AnimatedTextureRegistry.get(id);
        return animated != null && animated.isAnimated();
    }

    public static boolean isRegistered(class_2960 id) {
        return AnimatedTextureRegistry.get(id) != null;
    }
}
