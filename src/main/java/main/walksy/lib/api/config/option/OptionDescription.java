package main.walksy.lib.api.config.option;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import main.walksy.lib.core.render.WLGraphics2D;

// Shown under an option's row: lazy text, or a custom drawing into a panel of the row.
public final class OptionDescription {

    public enum Type { TEXT, RENDER }

    public record Panel(int x, int y, int width, int height) {
    }

    private final Type type;
    private final Supplier<String> text;
    private final BiConsumer<WLGraphics2D, Panel> renderer;

    private OptionDescription(Type type, Supplier<String> text, BiConsumer<WLGraphics2D, Panel> renderer) {
        this.type = type;
        this.text = text;
        this.renderer = renderer;
    }

    public static OptionDescription ofText(Supplier<String> text) {
        return new OptionDescription(Type.TEXT, text, null);
    }

    public static OptionDescription ofRender(BiConsumer<WLGraphics2D, Panel> renderer) {
        return new OptionDescription(Type.RENDER, null, renderer);
    }

    public Type getType() {
        return type;
    }

    // Null for RENDER descriptions.
    public Supplier<String> getText() {
        return text;
    }

    // Null for TEXT descriptions.
    public BiConsumer<WLGraphics2D, Panel> getRenderer() {
        return renderer;
    }
}
