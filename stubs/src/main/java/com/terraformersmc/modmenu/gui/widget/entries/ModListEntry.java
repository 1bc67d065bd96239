// Stand-in for Mod Menu's ModListEntry: one row of the mod list.
package com.terraformersmc.modmenu.gui.widget.entries;

import com.terraformersmc.modmenu.gui.widget.ModListWidget;
import com.terraformersmc.modmenu.util.mod.Mod;

import net.minecraft.class_332;
import net.minecraft.class_4280;

public class ModListEntry extends class_4280.class_4281<ModListEntry> {
    public final Mod mod;
    protected final ModListWidget list;

    public ModListEntry(Mod mod, ModListWidget list) {
        this.mod = mod;
        this.list = list;
    }

    public int getXOffset() {
        return 0;
    }

    @Override
    public void method_25343(class_332 context, int index, int y, int x, int rowWidth, int rowHeight, int mouseX,
                             int mouseY, boolean hovered, float delta) {
        // Mod Menu draws the icon, name and summary here; the stand-in draws nothing.
    }

    public void openConfig() {
        // The stand-in Mod Menu has no config screens to open.
    }
}
