// Stand-in for Minecraft's class_2246 (Blocks): only the members WalksyLib calls.
// Each registers itself in the block registry as in vanilla.
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_10124 = register("air"); // AIR
    public static final class_2248 field_10340 = register("stone"); // STONE

    private static class_2248 register(String path) {
        class_2960 id = class_2960.method_60656(path);
        return class_7923.field_41175.register(id, new class_2248("block." + id.method_12836() + "." + path));
    }
}
