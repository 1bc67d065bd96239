// Stand-in for Minecraft's class_1802 (Items): only the members WalksyLib calls.
// The vanilla items the stand-in game knows, with their default components; each registers itself in the item
// registry as in vanilla.
package net.minecraft;

public class class_1802 {
    public static final class_1792 field_8162 = register("air", false, 64, 0); // AIR
    public static final class_1792 field_20391 = register("stone", true, 64, 0); // STONE
    public static final class_1792 field_8529 = register("book", false, 64, 0); // BOOK
    public static final class_1792 field_8598 = register("enchanted_book", false, 1, 0); // ENCHANTED_BOOK
    public static final class_1792 field_8634 = register("ender_pearl", false, 16, 0); // ENDER_PEARL
    public static final class_1792 field_8802 = register("diamond_sword", false, 1, 1561); // DIAMOND_SWORD
    public static final class_1792 field_8377 = register("diamond_pickaxe", false, 1, 1561); // DIAMOND_PICKAXE
    public static final class_1792 field_8556 = register("diamond_axe", false, 1, 1561); // DIAMOND_AXE
    public static final class_1792 field_8255 = register("shield", false, 1, 336); // SHIELD
    public static final class_1792 field_8805 = register("diamond_helmet", false, 1, 363); // DIAMOND_HELMET
    public static final class_1792 field_8545 = register("shulker_box", true, 1, 0); // SHULKER_BOX

    private static class_1792 register(String path, boolean blockItem, int maxStackSize, int maxDamage) {
        class_2960 id = class_2960.method_60656(path);
        class_9323.class_9324 components = class_9323.method_57827()
                .method_57840(class_9334.field_50071, maxStackSize)
                .method_57840(class_9334.field_49633, class_9304.field_49385);
        if (maxDamage > 0) {
            components.method_57840(class_9334.field_50072, maxDamage).method_57840(class_9334.field_49629, 0);
        }
        switch (path) {
            case "shulker_box" -> components.method_57840(class_9334.field_49622, new class_9288(new class_2499()));
            case "diamond_helmet" ->
                    components.method_57840(class_9334.field_54196, new class_10192(class_1304.field_6169));
            default -> {
            }
        }
        // Blocking with a shield is a use that lasts until released.
        int maxUseTime = path.equals("shield") ? 72000 : 0;
        class_1792 item = new class_1792((blockItem ? "block." : "item.") + id.method_12836() + "." + id.method_12832(),
                components.method_57838(), maxUseTime);
        return class_7923.field_41178.register(id, item);
    }
}
