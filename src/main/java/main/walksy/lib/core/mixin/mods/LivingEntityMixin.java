/*
 * Forwards status bytes received by players to the shield tracker, which decides which status
 * values matter; other living entities are ignored.
 */
package main.walksy.lib.core.mixin.mods;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public class LivingEntityMixin {

    @Inject(method = "method_5711", at = @At("HEAD"))
    public void onHandleStatusUpdate(byte status, CallbackInfo ci) {

        // The cast goes through Object because the mixin class is not a subtype of the target at
        // compile time.
        class_1309 entity = (class_1309) (Object) this;

        if (entity instanceof class_1657 player) {
            WalksyLib.getInstance().getShieldStateData().handleEntityStatus(player, status);
        }
    }
}
