// Stand-in for Minecraft's class_636 (ClientPlayerInteractionManager): only the members WalksyLib calls.
package net.minecraft;

public class class_636 {
    // attackEntity: no server to send the attack to in the stand-in game.
    public void method_2918(class_1657 player, class_1297 target) {
    }
}
