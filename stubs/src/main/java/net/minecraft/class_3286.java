// Stand-in for Minecraft's class_3286 (VanillaDataPackProvider): only the members WalksyLib calls.
package net.minecraft;

public class class_3286 {
    public static class_3268 method_45287() {
        return new class_3268();
    }
}
