/*
 * Redirects the selected-row check made inside method_25311 so that it answers false for every row
 * whenever the selected mod id is this library or appears in its entry-point list.
 */
package main.walksy.lib.core.mixin.modmenu;

import com.terraformersmc.modmenu.gui.widget.ModListWidget;

import main.walksy.lib.core.WalksyLib;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ModListWidget.class)
public abstract class ModListWidgetMixin {
    @Shadow @Nullable private String selectedModId;
    @Shadow protected abstract boolean method_25332(int index);

    @Redirect(
            method = "method_25311",
            at = @At(value = "INVOKE", target = "Lcom/terraformersmc/modmenu/gui/widget/ModListWidget;method_25332(I)Z")
    )
    private boolean walksylib$hideSelection(final ModListWidget list, final int index) {
        // selectedModId may be null; the literal-first equals returns false for null.
        if ("walksylib".equals(this.selectedModId)
                || WalksyLib.getInstance().getModEntryPointList().contains(this.selectedModId)) {
            return false;
        }

        // Otherwise the original check runs with the same index.
        return this.method_25332(index);
    }
}
