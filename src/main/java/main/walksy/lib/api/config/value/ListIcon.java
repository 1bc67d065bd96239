package main.walksy.lib.api.config.value;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_1058;
import net.minecraft.class_2960;

// The icon for one entry of a selection list, as an ordered chain of candidates:
//   - Sprite: a texture on an atlas, by atlas id and sprite id.
//   - Texture: a plain texture.
//   - Resolved: a supplier yielding an atlas sprite directly.
public record ListIcon(List<ListIcon.Ref> candidates) {

    public sealed interface Ref permits Ref.Sprite, Ref.Texture, Ref.Resolved {
        /** A sprite on an atlas, by atlas texture id and sprite id. */
        record Sprite(class_2960 atlas, class_2960 texture) implements Ref {}

        record Texture(class_2960 texture) implements Ref {}

        /** An atlas sprite supplied on demand. */
        record Resolved(Supplier<class_1058> sprite) implements Ref {}
    }

    public static ListIcon sprite(class_2960 atlas, class_2960 texture) {
        return new ListIcon(List.of(new Ref.Sprite(atlas, texture)));
    }

    public static ListIcon texture(class_2960 texture) {
        return new ListIcon(List.of(new Ref.Texture(texture)));
    }

    /** An on-demand atlas sprite as the sole candidate. */
    public static ListIcon resolved(Supplier<class_1058> sprite) {
        return new ListIcon(List.of(new Ref.Resolved(sprite)));
    }

    /** This chain, followed by the candidates of `other`. */
    public ListIcon or(ListIcon other) {
        List<Ref> merged = new ArrayList<>(candidates);
        merged.addAll(other.candidates());
        return new ListIcon(List.copyOf(merged));
    }
}
