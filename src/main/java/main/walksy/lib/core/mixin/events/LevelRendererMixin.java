/*
 * After class_761's method_62207 finishes, gives RENDER_3D listeners a 3D graphics object built
 * from the same pose stack, buffer source and tick counter.
 */
package main.walksy.lib.core.mixin.events;

import java.util.List;

import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.api.render.WLGraphics3D;

import net.minecraft.class_1297;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class LevelRendererMixin {
    @Inject(
            method = "method_62207",
            at = @At("TAIL")
    )
    private void onRenderEntities(
            class_4587 poseStack,
            class_4597.class_4598 bufferSource,
            class_4184 camera,
            class_9779 tickCounter,
            List<class_1297> renderedEntities,
            CallbackInfo callback
    ) {
        // A new wrapper is made for each call. The camera and the rendered-entity list are
        // received but not passed on.
        WLGraphics3D graphics = new WLGraphics3D(poseStack, bufferSource, tickCounter);
        WalksyLibEvents.RENDER_3D.invoker().render(graphics);
        // finish() runs once, after every listener has drawn through this wrapper.
        graphics.finish();
    }
}
