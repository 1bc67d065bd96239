// Stand-in for Minecraft's class_5348 (StringVisitable): only the members WalksyLib calls.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style);

    // Stand-in for class_5348.class_5246 (StringVisitable.StyledVisitor).
    @FunctionalInterface
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String text);
    }
}
