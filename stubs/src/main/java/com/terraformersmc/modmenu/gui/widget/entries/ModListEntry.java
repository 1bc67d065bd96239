// Stand-in for Mod Menu's ModListEntry: one row of the mod list.
package com.terraformersmc.modmenu.gui.widget.entries;

import com.terraformersmc.modmenu.gui.widget.ModListWidget;
import com.terraformersmc.modmenu.util.mod.Mod;

import net.minecraft.class_332;
import net.minecraft.class_4280;
import net.minecraft.client.main.Mixins;

public class ModListEntry extends class_4280.class_4281<ModListEntry> {
    public final Mod mod;
    protected final ModListWidget list;

    public ModListEntry(Mod mod, ModListWidget list) {
        this.mod = mod;
        this.list = list;
        Mixins.modListEntryCreated(this, list);
    }

    public int getXOffset() {
        return 0;
    }

    @Override
    public void method_25343(class_332 context, int index, int y, int x, int rowWidth, int rowHeight, int mouseX,
                             int mouseY, boolean hovered, float delta) {
        Mixins.renderModListEntry(this, context, y, x, rowWidth, rowHeight, hovered, delta);
        // Mod Menu draws the icon, name and summary here; the stand-in draws nothing.
    }

    // mouseClicked: selects the row; a click on the selected row stands in for the row's config button.
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (this.list.method_25334() == this) this.openConfig();
        else this.list.method_25313(this);
        return true;
    }

    public void openConfig() {
        if (Mixins.openModConfig(this)) return;
        // Mod Menu opens the mod's own config screen here; the stand-in has none.
    }
}
