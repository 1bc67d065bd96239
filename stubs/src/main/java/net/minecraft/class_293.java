// Stand-in for Minecraft's class_293 (VertexFormat): only the members WalksyLib calls.
package net.minecraft;

import java.util.List;

public class class_293 {
    private final List<String> attributeNames;

    public class_293(List<String> attributeNames) {
        this.attributeNames = List.copyOf(attributeNames);
    }

    // getAttributeNames
    public List<String> method_34445() {
        return this.attributeNames;
    }

    // Stand-in for VertexFormat.DrawMode.
    public enum class_5596 {
        field_27382 // QUADS
    }
}
