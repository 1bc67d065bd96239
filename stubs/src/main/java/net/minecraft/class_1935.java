// Stand-in for Minecraft's class_1935 (ItemConvertible): only the members WalksyLib calls.
// What an ItemStack is made from.
package net.minecraft;

public interface class_1935 {
    // asItem
    class_1792 method_8389();
}
