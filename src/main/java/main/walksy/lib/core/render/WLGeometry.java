/*
 * Single-method callback interface, so a lambda can implement emit taking class_4587 and
 * class_4588.
 */
package main.walksy.lib.core.render;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

@FunctionalInterface
public interface WLGeometry {
    void emit(class_4587 matrices, class_4588 vertices);
}
