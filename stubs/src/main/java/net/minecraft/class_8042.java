// Stand-in for Minecraft's class_8042 (BundleS2CPacket): only the type (parameter of a mixin target).
package net.minecraft;

public class class_8042 {
}
