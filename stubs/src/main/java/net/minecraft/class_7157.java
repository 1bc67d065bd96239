// Stand-in for Minecraft's class_7157 (CommandRegistryAccess): only the type (unused command-callback parameter).
package net.minecraft;

public interface class_7157 {
}
