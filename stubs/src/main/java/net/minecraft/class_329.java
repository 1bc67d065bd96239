// Stand-in for Minecraft's class_329 (InGameHud): only the members WalksyLib calls.
package net.minecraft;

public class class_329 {
    // render: the vanilla HUD (hotbar, hearts, ...) is not drawn by the stand-in.
    public void method_1753(class_332 context, class_9779 tickCounter) {
    }
}
