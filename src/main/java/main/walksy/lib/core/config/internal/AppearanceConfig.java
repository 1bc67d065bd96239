/*
 * Holds WalksyLib's appearance settings in plain fields that start at their defaults. `config()`
 * builds, once, a Config whose options read and write those same fields through lambdas, then
 * loads it; `save()` writes it only after that has happened. Style changes go through `setStyle`,
 * so an open panel can defer the swap. UI Scale and Sidebar Categories also call
 * `WalksyLibPanelScreen.applyAppearance` on change.
 */
package main.walksy.lib.core.config.internal;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.style.UiStyle;

/**
 * WalksyLib's Appearance page. The renderers read the settings every frame through the accessors,
 * which give the defaults until the page is built and loaded.
 */
public final class AppearanceConfig {

    public static final String CATEGORY = "Appearance";

    private UiStyle style = UiStyle.LIQUID;
    private float uiScale = 1f;
    private boolean sidebarCategories;
    private WLColor panelTint = new WLColor(255, 255, 255);
    private WLColor sidebarTint = new WLColor(255, 255, 255);
    private WLColor tabBarTint = new WLColor(118, 118, 128);
    private int blur = 100;
    private boolean focusRing = true;
    private WLColor toastTint = new WLColor(255, 255, 255);
    private float toastOpacity = 1f;
    private float toastTime = 1f;

    private Config config;

    // Built and loaded on first use.
    public Config config() {
        if (config == null) {
            // The null check makes build and load run only on the first call; later calls return
            // the same instance.
            config = build();
            config.load();
        }
        return config;
    }

    public void save() {
        // Before `config()` has run nothing is built, so this does nothing rather than writing
        // defaults.
        if (config != null) {
            config.save();
        }
    }

    // The style the settings ask for. An open panel switches to it halfway through its crossfade.
    public UiStyle targetStyle() {
        return style;
    }

    public float uiScale() {
        return uiScale;
    }

    public boolean sidebarCategories() {
        return sidebarCategories;
    }

    public int panelTint() {
        // Masks off alpha to give 0xRRGGBB; white (255,255,255) yields 0xFFFFFF.
        return panelTint.getRGB() & 0xFFFFFF;
    }

    public int sidebarTint() {
        return sidebarTint.getRGB() & 0xFFFFFF;
    }

    public int tabBarTint() {
        return tabBarTint.getRGB() & 0xFFFFFF;
    }

    public int toastTint() {
        return toastTint.getRGB() & 0xFFFFFF;
    }

    public float toastOpacityScale() {
        return toastOpacity;
    }

    public float toastTimeScale() {
        return toastTime;
    }

    public boolean focusRing() {
        return focusRing;
    }

    // The blur a glass style gets: its own radius scaled by the Blur setting (0 turns blur off).
    public int blurRadius(int requested, int layer) {
        // Blur works as a percentage: requested 12 at Blur 150 gives round(12 * 150 / 100f) = 18,
        // and Blur 0 gives 0.
        return Math.round(requested * blur / 100f);
    }

    private void setStyle(UiStyle next) {
        // An open panel crossfades and applies the style at the midpoint; otherwise it applies now.
        if (!WalksyLibPanelScreen.swapAppearance(() -> style = next)) {
            style = next;
        }
    }

    private Config build() {
        // Each getter and setter closes over this instance's fields. Each default passed here
        // repeats that field's initial value.
        OptionGroup layout = OptionGroup.builder("Layout")
                .option(Options.ofEnum("Style", () -> style, UiStyle.LIQUID, this::setStyle, UiStyle.class).build())
                .option(Options.ofNumber("UI Scale", () -> uiScale, 1f, value -> uiScale = value)
                        .range(0.75f, 1.5f).increment(0.05f)
                        .onChange(WalksyLibPanelScreen::applyAppearance).build())
                .option(Options.ofBoolean("Sidebar Categories", () -> sidebarCategories, false, value -> sidebarCategories = value)
                        .onChange(WalksyLibPanelScreen::applyAppearance).build())
                .build();
        OptionGroup glass = OptionGroup.builder("Glass")
                .option(Options.ofColor("Panel Tint", () -> panelTint, new WLColor(255, 255, 255), value -> panelTint = value).build())
                .option(Options.ofColor("Sidebar Tint", () -> sidebarTint, new WLColor(255, 255, 255), value -> sidebarTint = value).build())
                .option(Options.ofColor("Tab Bar Tint", () -> tabBarTint, new WLColor(118, 118, 128), value -> tabBarTint = value).build())
                .option(Options.ofNumber("Blur", () -> blur, 100, value -> blur = value).range(0, 200).build())
                .option(Options.ofBoolean("Focus Ring", () -> focusRing, true, value -> focusRing = value).build())
                .build();
        OptionGroup toasts = OptionGroup.builder("Toasts")
                .option(Options.ofColor("Toast Tint", () -> toastTint, new WLColor(255, 255, 255), value -> toastTint = value).build())
                .option(Options.ofNumber("Toast Opacity", () -> toastOpacity, 1f, value -> toastOpacity = value)
                        .range(0f, 2f).increment(0.05f).build())
                .option(Options.ofNumber("Toast Duration", () -> toastTime, 1f, value -> toastTime = value)
                        .range(0.5f, 3f).increment(0.1f).build())
                .build();
        // Saved under the library's shared "walksylib" file, the same path and file
        // ChangelogConfig uses, in the Appearance category.
        return Config.builder()
                .path(PathUtils.ofLibraryDir("walksylib"))
                .sharedFile()
                .category(Category.builder(CATEGORY).library().group(layout).group(glass).group(toasts).build())
                .build();
    }
}
