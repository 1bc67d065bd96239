// Stand-in for Minecraft's class_2767 (PlaySoundS2CPacket): a sound played at a position.
package net.minecraft;

public class class_2767 {
    private final class_6880<class_3414> sound;
    private final double x;
    private final double y;
    private final double z;

    /**
     * Coordinates stay exact; vanilla stores them in eighths of a block.
     */
    public class_2767(class_6880<class_3414> sound, double x, double y, double z) {
        this.sound = sound;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_6880<class_3414> method_11894() {
        return sound;
    }

    public double method_11890() {
        return x;
    }

    public double method_11889() {
        return y;
    }

    public double method_11893() {
        return z;
    }
}
