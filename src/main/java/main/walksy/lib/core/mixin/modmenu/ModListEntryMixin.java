/*
 * Adds extra drawing and a different click action to each mod-list row whose mod is this library
 * or is in the library's entry-point list. The constructor hook decides once whether the row
 * qualifies. The render hook stores the row bounds on every frame and hands drawing to a content
 * extractor. The click hook reuses those stored bounds as the panel's opening origin, so until the
 * row has been rendered once they are all zero.
 */
package main.walksy.lib.core.mixin.modmenu;

import com.terraformersmc.modmenu.gui.widget.ModListWidget;
import com.terraformersmc.modmenu.gui.widget.entries.ModListEntry;
import com.terraformersmc.modmenu.util.mod.Mod;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.ModListEntryContentExtractor;

import net.minecraft.class_332;
import net.minecraft.class_4280;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModListEntry.class)
public abstract class ModListEntryMixin extends class_4280.class_4281<ModListEntry> {
    @Shadow @Final public Mod mod;
    @Shadow @Final protected ModListWidget list;
    @Shadow public abstract int getXOffset();

    /**
     * Built once per row and reused on every frame.
     */
    @Unique private ModListEntryContentExtractor extractor;
    @Unique private boolean depends;
    @Unique private boolean isLibrary;
    @Unique private int rowLeft;
    @Unique private int rowContentTop;
    @Unique private int rowRight;
    @Unique private int rowBottom;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void init(final Mod mod, final ModListWidget list, final CallbackInfo ci) {
        // The library's own row always qualifies, even if its id is absent from the entry-point
        // list.
        this.isLibrary = "walksylib".equals(this.mod.getId());
        this.depends = this.isLibrary || WalksyLib.getInstance().getModEntryPointList().contains(this.mod.getId());
        this.extractor = new ModListEntryContentExtractor(this.mod, this.list);
    }

    @Inject(method = "method_25343", at = @At("HEAD"))
    public void renderIconGlass(class_332 drawContext, int index, int y, int x, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float delta, CallbackInfo ci) {
        // Bounds are stored before the early return below, so they stay current even while drawing
        // is skipped.
        this.rowLeft = x + getXOffset();
        this.rowContentTop = y;
        this.rowRight = x + getXOffset() + rowWidth;
        // Example: y=40 and rowHeight=32 give rowBottom=74, two past the row's nominal bottom.
        this.rowBottom = y + rowHeight + 2;

        // Unrelated mods get no extra drawing, and nothing is drawn while the library's panel
        // screen is the current screen.
        if (!this.depends || WLClient.screen() instanceof WalksyLibPanelScreen) {
            return;
        }

        // The selected flag compares the list's current selection with this row by identity.
        this.extractor.extract(
            GuiContext.graphics(drawContext),
            this.rowLeft,
            this.rowContentTop,
            this.rowRight,
            this.rowBottom,
            hovered,
            this.list.method_25334() == (Object) this,
            delta
        );
    }

    @Inject(method = "openConfig", at = @At("HEAD"), cancellable = true)
    private void openWalksyConfigOnClick(CallbackInfo ci) {
        // Unrelated mods fall through to the original config action.
        if (!this.depends) {
            return;
        }

        LiquidRect origin = ModListEntryContentExtractor.highlightRect(this.rowLeft, this.rowContentTop, this.rowRight, this.rowBottom);
        // The current screen is passed in first, as the parent of the new panel.
        WalksyLibPanelScreen screen = new WalksyLibPanelScreen(WLClient.screen(), this.mod.getName(), origin, ModListEntryContentExtractor.STYLE);
        // The library's own row opens the panel on all mods; any other qualifying row opens it
        // with that mod preselected.
        WLClient.setScreen(this.isLibrary ? screen.openOnAllMods() : screen.preselect(this.mod.getId()));
        // Cancelling stops the original openConfig from running after the panel opens.
        ci.cancel();
    }
}
