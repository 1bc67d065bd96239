// Stand-in for Minecraft's class_1299 (EntityType): only the members WalksyLib calls.
package net.minecraft;

import java.util.function.BiFunction;

import org.jetbrains.annotations.Nullable;

public class class_1299<T extends class_1297> {
    // Players are made by the client, never through their type.
    public static final class_1299<class_1657> field_6097 = class_7923.field_41177.register( // PLAYER
            class_2960.method_60656("player"), new class_1299<>((type, world) -> null, "entity.minecraft.player",
                    0.6F, 1.8F));

    private final BiFunction<class_1299<T>, class_1937, T> factory;
    private final String translationKey;
    final float width;
    final float height;

    public class_1299(BiFunction<class_1299<T>, class_1937, T> factory, String translationKey, float width,
                      float height) {
        this.factory = factory;
        this.translationKey = translationKey;
        this.width = width;
        this.height = height;
    }

    // create
    @Nullable
    public T method_5883(class_1937 world, class_3730 reason) {
        return this.factory.apply(this, world);
    }

    // getName
    public class_2561 method_5897() {
        return class_2561.method_43471(this.translationKey);
    }
}
