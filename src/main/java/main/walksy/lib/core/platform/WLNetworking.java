package main.walksy.lib.core.platform;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * WLNetworking is a shared facility used to register payloads and custom
 * networking types with Fabric’s payload registry.
 */
public final class WLNetworking {
    private WLNetworking() {
    }

    public static <T extends class_8710> void registerClientbound(class_8710.class_9154<T> type, class_9139<class_2540, T> codec) {
        PayloadTypeRegistry.playS2C().register(type, codec);
    }

    public static <T extends class_8710> void registerServerbound(class_8710.class_9154<T> type, class_9139<class_2540, T> codec) {
        PayloadTypeRegistry.playC2S().register(type, codec);
    }
}
