/*
 * Lets preview rendering replace the render target returned by class_310's method_1522. The
 * original method is skipped whenever a redirected target exists.
 */
package main.walksy.lib.core.mixin.core.render.preview;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.preview.PreviewItems;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public abstract class MainRenderTargetMixin {
    @Inject(method = "method_1522", at = @At("HEAD"), cancellable = true)
    private void walksylib$redirectPreviewEntity(CallbackInfoReturnable<class_276> callback) {
        class_276 entityTarget = WalksyLib.getInstance().getPreviewEntities().redirectedTarget();
        // The preview-entity target takes priority, and the item target is consulted only when the
        // entity one is null. With both null, the original method runs and returns its own target.
        class_276 redirected = entityTarget != null ? entityTarget : PreviewItems.redirectedTarget();
        if (redirected != null) callback.setReturnValue(redirected);
    }
}
