// Stand-in for Minecraft's class_2680 (BlockState): only the type.
package net.minecraft;

public class class_2680 {
}
