// Stand-in for Minecraft's class_4184 (Camera): only the type (a mixin handler parameter).
package net.minecraft;

public class class_4184 {
}
