// Stand-in for Minecraft's class_4597 (VertexConsumerProvider): only the members WalksyLib calls.
package net.minecraft;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    // Stand-in for class_4597.class_4598 (VertexConsumerProvider.Immediate): vanilla geometry is dropped here.
    class class_4598 implements class_4597 {
        private static final class_4588 DISCARD = new class_4588() {
            @Override
            public class_4588 method_22912(float x, float y, float z) {
                return this;
            }

            @Override
            public class_4588 method_1336(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public class_4588 method_22913(float u, float v) {
                return this;
            }

            @Override
            public class_4588 method_60796(int u, int v) {
                return this;
            }

            @Override
            public class_4588 method_22921(int u, int v) {
                return this;
            }

            @Override
            public class_4588 method_22914(float x, float y, float z) {
                return this;
            }
        };

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            // Minecraft's Immediate hands out builders that collect vertices for draw; this stub
            // gives every layer one shared consumer that ignores input.
            return DISCARD;
        }

        public void method_22993() {
            // Nothing was buffered.
        }
    }
}
