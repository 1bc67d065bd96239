// Stand-in for Minecraft's class_2359 (IndexedIterable): only the members WalksyLib calls.
// What makes a registry iterable.
package net.minecraft;

public interface class_2359<T> extends Iterable<T> {
}
