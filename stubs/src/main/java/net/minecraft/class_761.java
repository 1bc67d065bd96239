// Stand-in for Minecraft's class_761 (WorldRenderer): only the members WalksyLib calls.
package net.minecraft;

import java.util.List;

public class class_761 {
    // renderEntities: the stand-in draws no world.
    public void method_62207(class_4587 matrices, class_4597.class_4598 vertexConsumers, class_4184 camera,
                             class_9779 tickCounter, List<class_1297> entities) {
    }
}
