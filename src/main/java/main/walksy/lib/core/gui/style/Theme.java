package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_3532;

/**
 * The colour and material palette of the WalksyLib UI. Colours are ARGB with full alpha unless the name says
 * otherwise (the label greys carry their own alpha, {@code *Argb} are translucent fills); glass tint consumers
 * read only their RGB. The vanilla look is dark, the Liquid look light.
 */
public enum Theme {
    LIGHT(false),
    DARK(true);

    /** Highest tint alpha the glass shader takes (GlassStyle's ceiling). */
    private static final float TINT_ALPHA_CEILING = 1.25f;

    private final boolean dark;

    Theme(boolean dark) {
        this.dark = dark;
    }

    /** The active theme: dark while the Minecraft style is applied. Safe before WalksyLib starts. */
    public static Theme get() {
        return UiStyle.minecraft() ? DARK : LIGHT;
    }

    /** Maps a nominal opacity (0..1) onto the glass tint alpha scale. */
    public static float tintAlpha(float nominal) {
        return class_3532.method_15363(nominal, 0f, 1f) * TINT_ALPHA_CEILING;
    }

    private int pick(int light, int dark) {
        return this.dark ? dark : light;
    }

    private float pick(float light, float dark) {
        return this.dark ? dark : light;
    }

    public boolean isDark() { return dark; }

    // ---- labels ----
    public int label() { return pick(0xFF000000, 0xFFFFFFFF); }
    public int secondaryLabel() { return pick(0x993C3C43, 0x99EBEBF5); }
    public int tertiaryLabel() { return pick(0x4D3C3C43, 0x4DEBEBF5); }
    public int separator() { return pick(0x4A3C3C43, 0x99545458); }
    public int accent() { return pick(0xFF007AFF, 0xFF0A84FF); }
    public int accentRgb() { return accent() & 0xFFFFFF; }
    public int onAccent() { return 0xFFFFFFFF; }
    public int destructive() { return pick(0xFFFF3B30, 0xFFFF453A); }

    /** Apple's twelve system colours: red, orange, yellow, green, mint, teal, cyan, blue, indigo, purple, pink, brown. */
    public int[] systemPalette() {
        return dark
                ? new int[]{0xFFFF453A, 0xFFFF9F0A, 0xFFFFD60A, 0xFF30D158, 0xFF63E6E2, 0xFF40C8E0,
                        0xFF64D2FF, 0xFF0A84FF, 0xFF5E5CE6, 0xFFBF5AF2, 0xFFFF375F, 0xFFAC8E68}
                : new int[]{0xFFFF3B30, 0xFFFF9500, 0xFFFFCC00, 0xFF34C759, 0xFF00C7BE, 0xFF30B0C7,
                        0xFF32ADE6, 0xFF007AFF, 0xFF5856D6, 0xFFAF52DE, 0xFFFF2D55, 0xFFA2845E};
    }

    // ---- surfaces and fills ----
    public int flatSurface() { return pick(0xFFF2F2F7, 0xFF1C1C1E); }
    public int cardSurface() { return pick(0xFFFFFFFF, 0xFF2C2C2E); }
    public int cardFill() { return pick(0xFFFFFFFF, 0xFF1C1C1E); }
    public float cardFillAlpha() { return pick(0.55f, 0.45f); }
    public int cardFillArgb() { return ColorUtils.withAlpha(cardFill(), cardFillAlpha()); }
    public int hoverFillArgb() { return pick(0x14000000, 0x1FFFFFFF); }
    public int menuTint() { return pick(0xFFFFFFFF, 0xFF1C1C1E); }
    public float menuTintAlpha() { return pick(0.6f, 0.55f); }
    public int controlTint() { return 0xFF787880; }
    public float controlTintAlpha() { return pick(0.2f, 0.36f); }
    public float fillPrimary() { return pick(0.2f, 0.36f); }
    public float fillTertiary() { return pick(0.12f, 0.24f); }
    public int fieldTint() { return 0xFF767680; }
    public float fieldTintAlpha() { return pick(0.12f, 0.24f); }
    public int pillTint() { return pick(0xFFFFFFFF, 0xFF3A3A3C); }
    public float pillTintAlpha() { return pick(0.5f, 0.4f); }
    public int selectedRowTint() { return accentRgb(); }
    public float selectedRowTintAlpha() { return pick(0.18f, 0.28f); }
    public int trackFill() { return 0xFF787880; }
    public float trackFillAlpha() { return pick(0.2f, 0.32f); }
    public int trackFillSolid() { return pick(0xFFE9E9EA, 0xFF39393D); }
    public int knobBody() { return 0xFFFFFFFF; }
    public float panelTintAlpha() { return pick(0.22f, 0.35f); }
    public float sidebarTintAlpha() { return pick(0.18f, 0.3f); }

    // ---- checkerboards (alpha previews, pixel grid) ----
    public int checkerLight() { return pick(0xFFFFFFFF, 0xFF8E8E93); }
    public int checkerDark() { return pick(0xFFD1D1D6, 0xFF48484A); }
    public int checkerMean() { return ColorUtils.lerpColor(checkerLight(), checkerDark(), 0.5f); }
    public int gridCheckerLight() { return pick(0xFFE5E5EA, 0xFF3A3A3C); }
    public int gridCheckerDark() { return pick(0xFFD1D1D6, 0xFF2C2C2E); }

    // ---- glass material ----
    public float chroma() { return pick(0.35f, 0.25f); }
    public float toneFloor() { return pick(0.18f, 0.05f); }
    public float toneCeiling() { return pick(0.95f, 0.6f); }
    public float edgeDarken() { return pick(0.2f, 0.3f); }
    public int edgeDarkenColor() { return 0xFF000000; }
    public float chromeEdgeDarken() { return pick(0.15f, 0.25f); }
    public float chromeGlareFactor() { return pick(0.5f, 0.35f); }
    public float innerShadow() { return pick(0.4f, 0.6f); }
    public int rimLightColor() { return 0xFFFFFFFF; }
    public float rimLightPanel() { return pick(0.35f, 0.25f); }
    public float rimLightChrome() { return pick(0.5f, 0.3f); }
    public float outlineWidth() { return 1f; }
    public float outlineAlpha() { return pick(0.25f, 0.2f); }
    public int shadowColor() { return 0xFF000000; }
    public float shadowAlpha() { return pick(0.18f, 0.4f); }
    public float shadowExpand() { return 8f; }
    public float shadowFactor() { return pick(0.25f, 0.4f); }
    public float shadowOffsetY() { return 3f; }
}
