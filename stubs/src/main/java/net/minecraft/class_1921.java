// Stand-in for Minecraft's class_1921 (RenderLayer): only the members WalksyLib calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public abstract class class_1921 extends class_4668 {
    // Vanilla memoizes one layer per texture, so the same id gives the same instance.
    private static final Map<class_2960, class_1921> TEXT_INTENSITY = new HashMap<>();
    private static final Map<class_2960, class_1921> GUI_TEXTURED = new HashMap<>();

    private final String name;

    protected class_1921(String name) {
        this.name = name;
    }

    // getTextIntensity
    public static class_1921 method_36434(class_2960 texture) {
        return TEXT_INTENSITY.computeIfAbsent(texture, id -> new class_4687("text_intensity", id));
    }

    // getGuiTextured
    public static class_1921 method_62277(class_2960 texture) {
        return GUI_TEXTURED.computeIfAbsent(texture, id -> new class_4687("gui_textured", id));
    }

    @Override
    public String toString() {
        return this.name;
    }

    // Stand-in for RenderLayer.MultiPhase (package-private in vanilla, widened).
    public static final class class_4687 extends class_1921 {
        public final class_4688 field_21403; // phases

        class_4687(String name, class_2960 texture) {
            super(name);
            this.field_21403 = new class_4688(new class_4668.class_5939(texture));
        }
    }

    // Stand-in for RenderLayer.MultiPhaseParameters.
    public static final class class_4688 {
        public final class_4668.class_5939 field_21406; // texture

        class_4688(class_4668.class_5939 texture) {
            this.field_21406 = texture;
        }
    }
}
