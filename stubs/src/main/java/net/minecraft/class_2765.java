// Stand-in for Minecraft's class_2765 (PlaySoundFromEntityS2CPacket): a sound played at an entity.
package net.minecraft;

public class class_2765 {
    private final class_6880<class_3414> sound;
    private final int entityId;

    public class_2765(class_6880<class_3414> sound, int entityId) {
        this.sound = sound;
        this.entityId = entityId;
    }

    public class_6880<class_3414> method_11882() {
        return sound;
    }

    public int method_11883() {
        return entityId;
    }
}
