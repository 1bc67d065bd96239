// Stand-in for Mod Menu's ModListWidget: the mod list, one row per loaded mod, remembering the selected mod's id.
package com.terraformersmc.modmenu.gui.widget;

import com.terraformersmc.modmenu.gui.widget.entries.ModListEntry;
import com.terraformersmc.modmenu.util.mod.Mod;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4280;
import net.minecraft.client.main.Mixins;

import org.jetbrains.annotations.Nullable;

public class ModListWidget extends class_4280<ModListEntry> {
    @Nullable
    private String selectedModId;

    public ModListWidget(class_310 client, int width, int height, int y, int itemHeight) {
        super(client, width, height, y, itemHeight);
        // Mod Menu lists its own Mod wrappers of Fabric's mods; the stand-in adapts each container the same way.
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            this.method_25321(new ModListEntry(new Mod() {
                @Override
                public String getId() {
                    return container.getMetadata().getId();
                }

                @Override
                public String getName() {
                    return container.getMetadata().getName();
                }
            }, this));
        }
    }

    @Override
    public void method_25313(@Nullable ModListEntry entry) {
        super.method_25313(entry);
        this.selectedModId = entry == null ? null : entry.mod.getId();
    }

    // renderList: Mod Menu's own asks isSelectedEntry of each row for its selection box (vanilla drawing, which the
    // stand-in skips); ModListWidgetMixin redirects that call.
    @Override
    protected void method_25311(class_332 context, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < this.method_25396().size(); i++) Mixins.modListSelected(this.selectedModId, this.method_25332(i));
        super.method_25311(context, mouseX, mouseY, delta);
    }
}
