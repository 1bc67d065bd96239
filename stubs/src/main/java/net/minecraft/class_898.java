// Stand-in for Minecraft's class_898 (EntityRenderDispatcher): only the members WalksyLib calls.
package net.minecraft;

public class class_898 {
    // setRenderShadows: the stand-in draws no shadows.
    public void method_3948(boolean value) {
    }

    // render: vanilla entity models are not drawn by the stand-in.
    public <E extends class_1297> void method_62424(E entity, double x, double y, double z, float tickDelta,
                                                   class_4587 matrices, class_4597 vertexConsumers, int light) {
    }
}
