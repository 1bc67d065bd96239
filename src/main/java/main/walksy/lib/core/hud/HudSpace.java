package main.walksy.lib.core.hud;

import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.api.hud.HudPlacement;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_310;

/**
 * Positioning for a {@link HudElement}, anchored to a screen edge/corner/centre so it stays put
 * across resolutions and GUI scales. Position is stored as (anchor fraction, pixel offset from
 * that anchor) per axis, plus a scale.
 */
public final class HudSpace implements HudPlacement {

    private String id;
    private final String name;
    private final HudElement element;

    /** Anchor fraction per axis: 0, 0.5 or 1, quantising to the nearest edge, centre or far edge. */
    private float anchorX = 0.5f;
    private float anchorY = 0.5f;
    /** Pixel offset from the anchor, measured in the same axis. */
    private float offsetX;
    private float offsetY;
    /** Uniform scale multiplier; the element's footprint is {@code base size * scale}. */
    private float scale = 1f;

    /** Pixel slack within which an element snaps onto its anchor line (never when nudged). */
    private static final float SNAP = 2.5f;

    /** A legacy screen-fraction position awaiting one-time migration to the anchor model. */
    private boolean legacy;
    private float legacyX;
    private float legacyY;

    private static final float MIN_SCALE = 0.25f;
    private static final float MAX_SCALE = 8f;

    public HudSpace(String id, String name, HudElement element) {
        this.id = id;
        this.name = name;
        this.element = element;
        this.offsetX = element.defaultOffsetX();
        this.offsetY = element.defaultOffsetY();
    }

    @Override
    public String id() {
        return id;
    }

    /** Whether this element has a save id. */
    public boolean isBound() {
        return id != null;
    }

    /** Assigns the save id. */
    void bind(String id) {
        this.id = id;
    }

    public String name() {
        return name;
    }

    @Override
    public boolean visible() {
        return element.visible();
    }

    public HudElement element() {
        return element;
    }

    public float scale() {
        return scale;
    }

