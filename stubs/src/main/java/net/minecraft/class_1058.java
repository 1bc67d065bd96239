// Stand-in for Minecraft's class_1058 (Sprite): only the members WalksyLib calls.
package net.minecraft;

public class class_1058 {
    private final class_2960 atlasId;
    private final class_7764 contents;
    private final float minU;
    private final float minV;
    private final float maxU;
    private final float maxV;

    /**
     * Minecraft's Sprite derives these UVs from the atlas size and the sprite's position; this
     * stub takes them as given, unchecked.
     */
    public class_1058(class_2960 atlasId, class_7764 contents, float minU, float minV, float maxU, float maxV) {
        this.atlasId = atlasId;
        this.contents = contents;
        this.minU = minU;
        this.minV = minV;
        this.maxU = maxU;
        this.maxV = maxV;
    }

    // getContents
    public class_7764 method_45851() {
        return this.contents;
    }

    // getAtlasId
    public class_2960 method_45852() {
        return this.atlasId;
    }

    // getMinU
    public float method_4594() {
        return this.minU;
    }

    // getMinV
    public float method_4593() {
        return this.minV;
    }

    // getMaxU
    public float method_4577() {
        return this.maxU;
    }

    // getMaxV
    public float method_4575() {
        return this.maxV;
    }
}
