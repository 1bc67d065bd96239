// Stand-in for Minecraft's class_7923 (Registries): the static registries WalksyLib reads.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_2378<?>> field_41167 = new class_7922<>(key("root"), null);
    public static final class_7922<class_3414> field_41172 = create("sound_event", null);
    public static final class_7922<class_2248> field_41175 = create("block", "air");
    public static final class_7922<class_1299<?>> field_41177 = create("entity_type", "pig");
    public static final class_7922<class_1792> field_41178 = create("item", "air");
    public static final class_7922<class_2396<?>> field_41180 = create("particle_type", null);

    static {
        // Bootstrap, as Minecraft does on start: the vanilla content registers itself when its class loads.
        for (Class<?> content : new Class<?>[] {class_1802.class, class_2246.class, class_1299.class}) {
            // Minecraft bootstraps through an explicit call and then freezes every registry; here
            // loading this class fills them, and they stay open to later registration.
            try {
                Class.forName(content.getName(), true, content.getClassLoader());
            } catch (ClassNotFoundException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    private class_7923() {
    }

    private static <T> class_5321<class_2378<T>> key(String path) {
        return class_5321.method_29180(class_2960.method_60656(path));
    }

    private static <T> class_7922<T> create(String path, String defaultPath) {
        class_7922<T> registry = new class_7922<>(key(path), defaultPath == null ? null : class_2960.method_60656(defaultPath));
        return field_41167.register(class_2960.method_60656(path), registry);
    }
}
