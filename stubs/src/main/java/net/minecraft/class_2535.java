// Stand-in for Minecraft's class_2535 (ClientConnection): only the members WalksyLib calls.
package net.minecraft;

public class class_2535 {
    // handlePacket: applies a received packet to the listener.
    @SuppressWarnings("unchecked")
    private static <T extends class_2547> void method_10759(class_2596<T> packet, class_2547 listener) {
        packet.method_11054((T) listener);
    }
}
