/*
 * Forwards mouse button, scroll and file-drop input from class_312. The button and scroll hooks
 * fire just before the target calls class_9919.method_61939. The file-drop hook fires at the head
 * of method_29616.
 */
package main.walksy.lib.core.mixin.events;

import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.platform.WLInput;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public class MouseHandlerMixin {
    @Inject(method = "method_1601", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9919;method_61939()V"))
    public void onButton(long windowHandle, int button, int action, int modifiers, CallbackInfo callback) {
        // WLInput records the button first, then the library's mouse handler, then public
        // listeners. Only WLInput and the listeners receive the modifiers.
        WLInput.mouseButton(button, action, modifiers);
        WalksyLib.getInstance().getMouseHandler().onButton(button, action);
        WalksyLibEvents.MOUSE_BUTTON_INPUT.invoker().button(button, action, modifiers);
    }

    @Inject(method = "method_1598", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9919;method_61939()V"))
    public void onScroll(long windowHandle, double xOffset, double yOffset, CallbackInfo callback) {
        // Scroll goes only to event listeners; no library handler is called here.
        WalksyLibEvents.MOUSE_SCROLL_INPUT.invoker().scroll(xOffset, yOffset);
    }

    @Inject(method = "method_29616", at = @At("HEAD"))
    public void onDropFile(long windowHandle, List<Path> files, int failedFiles, CallbackInfo callback) {
        // The library sees the dropped paths before listeners do, and failedFiles is passed only
        // to listeners.
        WalksyLib.getInstance().onFileDrop(files);
        WalksyLibEvents.FILE_DROP.invoker().dropFile(files, failedFiles);
    }
}
