/*
 * Reports each attack made through the game-mode hook to the shield tracker when the target is a
 * player, so that a later shield-break sound can be matched to that target.
 */
package main.walksy.lib.core.mixin.mods;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_636.class)
public class MultiPlayerGameModeMixin {

    @Inject(method = "method_2918", at = @At("HEAD"))
    public void onAttackEntity(class_1657 player, class_1297 target, CallbackInfo ci) {
        // Non-player targets are ignored because the tracker only keys players.
        if (target instanceof class_1657 targetPlayer) {
            WalksyLib.getInstance().getShieldStateData().handlePlayerAttack(targetPlayer);
        }
    }
}
