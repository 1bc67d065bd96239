/*
 * Mirrors every scissor enable and disable made through RenderSystem into VanillaScissor, so that
 * class holds the same scissor state the game sets. Both hooks run at the head, before the
 * original call.
 */
package main.walksy.lib.core.mixin.core.render;

import com.mojang.blaze3d.systems.RenderSystem;

import main.walksy.lib.core.render.gpu.VanillaScissor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderSystem.class)
public abstract class VanillaScissorMixin {
    @Inject(method = "enableScissor", at = @At("HEAD"))
    private static void walksylib$trackScissor(int x, int y, int width, int height, CallbackInfo callback) {
        // Receives the same rectangle arguments before the original method applies them.
        VanillaScissor.enable(x, y, width, height);
    }

    @Inject(method = "disableScissor", at = @At("HEAD"))
    private static void walksylib$trackNoScissor(CallbackInfo callback) {
        VanillaScissor.disable();
    }
}
