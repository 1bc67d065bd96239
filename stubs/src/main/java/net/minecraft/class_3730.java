// Stand-in for Minecraft's class_3730 (SpawnReason): only the constant WalksyLib uses.
package net.minecraft;

public enum class_3730 {
    field_52444
}
