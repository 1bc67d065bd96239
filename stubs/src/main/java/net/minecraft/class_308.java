// Stand-in for Minecraft's class_308 (DiffuseLighting): only the members WalksyLib calls.
package net.minecraft;

public class class_308 {
    // enableGuiDepthLighting: vanilla lighting, not used by the stand-in's drawing.
    public static void method_24211() {
    }

    // setupForEntityInInventory: vanilla lighting, not used by the stand-in's drawing.
    public static void method_34742() {
    }
}
