package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.WalksyLib;

/**
 * The look of the WalksyLib UI: Apple-style liquid glass, or flat vanilla surfaces with the pixel font.
 */
public enum UiStyle {
    LIQUID,
    MINECRAFT;

    /** Whether the Minecraft style is in effect; false before WalksyLib is initialised. */
    public static boolean minecraft() {
        WalksyLib instance = WalksyLib.getInstanceOrNull();
        return instance != null && instance.getAppearancePage().targetStyle() == MINECRAFT;
    }
}
