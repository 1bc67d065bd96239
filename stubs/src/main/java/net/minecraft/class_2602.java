// Stand-in for Minecraft's class_2602 (ClientPlayPacketListener): only the members WalksyLib calls.
package net.minecraft;

public interface class_2602 extends class_2547 {
    @Override
    default class_2598 method_52895() {
        return class_2598.field_11942;
    }

    // onGameJoin
    void method_11120(class_2678 packet);
}
