package main.walksy.lib.core.platform;

import net.minecraft.class_1047;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_5819;
import net.minecraft.class_773;

import org.jetbrains.annotations.Nullable;

/**
 * WLModels is a shared facility used to resolve block particle sprites from
 * baked models.
 */
public final class WLModels {
    private static final class_5819 RANDOM = class_5819.method_43047();

    private WLModels() {
    }

    /**
     * Particle sprite of the block's default state, or null when the model has no geometry,
     * the sprite is the missing texture, or the models are not ready yet.
     */
    @Nullable
    public static class_1058 particleSprite(class_2248 blockKind) {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1554() == null) return null;
        try {
            class_773 models = client.method_1554().method_4743();
            class_2680 state = blockKind.method_9564();
            class_1087 model = models.method_3335(state);
            if (model == null || !hasBakedGeometry(model, state)) return null;
            class_1058 sprite = models.method_3339(state);
            if (sprite == null || sprite.method_45851().method_45816().equals(class_1047.method_4539())) return null;
            return sprite;
        } catch (RuntimeException vanillaCouldNotBake) {
            return null;
        }
    }

    private static boolean hasBakedGeometry(class_1087 model, class_2680 state) {
        if (!model.method_4707(state, null, RANDOM).isEmpty()) return true;
        for (class_2350 direction : class_2350.values()) {
            if (!model.method_4707(state, direction, RANDOM).isEmpty()) return true;
        }
        return false;
    }
}
