// Stand-in for Minecraft's class_1796 (ItemCooldownManager): only the members WalksyLib calls.
package net.minecraft;

public class class_1796 {
    // Cooldowns come from server packets in vanilla; the stand-in game sends none.

    // isCoolingDown
    public boolean method_7904(class_1799 stack) {
        return this.method_7905(stack, 0.0F) > 0.0F;
    }

    // getCooldownProgress
    public float method_7905(class_1799 stack, float tickDelta) {
        return 0.0F;
    }
}
