// Stand-in for Minecraft's class_4538 (WorldView): only the members WalksyLib calls.
package net.minecraft;

public interface class_4538 {
    class_5455 method_30349();
}
