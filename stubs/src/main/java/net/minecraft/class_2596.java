// Stand-in for Minecraft's class_2596 (Packet): only the members WalksyLib calls.
package net.minecraft;

public interface class_2596<T extends class_2547> {
    // apply: hands the packet to its listener.
    void method_11054(T listener);
}
