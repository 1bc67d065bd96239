// Stand-in for Minecraft's class_1297 (Entity): only the members WalksyLib calls.
package net.minecraft;

import java.util.UUID;

public abstract class class_1297 implements class_5568 {
    private static int nextId;

    private final class_1299<?> type;
    private final class_2945 dataTracker = new class_2945();
    private int id = ++nextId;
    protected UUID field_6021 = UUID.randomUUID(); // uuid
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    /**
     * The world argument is dropped, where vanilla's Entity keeps it.
     */
    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
    }

    // isInvisibleTo
    public boolean method_5756(class_1657 player) {
        return false;
    }

    // getId
    public int method_5628() {
        return this.id;
    }

    // setId
    public void method_5838(int id) {
        this.id = id;
    }

    // getDataTracker
    public class_2945 method_5841() {
        return this.dataTracker;
    }

    // getType
    public class_1299<?> method_5864() {
        return this.type;
    }

    // getPos
    public class_243 method_19538() {
        return new class_243(this.x, this.y, this.z);
    }

    // getX
    public double method_23317() {
        return this.x;
    }

    // getY
    public double method_23318() {
        return this.y;
    }

    // getZ
    public double method_23321() {
        return this.z;
    }

    // getYaw
    public float method_36454() {
        return this.yaw;
    }

    // getPitch
    public float method_36455() {
        return this.pitch;
    }

    // setYaw
    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    // setPitch
    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    @Override
    public UUID method_5667() {
        return this.field_6021;
    }

    // getBoundingBox: the type's size standing at the entity's position.
    @Override
    public class_238 method_5829() {
        // Built anew on each call, where vanilla's Entity returns a stored box.
        double half = this.type.width / 2.0;
        return new class_238(this.x - half, this.y, this.z - half, this.x + half, this.y + this.type.height,
                this.z + half);
    }
}
