// Stand-in for Minecraft's class_2535 (ClientConnection): only the members WalksyLib calls.
package net.minecraft;

public class class_2535 {
}
