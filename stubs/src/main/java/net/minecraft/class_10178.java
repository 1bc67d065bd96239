// Stand-in for Minecraft's class_10178 (TaskExecutor): something tasks can be sent to.
package net.minecraft;

public interface class_10178<R extends Runnable> {
    void method_63588(R task);
}
