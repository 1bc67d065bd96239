// Stand-in for Minecraft's class_6379 (Selectable): only the type (bound of Screen.addDrawableChild).
package net.minecraft;

public interface class_6379 {
}
