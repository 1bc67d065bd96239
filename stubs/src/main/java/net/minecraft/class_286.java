// Stand-in for Minecraft's class_286 (BufferRenderer): only the members WalksyLib calls.
package net.minecraft;

public class class_286 {
    // resetCurrentVertexBuffer: vanilla keeps no cached vertex buffer here, so there is nothing to forget.
    public static void method_43436() {
    }
}
