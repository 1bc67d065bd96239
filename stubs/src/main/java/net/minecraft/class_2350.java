// Stand-in for Minecraft's class_2350 (Direction): only the members WalksyLib calls.
package net.minecraft;

public enum class_2350 {
    field_11033, // DOWN
    field_11036, // UP
    field_11043, // NORTH
    field_11035, // SOUTH
    field_11039, // WEST
    field_11034 // EAST
}
