// Stand-in for Minecraft's class_1304 (EquipmentSlot): only the members WalksyLib calls.
package net.minecraft;

public enum class_1304 {
    field_6173(0), // MAINHAND
    field_6171(0), // OFFHAND
    field_6166(0), // FEET
    field_6172(1), // LEGS
    field_6174(2), // CHEST
    field_6169(3); // HEAD

    final int entityId;

    class_1304(int entityId) {
        this.entityId = entityId;
    }
}
