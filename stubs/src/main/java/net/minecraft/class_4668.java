// Stand-in for Minecraft's class_4668 (RenderPhase): only the texture phase WalksyLib reads.
package net.minecraft;

import java.util.Optional;

public abstract class class_4668 {
    // Stand-in for class_4668.class_5939 (RenderPhase.TextureBase).
    public static class class_5939 {
        private final class_2960 id;

        public class_5939(class_2960 id) {
            this.id = id;
        }

        /**
         * Vanilla's base class returns empty here.
         */
        public Optional<class_2960> method_23564() {
            return Optional.ofNullable(id);
        }
    }
}
