// Stand-in for Mixin's CallbackInfoReturnable: made only by the Mixin runtime, like CallbackInfo.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    public void setReturnValue(R returnValue) {
    }
}
