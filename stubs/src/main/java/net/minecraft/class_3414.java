// Stand-in for Minecraft's class_3414 (SoundEvent): only the members WalksyLib calls.
package net.minecraft;

/**
 * Vanilla's record also holds an optional fixed range.
 */
public record class_3414(class_2960 comp_3319) {
}
