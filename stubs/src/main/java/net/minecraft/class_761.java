// Stand-in for Minecraft's class_761 (WorldRenderer): only the members WalksyLib calls.
package net.minecraft;

public class class_761 {
}
