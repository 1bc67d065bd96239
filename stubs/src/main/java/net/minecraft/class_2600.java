// Stand-in for Minecraft's class_2600 (NetworkThreadUtils): only the members WalksyLib calls.
package net.minecraft;

public class class_2600 {
    // forceMainThread: off the main thread, queues the packet's handling there and aborts the current handling.
    // Wildcard parameters: WalksyLib calls it with a class_2596<?>, which vanilla's generic form rejects.
    public static void method_11074(class_2596<?> packet, class_2547 listener, class_1255<?> engine) {
        if (!engine.method_18854()) {
            engine.execute(() -> method_11072(listener, packet));
            throw new IllegalStateException("Packet handling moved to the main thread");
        }
    }

    // The main-thread task forceMainThread queues (a lambda in vanilla; WalksyLib's mixins hook its apply call).
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void method_11072(class_2547 listener, class_2596 packet) {
        packet.method_11054(listener);
    }
}
