// Stand-in for Minecraft's class_6860 (LifecycledResourceManager): a resource manager that is closed after use.
package net.minecraft;

public interface class_6860 extends class_3300, AutoCloseable {
    @Override
    void close();
}
