// Stand-in for Minecraft's class_1144 (SoundManager): only the members WalksyLib calls.
// The stand-in plays no sounds.
package net.minecraft;

public class class_1144 {
}
