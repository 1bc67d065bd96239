// Stand-in for Minecraft's class_1087 (BakedModel): only the members WalksyLib calls.
package net.minecraft;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface class_1087 {
    // getQuads
    List<class_777> method_4707(@Nullable class_2680 state, @Nullable class_2350 face, class_5819 random);
}
