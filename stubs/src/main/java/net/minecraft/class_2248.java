// Stand-in for Minecraft's class_2248 (Block): only the members WalksyLib calls.
package net.minecraft;

public class class_2248 {
    private final String translationKey;
    private final class_2680 defaultState = new class_2680();

    public class_2248(String translationKey) {
        this.translationKey = translationKey;
    }

    // getName
    public class_5250 method_9518() {
        return class_2561.method_43471(this.translationKey);
    }

    // getDefaultState
    public class_2680 method_9564() {
        return this.defaultState;
    }
}
