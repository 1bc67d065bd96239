// Stand-in for Minecraft's class_1055 (TextureStitcher): only the members WalksyLib calls.
package net.minecraft;

public class class_1055 {
    // Stand-in for TextureStitcher.Stitchable.
    public interface class_7769 {
        // getId
        class_2960 method_45816();
    }
}
