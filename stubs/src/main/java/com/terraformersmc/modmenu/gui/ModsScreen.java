// Stand-in for Mod Menu's ModsScreen: only the type WalksyLib's mixin extends.
package com.terraformersmc.modmenu.gui;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class ModsScreen extends class_437 {
    public ModsScreen() {
        super(class_2561.method_43471("modmenu.title"));
    }
}
