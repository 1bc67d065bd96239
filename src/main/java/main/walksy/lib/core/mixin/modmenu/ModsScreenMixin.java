/*
 * Replaces the mods screen's background drawing with two steps: the first runs only when the
 * client has no world loaded, and the second always runs.
 */
package main.walksy.lib.core.mixin.modmenu;

import com.terraformersmc.modmenu.gui.ModsScreen;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ModsScreen.class)
public abstract class ModsScreenMixin extends class_437 {
    protected ModsScreenMixin(class_2561 title) {
        super(title);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
        if (this.field_22787.field_1687 == null) {
            this.method_57728(graphics, delta);
        }

        this.method_57734();
    }
}
