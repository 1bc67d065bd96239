// Stand-in for Minecraft's class_1657 (PlayerEntity): only the members WalksyLib calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    protected static final class_2940<Byte> field_7518 = new class_2940<>(17); // PLAYER_MODEL_PARTS

    private final GameProfile gameProfile;
    private final class_1661 inventory = new class_1661();
    private final class_1796 itemCooldownManager = new class_1796();

    public class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.gameProfile = profile;
        this.field_6021 = profile.getId();
        this.method_5841().method_12778(field_7518, (byte) 0);
    }

    // getGameProfile
    public GameProfile method_7334() {
        return this.gameProfile;
    }

    // getItemCooldownManager
    public class_1796 method_7357() {
        return this.itemCooldownManager;
    }

    // getInventory
    public class_1661 method_31548() {
        return this.inventory;
    }

    // getEquippedStack: hands read the selected and offhand slots, armor the armor slots.
    @Override
    public class_1799 method_6118(class_1304 slot) {
        return switch (slot) {
            // Reads the selected slot directly, so an out-of-range index throws where vanilla's
            // inventory returns the empty stack.
            case field_6173 -> this.inventory.field_7547.get(this.inventory.field_7545);
            case field_6171 -> this.inventory.field_7544.get(0);
            default -> this.inventory.field_7548.get(slot.entityId);
        };
    }
}
