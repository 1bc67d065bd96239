// Stand-in for Minecraft's class_374 (ToastManager): only the members WalksyLib calls.
package net.minecraft;

import java.util.BitSet;

public class class_374 {
    // Rows taken by visible vanilla toasts; the stand-in shows none.
    private final BitSet field_39931 = new BitSet(5);

    // draw: vanilla toasts are not drawn by the stand-in.
    public void method_1996(class_332 context) {
    }
}
