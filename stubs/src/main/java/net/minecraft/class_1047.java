// Stand-in for Minecraft's class_1047 (MissingSprite): only the members WalksyLib calls.
package net.minecraft;

public class class_1047 {
    private static final class_2960 MISSING_ID = class_2960.method_60656("missingno");

    // getMissingSpriteId
    public static class_2960 method_4539() {
        return MISSING_ID;
    }
}
