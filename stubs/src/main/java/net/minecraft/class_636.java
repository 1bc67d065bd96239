// Stand-in for Minecraft's class_636 (ClientPlayerInteractionManager): only the members WalksyLib calls.
package net.minecraft;

public class class_636 {
}
