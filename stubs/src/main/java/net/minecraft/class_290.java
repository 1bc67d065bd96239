// Stand-in for Minecraft's class_290 (VertexFormats): only the members WalksyLib calls.
package net.minecraft;

import java.util.List;

public class class_290 {
    public static final class_293 field_1592 = new class_293(List.of("Position")); // POSITION
    public static final class_293 field_1576 = new class_293(List.of("Position", "Color")); // POSITION_COLOR
    // POSITION_TEXTURE_COLOR
    public static final class_293 field_1575 = new class_293(List.of("Position", "UV0", "Color"));
}
