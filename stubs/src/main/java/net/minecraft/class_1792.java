// Stand-in for Minecraft's class_1792 (Item): only the members WalksyLib calls.
package net.minecraft;

public class class_1792 implements class_1935 {
    private final String translationKey;
    private final class_9323 components;
    private final int maxUseTime;

    public class_1792(String translationKey, class_9323 components, int maxUseTime) {
        this.translationKey = translationKey;
        this.components = components;
        this.maxUseTime = maxUseTime;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    // getTranslationKey
    public String method_7876() {
        return this.translationKey;
    }

    // getComponents: the defaults every stack of this item starts from.
    public class_9323 method_57347() {
        return this.components;
    }

    // getMaxUseTime: ticks the item can be held in use (0 when it cannot be used).
    public int method_7881(class_1799 stack, class_1309 user) {
        return this.maxUseTime;
    }

    @Override
    public String toString() {
        return this.translationKey;
    }
}
