// Stand-in for Minecraft's class_9779 (RenderTickCounter): how far the frame is into the current tick.
package net.minecraft;

@FunctionalInterface
public interface class_9779 {
    float method_60637(boolean ignoreFreeze);
}
