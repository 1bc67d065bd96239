// Stand-in for Minecraft's class_2940 (TrackedData): the key of one synced entity value (compared by identity).
package net.minecraft;

public final class class_2940<T> {
    private final int id;

    public class_2940(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "TrackedData " + id;
    }
}
