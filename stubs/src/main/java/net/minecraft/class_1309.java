// Stand-in for Minecraft's class_1309 (LivingEntity): only the members WalksyLib calls.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    public float field_6241; // headYaw
    public float field_6259; // prevHeadYaw
    public float field_6283; // bodyYaw

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
    }

    // getEquippedStack: stand-in mobs carry nothing; players read their inventory.
    public class_1799 method_6118(class_1304 slot) {
        return class_1799.field_8037;
    }

    // getMainHandStack
    public class_1799 method_6047() {
        return this.method_6118(class_1304.field_6173);
    }

    // getOffHandStack
    public class_1799 method_6079() {
        return this.method_6118(class_1304.field_6171);
    }

    // isUsingItem: nothing in the stand-in starts using an item.
    public boolean method_6115() {
        return false;
    }

    // getWeaponStack
    public class_1799 method_59958() {
        return this.method_6047();
    }
}
