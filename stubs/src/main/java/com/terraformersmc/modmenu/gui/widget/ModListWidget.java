// Stand-in for Mod Menu's ModListWidget: the mod list, remembering the selected mod's id.
package com.terraformersmc.modmenu.gui.widget;

import com.terraformersmc.modmenu.gui.widget.entries.ModListEntry;

import net.minecraft.class_310;
import net.minecraft.class_4280;

import org.jetbrains.annotations.Nullable;

public class ModListWidget extends class_4280<ModListEntry> {
    @Nullable
    private String selectedModId;

    public ModListWidget(class_310 client, int width, int height, int y, int itemHeight) {
        super(client, width, height, y, itemHeight);
    }

    @Override
    public void method_25313(@Nullable ModListEntry entry) {
        super.method_25313(entry);
        this.selectedModId = entry == null ? null : entry.mod.getId();
    }
}
