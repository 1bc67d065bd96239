// Stand-in for Minecraft's class_1092 (BakedModelManager): only the members WalksyLib calls.
package net.minecraft;

public class class_1092 {
    private final class_773 blockModels = new class_773();

    // getBlockModels
    public class_773 method_4743() {
        return this.blockModels;
    }
}
