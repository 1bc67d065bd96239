// Stand-in for Minecraft's class_1723 (PlayerScreenHandler): only the members WalksyLib calls.
package net.minecraft;

public class class_1723 {
    // EMPTY_HELMET_SLOT_TEXTURE, EMPTY_CHESTPLATE_SLOT_TEXTURE, EMPTY_LEGGINGS_SLOT_TEXTURE, EMPTY_BOOTS_SLOT_TEXTURE
    public static final class_2960 field_21669 = class_2960.method_60656("container/slot/helmet");
    public static final class_2960 field_21670 = class_2960.method_60656("container/slot/chestplate");
    public static final class_2960 field_21671 = class_2960.method_60656("container/slot/leggings");
    public static final class_2960 field_21672 = class_2960.method_60656("container/slot/boots");
    // EMPTY_OFFHAND_ARMOR_SLOT
    public static final class_2960 field_21673 = class_2960.method_60656("container/slot/shield");
}
