// Stand-in for Minecraft's class_5625 (NbtOrderedStringFormatter): prints a tag as SNBT.
package net.minecraft;

public class class_5625 {
    public String method_32283(class_2520 element) {
        return element.toString();
    }
}
