// Stand-in for Minecraft's class_332 (DrawContext): only the members WalksyLib calls.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class class_332 {
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final class_4597.class_4598 vertexConsumers;
    // scissorStack: private in vanilla, reached through an access widener.
    public final class_8214 field_44659 = new class_8214();

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        this.client = client;
        this.vertexConsumers = vertexConsumers;
    }

    // getScaledWindowWidth
    public int method_51421() {
        return this.client.method_22683().method_4486();
    }

    // getScaledWindowHeight
    public int method_51443() {
        return this.client.method_22683().method_4502();
    }

    // getMatrices
    public class_4587 method_51448() {
        return this.matrices;
    }

    // draw: flushes the buffered geometry.
    public void method_51452() {
        this.vertexConsumers.method_22993();
    }

    // draw: hands the vertex consumers to a renderer.
    public void method_64039(Consumer<class_4597> drawer) {
        drawer.accept(this.vertexConsumers);
    }

    // enableScissor: clips to the rectangle intersected with the enclosing one.
    public void method_44379(int x1, int y1, int x2, int y2) {
        this.setScissor(this.field_44659.method_49700(new class_8030(x1, y1, x2 - x1, y2 - y1)));
    }

    // disableScissor: restores the enclosing rectangle.
    public void method_44380() {
        this.setScissor(this.field_44659.method_49699());
    }

    // Converts the GUI rectangle to framebuffer pixels (origin bottom-left) as vanilla does.
    private void setScissor(@Nullable class_8030 rect) {
        this.method_51452();
        if (rect == null) {
            RenderSystem.disableScissor();
            return;
        }
        class_1041 window = this.client.method_22683();
        double scale = window.method_4495();
        int bottom = rect.method_49618() + rect.comp_1197();
        RenderSystem.enableScissor((int) (rect.method_49620() * scale), (int) (window.method_4506() - bottom * scale),
                Math.max(0, (int) (rect.comp_1196() * scale)), Math.max(0, (int) (rect.comp_1197() * scale)));
    }

    // drawItem: vanilla item models are not drawn by the stand-in.
    public void method_51427(class_1799 stack, int x, int y) {
    }

    // drawStackOverlay: vanilla count/durability overlays are not drawn by the stand-in.
    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) {
    }

    // drawText: vanilla text is not drawn by the stand-in; returns the end x as vanilla does.
    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        return textRenderer.method_27521(text, x, y, color, shadow, this.matrices.method_23760().method_23761(),
                this.vertexConsumers, class_327.class_6415.field_33993, 0, 15728880);
    }

    // drawGuiTexture: vanilla GUI sprites are not drawn by the stand-in.
    public void method_52706(Function<class_2960, class_1921> renderLayers, class_2960 sprite, int x, int y,
                             int width, int height) {
    }

    // Stand-in for DrawContext.ScissorStack (package-private in vanilla, widened).
    public static class class_8214 {
        public final Deque<class_8030> field_43099 = new ArrayDeque<>();

        // push: the rectangle clipped to the current one (empty when they do not overlap).
        public class_8030 method_49700(class_8030 rect) {
            class_8030 top = this.field_43099.peekLast();
            if (top != null) {
                int left = Math.max(rect.method_49620(), top.method_49620());
                int upper = Math.max(rect.method_49618(), top.method_49618());
                int right = Math.min(rect.method_49620() + rect.comp_1196(), top.method_49620() + top.comp_1196());
                int lower = Math.min(rect.method_49618() + rect.comp_1197(), top.method_49618() + top.comp_1197());
                rect = right > left && lower > upper ? new class_8030(left, upper, right - left, lower - upper)
                        : new class_8030(0, 0, 0, 0);
            }
            this.field_43099.addLast(rect);
            return rect;
        }

        // pop: the rectangle now in force, or null when none is.
        @Nullable
        public class_8030 method_49699() {
            if (this.field_43099.isEmpty()) {
                throw new IllegalStateException("Scissor stack underflow");
            }
            this.field_43099.removeLast();
            return this.field_43099.peekLast();
        }
    }
}
