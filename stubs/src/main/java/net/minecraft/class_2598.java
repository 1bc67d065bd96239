// Stand-in for Minecraft's class_2598 (NetworkSide): only the members WalksyLib calls.
package net.minecraft;

public enum class_2598 {
    field_11941, // SERVERBOUND
    field_11942 // CLIENTBOUND
}
