// Stand-in for Minecraft's class_9143 (ValueFirstEncoder): writes a value to a buffer, value first.
package net.minecraft;

@FunctionalInterface
public interface class_9143<O, T> {
    void encode(T value, O buf);
}
