// Stand-in for Minecraft's class_7924 (RegistryKeys): only the members WalksyLib calls.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_1887>> field_41265 =
            class_5321.method_29180(class_2960.method_60656("enchantment"));

    private class_7924() {
    }

    // The folder a registry's tags live in: tags/<path>, or tags/<namespace>/<path> outside minecraft.
    public static String method_60916(class_5321<? extends class_2378<?>> registry) {
        class_2960 id = registry.method_29177();
        return "tags/" + ("minecraft".equals(id.method_12836()) ? "" : id.method_12836() + "/") + id.method_12832();
    }
}
