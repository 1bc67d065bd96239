// Stand-in for Minecraft's class_7887 (BuiltinRegistries): the static registries plus the data-driven ones, which
// are empty since the stand-in game ships no vanilla data.
package net.minecraft;

public final class class_7887 {
    private class_7887() {
    }

    public static class_7225.class_7874 method_46817() {
        class_7922<class_2378<?>> registries = new class_7922<>(class_5321.method_29180(class_2960.method_60656("root")), null);
        for (class_2378<?> registry : class_7923.field_41167) {
            registries.register(class_7923.field_41167.method_10221(registry), registry);
        }
        registries.register(class_7924.field_41265.method_29177(), new class_7922<>(class_7924.field_41265, null));
        return class_5455.method_40302(registries);
    }
}
