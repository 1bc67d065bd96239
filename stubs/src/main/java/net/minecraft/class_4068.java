// Stand-in for Minecraft's class_4068 (Drawable): only the members WalksyLib calls.
package net.minecraft;

@FunctionalInterface
public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
