// Stand-in for Mixin's CallbackInfo: the handle an injected handler gets. Only the Mixin runtime makes one, and the
// stand-in game calls the mod's handler code directly (client/main/Mixins), so nothing here ever runs.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    public void cancel() {
    }
}
