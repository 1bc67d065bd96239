// Stand-in for Minecraft's class_2678 (GameJoinS2CPacket): only the type; WalksyLib reads nothing from it.
package net.minecraft;

public record class_2678() {
}
