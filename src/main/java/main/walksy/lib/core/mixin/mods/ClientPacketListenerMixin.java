/*
 * Passes sound packets received by the client to the library's sound-event handler along with a
 * position. Positional sound packets pass their own coordinates straight through. Entity-bound
 * sound packets are resolved to an entity in the client world, and that entity's current
 * coordinates are used.
 */
package main.walksy.lib.core.mixin.mods;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.class_1297;
import net.minecraft.class_2765;
import net.minecraft.class_2767;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public class ClientPacketListenerMixin {

    @Inject(method = "method_11146", at = @At("HEAD"))
    public void onSound(class_2767 packet, CallbackInfo ci) {
        // Runs at HEAD, so the handler is called before the packet's own handling.
        WalksyLib.getInstance().onSoundEvent(packet.method_11894(), packet.method_11890(), packet.method_11889(), packet.method_11893());
    }

    @Inject(method = "method_11125", at = @At("HEAD"))
    public void onSoundEntity(class_2765 packet, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();

        // Acts only when method_18854 reports true and a world is loaded, because the entity
        // lookup needs the world.
        if (mc.method_18854() && mc.field_1687 != null) {
            class_1297 entity = mc.field_1687.method_8469(packet.method_11883());

            // An id with no entity in the client world yields null, and the sound is dropped.
            if (entity != null) {
                WalksyLib.getInstance().onSoundEvent(packet.method_11882(), entity.method_23317(),
                        entity.method_23318(), entity.method_23321());
            }
        }
    }
}
