/*
 * Before class_437's method_57734 runs, asks the glass uniforms to perform a screen blur using the
 * current GUI graphics wrapper.
 */
package main.walksy.lib.core.mixin.core.render.liquidglass.client;

import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public class ScreenRenderMixin {
    @Inject(method = "method_57734", at = @At("HEAD"))
    private void walksylib$takeOverBlur(CallbackInfo callback) {
        WLGraphics2D graphics = GuiContext.current();
        // When no graphics wrapper is current, no blur is requested. The original method runs
        // either way because this hook never cancels.
        if (graphics != null) WLRenderSystem.glassUniforms().requestScreenBlur(graphics);
    }
}
