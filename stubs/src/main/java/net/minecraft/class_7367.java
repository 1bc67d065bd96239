// Stand-in for Minecraft's class_7367 (InputSupplier): opens a fresh value, such as a stream, on demand.
package net.minecraft;

import java.io.IOException;

@FunctionalInterface
public interface class_7367<T> {
    T get() throws IOException;
}
