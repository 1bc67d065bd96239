// Stand-in for Minecraft's class_10192 (EquippableComponent): only the members WalksyLib calls.
package net.minecraft;

public record class_10192(class_1304 comp_3174) {
}
