// Stand-in for Minecraft's class_7764 (SpriteContents): a sprite's id (getId comes from class_1055.class_7769).
package net.minecraft;

public class class_7764 implements class_1055.class_7769 {
    private final class_2960 id;

    public class_7764(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 method_45816() {
        return id;
    }
}