    /**
     * Sets the scale multiplier, quantised to the element's {@linkplain HudElement#scaleStep() step}
     * (when non-zero) so persisted values are tidy, and clamped to a sane range.
     */
    public void setScale(float scale) {
        float step = element.scaleStep();
        float s = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        if (step > 0f) {
            s = Math.max(step, Math.round(s / step) * step);
            s = Math.min(MAX_SCALE, s);
        }
        this.scale = s;
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    public float anchorX() {
        resolveLegacy();
        return anchorX;
    }

    public float anchorY() {
        resolveLegacy();
        return anchorY;
    }

    public float offsetX() {
        resolveLegacy();
        return offsetX;
    }

    public float offsetY() {
        resolveLegacy();
        return offsetY;
    }

    /** Whether nothing about this element differs from its code-provided spot, so persisting it is pointless. */
    public boolean isDefault() {
        resolveLegacy();
        return anchorX == 0.5f && anchorY == 0.5f
                && offsetX == element.defaultOffsetX() && offsetY == element.defaultOffsetY()
                && scale == 1f;
    }

    /** Reverts the element to its code-provided position and scale. */
    public void reset() {
        legacy = false;
        legacyX = 0f;
        legacyY = 0f;
        this.anchorX = 0.5f;
        this.anchorY = 0.5f;
        this.offsetX = element.defaultOffsetX();
        this.offsetY = element.defaultOffsetY();
        this.scale = 1f;
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    /**
     * Places the element by anchor-model fractions (snapped to 0, 0.5 or 1) and offsets directly,
     * rather than deriving them from an on-screen position.
     */
    void setAnchored(float anchorX, float anchorY, float offsetX, float offsetY) {
        this.legacy = false;
        this.anchorX = snapAnchor(anchorX);
        this.anchorY = snapAnchor(anchorY);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** Marks this element as holding a legacy (pre-anchor) position, fraction of the screen, to migrate on first use. */
    void setLegacyFraction(float x, float y) {
        this.legacy = true;
        this.legacyX = x;
        this.legacyY = y;
    }

    boolean isLegacy() {
        return legacy;
    }

    float legacyX() {
        return legacyX;
    }

    float legacyY() {
        return legacyY;
    }

    /**
     * Places the element by absolute top-left screen pixels. Each axis is anchored to whichever of
     * start edge, centre or end edge the element sits nearest; the offset snaps to 0 when within
     * {@link #SNAP} px of that anchor's line.
     */
    public void setScreenPosition(float screenX, float screenY) {
        legacy = false;
        float sw = screenWidth();
        float sh = screenHeight();
        float w = width();
        float h = height();

        // Clamp to the visible screen, then resolve each axis as (anchor, residual offset):
        // the offset is rounded to a half pixel and snapped to exactly 0 when near the anchor,
        // so corner/edge/centre placements keep following the screen.
        float clampedX = onScreen(screenX, w, sw);
        float clampedY = onScreen(screenY, h, sh);
        anchorX = pickAnchor(clampedX, w, sw);
        anchorY = pickAnchor(clampedY, h, sh);
        offsetX = snapToAnchor(subPixel(clampedX - anchoredX(sw, w)));
        offsetY = snapToAnchor(subPixel(clampedY - anchoredY(sh, h)));
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    private static float snapToAnchor(float offset) {
        return Math.abs(offset) <= SNAP ? 0f : offset;
    }

    /** Rounds to the nearest half pixel. */
    private static float subPixel(float offset) {
        return Math.round(offset * 2f) / 2f;
    }

    /** Whether this axis sits exactly flush on its anchor line. */
    public boolean isOnAnchorX() {
        resolveLegacy();
        return offsetX == 0f;
    }

    /** Whether this axis sits exactly flush on its anchor line. */
    public boolean isOnAnchorY() {
        resolveLegacy();
        return offsetY == 0f;
    }

    /** Shifts the element within the screen, keeping its current anchors and never snapping it onto them. */
    public void nudge(float dx, float dy) {
        resolveLegacy();
        float sw = screenWidth();
        float sh = screenHeight();
        float w = width();
        float h = height();
        float x = onScreen(anchoredX(sw, w) + offsetX + dx, w, sw);
        float y = onScreen(anchoredY(sh, h) + offsetY + dy, h, sh);
        offsetX = subPixel(x - anchoredX(sw, w));
        offsetY = subPixel(y - anchoredY(sh, h));
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    /** The axis anchor (0=left/top, 0.5=centre, 1=right/bottom) whose line an edge sits nearest. */
    private static float pickAnchor(float edge, float size, float screen) {
        float toLow = Math.abs(edge);
        float toHigh = Math.abs(screen - size - edge);
        float toCenter = Math.abs(edge + size / 2f - screen / 2f);
        if (toCenter <= toLow && toCenter <= toHigh) return 0.5f;
        return toLow <= toHigh ? 0f : 1f;
    }

    /** Keeps an edge position inside the visible screen. */
    private static float onScreen(float edge, float size, float screen) {
        float maxX = screen - size;
        return Math.max(Math.min(0f, maxX), Math.min(Math.max(0f, maxX), edge));
    }

    /** Snaps a raw fraction to the nearest anchor: 0, 0.5 or 1. */
    private static float snapAnchor(float fraction) {
        if (fraction <= 0.25f) return 0f;
        return fraction >= 0.75f ? 1f : 0.5f;
    }

    private void resolveLegacy() {
        if (!legacy) {
            return;
        }
        float sw = screenWidth();
        float sh = screenHeight();
        // Migrate once a real screen size exists; until then keep the legacy values untouched.
        if (sw <= 1f || sh <= 1f) {
            return;
        }
        legacy = false;
        setScreenPosition(legacyX * sw, legacyY * sh);
    }

    /** Screen-space x of this element's top-left corner. */
    @Override
    public float screenX() {
        resolveLegacy();
        float sw = screenWidth();
        float w = width();
        return onScreen(anchoredX(sw, w) + offsetX, w, sw);
    }

    @Override
    public float screenY() {
        resolveLegacy();
        float sh = screenHeight();
        float h = height();
        return onScreen(anchoredY(sh, h) + offsetY, h, sh);
    }

    private float anchoredX(float sw, float w) {
        return (float) Math.floor(anchorX * (sw - w));
    }

    private float anchoredY(float sh, float h) {
        return (float) Math.floor(anchorY * (sh - h));
    }

    @Override
    public float width() {
        return Math.max(1f, element.width(scale));
    }

    @Override
    public float height() {
        return Math.max(1f, element.height(scale));
    }

    private static float screenWidth() {
        return Math.max(1, class_310.method_1551().method_22683().method_4486());
    }

    private static float screenHeight() {
        return Math.max(1, class_310.method_1551().method_22683().method_4502());
    }

    /** Draws the element at this space's position and scale. */
    public void render(WLGraphics2D graphics, boolean editing) {
        element.render(graphics, screenX(), screenY(), scale, editing);
    }
}
