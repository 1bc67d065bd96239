// Stand-in for Minecraft's class_773 (BlockModels): only the members WalksyLib calls.
package net.minecraft;

import java.util.List;

public class class_773 {
    // No block models are baked in the stand-in: every state gets the empty missing model and sprite.
    private static final class_1087 MISSING_MODEL = (state, face, random) -> List.of();
    private static final class_1058 MISSING_SPRITE =
            new class_1058(class_1059.field_5275, new class_7764(class_1047.method_4539()), 0.0F, 0.0F, 1.0F, 1.0F);

    // getModel
    public class_1087 method_3335(class_2680 state) {
        return MISSING_MODEL;
    }

    // getModelParticleSprite
    public class_1058 method_3339(class_2680 state) {
        return MISSING_SPRITE;
    }
}
