// Stand-in for Minecraft's class_4093 (ReentrantThreadExecutor): only the type, between class_310 and class_1255.
package net.minecraft;

public abstract class class_4093<R extends Runnable> extends class_1255<R> {
}
