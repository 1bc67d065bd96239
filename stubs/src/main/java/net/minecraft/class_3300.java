// Stand-in for Minecraft's class_3300 (ResourceManager): only the type; lookups come from class_5912.
package net.minecraft;

public interface class_3300 extends class_5912 {
}
