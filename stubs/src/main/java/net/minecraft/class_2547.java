// Stand-in for Minecraft's class_2547 (PacketListener): only the members WalksyLib calls.
package net.minecraft;

public interface class_2547 {
    // getSide
    class_2598 method_52895();
}
