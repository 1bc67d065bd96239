// Stand-in for Minecraft's class_4069 (ParentElement): only the members WalksyLib calls.
package net.minecraft;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface class_4069 extends class_364 {
    void method_25395(@Nullable class_364 focused);

    List<? extends class_364> method_25396();
}
