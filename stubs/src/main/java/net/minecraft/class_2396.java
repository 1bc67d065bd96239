// Stand-in for Minecraft's class_2396 (ParticleType): only the members WalksyLib calls.
package net.minecraft;

public class class_2396<T> {
}
