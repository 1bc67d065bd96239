// Stand-in for Minecraft's class_8030 (ScreenRect): only the members WalksyLib calls.
package net.minecraft;

public final class class_8030 {
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public class_8030(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int method_49620() {
        return left;
    }

    public int method_49618() {
        return top;
    }

    public int comp_1196() {
        return width;
    }

    public int comp_1197() {
        return height;
    }
}
