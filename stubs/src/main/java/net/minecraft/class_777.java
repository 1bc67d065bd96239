// Stand-in for Minecraft's class_777 (BakedQuad): only the members WalksyLib calls.
package net.minecraft;

public class class_777 {
}
