// Stand-in for Minecraft's class_9300 (UnbreakableComponent): only the members WalksyLib calls.
package net.minecraft;

public record class_9300(boolean comp_2416) {
}
