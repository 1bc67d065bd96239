package main.walksy.lib.core.render;

import com.terraformersmc.modmenu.gui.widget.ModListWidget;
import com.terraformersmc.modmenu.util.mod.Mod;

import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.widget.ModWidget;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.MathUtils;

/**
 * The liquid-glass highlight behind a WalksyLib-based mod's Mod Menu row: it fades in on hover, stays while
 * the row is selected, and is the shape the config panel morphs out of when the row opens it.
 */
public final class ModListEntryContentExtractor {

    /** The row highlight's material; the panel blends from it as it opens. */
    public static final GlassStyle STYLE = ModWidget.rowStyle();

    private static final float CORNER_RADIUS = 4f;
    private static final float HOVER_SPEED = 14f, HOVER_HIGHLIGHT = 0.5f;

    private final GlassStyle style = STYLE.copy().fadeKey(System.identityHashCode(this));
    private float highlight;

    public ModListEntryContentExtractor(Mod mod, ModListWidget list) {
    }

    /** The row's rounded rectangle, in GUI px. */
    public static LiquidRect highlightRect(int left, int top, int right, int bottom) {
        return new LiquidRect(left, top, right - left, bottom - top, CORNER_RADIUS);
    }

    public void extract(WLGraphics2D graphics, int left, int top, int right, int bottom, boolean hovered,
                        boolean selected, float delta) {
        float target = selected ? 1f : hovered ? HOVER_HIGHLIGHT : 0f;
        highlight = MathUtils.approach(highlight, target, HOVER_SPEED, WLRenderSystem.frameDeltaSeconds());
        if (highlight <= 0.004f) return;
        LiquidRect r = highlightRect(left, top, right, bottom);
        graphics.glass().dimensions(r.x(), r.y(), r.w(), r.h()).cornerRadius(r.cornerRadius())
                .style(style.copy().opacity(style.getOpacity() * highlight)).hover(hovered ? 1f : 0f).extract();
    }
}
