// Stand-in for Minecraft's class_9288 (ContainerComponent): the container's slot list, kept as its NBT.
package net.minecraft;

public final class class_9288 {
    final class_2520 slots;

    class_9288(class_2520 slots) {
        this.slots = slots;
    }
}
