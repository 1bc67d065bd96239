// Stand-in for Minecraft's class_2520 (NbtElement): only the members WalksyLib calls.
// A tag; toString() gives its SNBT as vanilla's does.
package net.minecraft;

public interface class_2520 {
    // copy
    class_2520 method_10707();
}
