// Stand-in for Minecraft's class_8021 (Widget): only the members WalksyLib calls.
package net.minecraft;

public interface class_8021 {
    void method_46421(int x);

    void method_46419(int y);

    int method_46426();

    int method_46427();

    int method_25368();

    int method_25364();
}
