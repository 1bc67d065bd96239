// Stand-in for Minecraft's class_1059 (SpriteAtlasTexture): only the members WalksyLib calls.
package net.minecraft;

public abstract class class_1059 extends class_1044 {
    // BLOCK_ATLAS_TEXTURE, PARTICLE_ATLAS_TEXTURE
    public static final class_2960 field_5275 = class_2960.method_60656("textures/atlas/blocks.png");
    public static final class_2960 field_17898 = class_2960.method_60656("textures/atlas/particles.png");
}
