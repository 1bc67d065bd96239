// Stand-in for Mod Menu's ModsScreen: the mod list screen, one row per loaded mod.
package com.terraformersmc.modmenu.gui;

import com.terraformersmc.modmenu.gui.widget.ModListWidget;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.client.main.Mixins;

public class ModsScreen extends class_437 {
    private static final int LIST_TOP = 32;
    private static final int ROW_HEIGHT = 36;

    public ModsScreen() {
        super(class_2561.method_43471("modmenu.title"));
    }

    @Override
    protected void method_25426() {
        this.method_37063(new ModListWidget(this.field_22787, this.field_22789, this.field_22790 - LIST_TOP, LIST_TOP, ROW_HEIGHT));
    }

    // renderBackground: Mod Menu's own draws nothing here; ModsScreenMixin overwrites it with vanilla's.
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        if (Mixins.modsScreenBackground()) super.method_25420(context, mouseX, mouseY, delta);
    }
}
