/*
 * Shows one popover panel at a time, on the screen. The panel grows out of an anchor rectangle
 * through a LiquidMorph, draws its PopoverContent inside, and passes input on to it. Each open
 * variant sets a position mode and then calls openInternal. openInternal moves any current content
 * into a retiring slot with its own morph, so the old panel keeps closing while the new one opens.
 * extract must run every frame. It advances the retiring morph and the clocks, blends the glass
 * style, draws glass, bloom, scissored content and the trigger hand-off, then releases content
 * once its close has finished. A weak static registry of hosts lets callers ask whether any
 * popover is open or covers a point or region.
 */
package main.walksy.lib.core.gui.modal;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.liquid.LiquidMorph;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.liquid.MorphProfile;
import main.walksy.lib.core.gui.style.PopoverStyle;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;

import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public class PopoverHost {

    /**
     * Hosts join this set in openInternal and leave it only in extract after their content has
     * become null, so a host that was closed stays listed until its next frame. Weak keys let a
     * host that is no longer referenced drop out without being removed.
     */
    private static final Set<PopoverHost> OPEN_HOSTS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Checks isOpen() instead of set membership, because registered hosts may already have cleared
     * their content.
     */
    public static boolean anyOpen() {
        for (var host : OPEN_HOSTS) {
            if (host.isOpen()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hit-tests the target panel rectangle of each registered host, not the current morph shape,
     * so a popover still opening or closing counts at its full size.
     */
    public static boolean anyPanelContains(double mouseX, double mouseY) {
        for (var host : OPEN_HOSTS) {
            if (host.containsPoint(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only hosts on a layer strictly above the given one are counted, so a caller on layer 30
     * finds panels on layer 31 and up. Overlap is strict, so rectangles that only touch do not
     * count.
     */
    public static boolean anyPanelIntersects(float x0, float y0, float x1, float y1, int layer) {
        for (var host : OPEN_HOSTS) {
            if (host.panelLayer > layer && host.intersects(x0, y0, x1, y1)) {
                return true;
            }
        }
        return false;
    }

    public static final int PANEL_LAYER = 30;
    /**
     * Same value that contentLayer() returns for a host on the default layer.
     */
    public static final int CONTENT_LAYER = PANEL_LAYER + 1;

    /**
     * Layer the live panel glass is emitted on. Retiring content emits one layer lower, so a
     * replacement panel draws over the one closing behind it.
     */
    private final int panelLayer;
    private final MorphProfile morphProfile;

    /**
     * Callbacks the host calls on the shown content. Only extract and mouseClicked must be
     * implemented; every other method has a neutral default.
     */
    public interface PopoverContent {

        default PopoverStyle style() {
            return PopoverStyle.getDefault();
        }

        default int preferredWidth() {
            return 160;
        }

        default int preferredHeight() {
            return 120;
        }

        /**
         * Used only in anchored layout, as the space kept free at the right screen edge. Values
         * below screenMargin() are raised to the margin.
         */
        default float reserveRightPx() {
            return 0.0F;
        }

        /**
         * When positive, the emitted refraction factor is blended toward max(1, value) by
         * panelMix. Zero or negative leaves it unchanged.
         */
        default float panelRefractionFactor() {
            return 0.0F;
        }

        /**
         * Called each frame with the target panel rectangle. When the content rides the morph, the
         * mouse coordinates are mapped into that rectangle's space. revealT is the reveal amount
         * times hostAlpha, from 0 to 1.
         */
        void extract(WLGraphics2D g, int x, int y, int w, int h,
                     int mouseX, int mouseY, float delta, float revealT);

        /**
         * When non-null, the panel glass blends from this style to the host panel style while
         * opening, and back toward it while closing.
         */
        @Nullable
        default GlassStyle originStyle() {
            return null;
        }

        /**
         * Scales the panel's refraction strength in proportion to panelMix, through softenLens. A
         * value of 1 leaves the lens as it is.
         */
        default float lensScale() {
            return 1.0F;
        }

        /**
         * ARGB colour. Zero turns off both the outer bloom and the white core flash; the alpha
         * byte scales the outer bloom.
         */
        default int bloomColor() {
            return 0;
        }

        /**
         * When true, the panel keeps the origin style for its whole life, and panelMix stays 0.
         */
        default boolean keepsOriginStyle() {
            return false;
        }

        /**
         * Passed to morph.open, except for popovers opened through openFaded.
         */
        default boolean bouncyOpen() {
            return true;
        }

        /**
         * When true, content is scaled with the morph shape while opening and closing, instead of
         * being clipped at its full layout.
         */
        default boolean ridesContent() {
            return true;
        }

        @Nullable
        default MorphProfile morphProfile() {
            return null;
        }

        default boolean bridged() {
            return true;
        }

        /**
         * After the first layout, a resize keeps the current top edge, clamped to the screen,
         * instead of re-aligning to the anchor or re-centering.
         */
        default boolean growFromTop() {
            return false;
        }

        default void onCloseBegan() {
        }

        /**
         * Read every frame while not closing, and once when a close starts. A non-null result
         * replaces the anchor, so the morph follows a trigger that moves.
         */
        @Nullable
        default LiquidRect liveAnchor() {
            return null;
        }

        /**
         * When true, glass opacity is multiplied by one minus the landing amount, and that amount
         * is reported through landing(t).
         */
        default boolean landsOnAnchor() {
            return false;
        }

        default void landing(float t) {
        }

        default void hostAlpha(float alpha) {
        }

        /**
         * A negative value emits the glass on a single layer. Otherwise emitLanding cross-fades
         * the glass between the host layer and this layer.
         */
        default int landingLayer() {
            return -1;
        }

        default void extractLanding(WLGraphics2D g, LiquidRect currentGlass, float t) {
        }

        default void onClosed() {
        }

        /**
         * When true, a content whose morph has finished closing can stay alive until its hand-off
         * time runs out.
         */
        default boolean hasTriggerHandoff() {
            return false;
        }

        /**
         * true: the hand-off is timed by closeClock over HANDOFF_TICKS and drawn with a drifting,
         * shrinking pose. false: it fades in as the morph value falls below HANDOFF_ANCHOR_SPAN
         * and is drawn without a pose.
         */
        default boolean handoffRides() {
            return true;
        }

        default void extractTriggerHandoff(WLGraphics2D g, float t) {
        }

        /**
         * Only called for clicks inside the rounded target panel rectangle. The return value is
         * ignored, and the host reports the click as consumed.
         */
        boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH);

        /**
         * Returning true consumes an outside click and keeps the popover from closing.
         */
        default boolean mouseClickedOutside(MouseButtonEvent event, boolean doubleClick) {
            return false;
        }

        default boolean mouseDragged(MouseButtonEvent event, double dx, double dy, int panelX, int panelY, int panelW, int panelH) {
            return false;
        }

        default boolean mouseReleased(MouseButtonEvent event) {
            return false;
        }

        default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY, int panelX, int panelY, int panelW, int panelH) {
            return false;
        }

        default boolean keyPressed(KeyEvent event) {
            return false;
        }

        default boolean charTyped(CharacterEvent event) {
            return false;
        }
    }

    private static final float PANEL_CORNER_RADIUS = 14.0F;
    /**
     * While opening, content opacity rises from 0 at morph value 0.35 to 1 at 0.75, and is also
     * capped by animT / ALPHA_REVEAL_TICKS.
     */
    private static final float CONTENT_REVEAL_THRESHOLD = 0.35F;
    private static final float CONTENT_REVEAL_FULL = 0.75F;
    /**
     * While closing, reveal is (v - 0.35) / 0.5. Content is therefore gone at v ≤ 0.35 and fully
     * shown at v ≥ 0.85.
     */
    private static final float CLOSE_CONTENT_GONE = 0.35F;

    /**
     * A riding hand-off lasts 12 ticks. Its drift and rise settle over the first 12 × 0.6 = 7.2
     * ticks, through handoffMove.
     */
    private static final float HANDOFF_TICKS = 12.0F;
    private static final float HANDOFF_DRIFT = 0.1F;
    private static final float HANDOFF_RISE = 0.12F;
    private static final float HANDOFF_MOVE_FRACTION = 0.6F;
    /// Hand-off duration for contents whose hand-off does not ride the panel pose.
    private static final float HANDOFF_TICKS_FIXED = 7.0F;
    /**
     * A non-riding hand-off fades in over the last 0.12 of the morph value.
     */
    private static final float HANDOFF_ANCHOR_SPAN = 0.12F;
    /**
     * Landing distance, as a fraction of the anchor size, over which landingAmount goes from 0 to
     * 1.
     */
    private static final float LANDING_SPAN = 0.3F;

    public static final float SURFACE_TINT_ALPHA = 0.78F;
    public static final int SCREEN_MARGIN = 6;

    /**
     * Margin in scaled pixels. For example, a UI scale of 2 gives 12.
     */
    public static float screenMargin() {
        return SCREEN_MARGIN * WLScreen.uiScaleFactor();
    }

    /**
     * Flat tinted glass with blur, refraction, fresnel, glare, edge, rim and shadow effects
     * zeroed. Its refraction factor of 1 is the neutral value that softenLens blends toward.
     */
    public static GlassStyle surfaceStyle() {
        return new GlassStyle()
                .tint(Theme.get().cardSurface(), SURFACE_TINT_ALPHA)
                .blurRadius(0)
                .refractionReach(0.0F)
                .refractionThickness(0.0F)
                .refractionFactor(1.0F)
                .refractionDispersion(0.0F)
                .fresnelRange(0.0F)
                .fresnelHardness(0.0F)
                .fresnelFactor(0.0F)
                .glareRange(0.0F)
                .glareHardness(0.0F)
                .edgeDarken(0.0F)
                .brightEdge(0.0F)
                .rimLight(Theme.get().rimLightColor(), 0.0F)
                .shadow(0.0F, 0.0F, 0.0F, 0.0F)
                .shadowColor(Theme.get().shadowColor(), 0.0F);
    }

    /**
     * animT stops at this value. After that the panel counts as settled, and extract may resize
     * it.
     */
    private static final float DURATION_TICKS = 10.0F;
    private static final float CLOSE_GLASS_HOLD_UNTIL = 0.25F;
    /**
     * While closing, the style blend is (v - 0.05) / 0.2. The panel style stays fully in place
     * down to v = 0.25 and has turned into the origin style by v = 0.05.
     */
    private static final float CLOSE_STYLE_DONE = 0.05F;
    /**
     * Opening bloom fades as exp(-animT / 2.5), so it is about 0.37 of full strength at 2.5 ticks.
     */
    private static final float BLOOM_DECAY_TICKS = 2.5F;
    private static final float CORE_FLASH_DECAY_TICKS = 1.4F;
    private static final float CORE_FLASH_ALPHA = 0.95F;
    private static final float CORE_FLASH_RADIUS = 1.6F;
    private static final float CORE_FLASH_GROWTH = 1.2F;
    /**
     * While opening with an origin style, the style blends from origin to panel between animT 0.8
     * and 3.0.
     */
    private static final float FROST_START_TICKS = 0.8F;
    private static final float FROST_END_TICKS = 3.0F;
    private static final float ALPHA_REVEAL_TICKS = 4.0F;
    /**
     * Faded popovers ramp their opacity linearly over 4 ticks, both in and out.
     */
    private static final float FADE_TICKS = 4.0F;
    /**
     * Part of each half of the morph travel during which fadeLens keeps the lens at full strength.
     */
    private static final float LENS_ENDPOINT_HOLD = 0.35F;

    /**
     * travel is 0 at both ends of the morph and 1 at its midpoint. The part above 0.35 is remapped
     * to 0..1, and k is one minus its smoothstep. For example, settle 0.1 gives travel 0.2, so k =
     * 1 and the style is returned unchanged. Settle 0.5 gives travel 1, so k = 0: reach, bevel,
     * fold, thickness and dispersion become zero and the refraction factor becomes 1.
     */
    private static GlassStyle fadeLens(GlassStyle style, float settle) {
        float travel = Math.min(settle, 1.0F - settle) * 2.0F;
        float t = Math.max(0.0F, Math.min(1.0F, (travel - LENS_ENDPOINT_HOLD) / (1.0F - LENS_ENDPOINT_HOLD)));
        float k = 1.0F - t * t * (3.0F - 2.0F * t);
        if (k >= 0.999F) {
            return style;
        }
        return softenLens(style, k)
                .refractionReach(style.getRefractionReach() * k)
                .bevel(style.getBevelHeight() * k)
                .lensFold(style.getLensFold() * k);
    }

    /**
     * Returns origin.copy() at t ≤ 0 and a lerp otherwise. Blur radius is not interpolated: it
     * switches from origin to panel at t = 0.5.
     */
    private static GlassStyle styleAt(GlassStyle origin, GlassStyle panel, float t) {
        if (t <= 0.0F) {
            return origin.copy();
        }
        var s = GlassStyle.lerp(origin, panel, t);
        s.blurRadius(t < 0.5F ? origin.getBlurRadius() : panel.getBlurRadius());
        return s;
    }

    /**
     * Scales refraction thickness and dispersion by k, clamped at 0, and moves the factor toward
     * 1. For example, factor 1.5 with k = 0.4 becomes 1.2. k ≥ 1 returns the style untouched, so
     * it never strengthens the lens.
     */
    private static GlassStyle softenLens(GlassStyle style, float k) {
        if (k >= 1.0F) {
            return style;
        }
        float clamped = Math.max(0.0F, k);
        return style
                .refractionThickness(style.getRefThickness() * clamped)
                .refractionDispersion(style.getRefDispersion() * clamped)
                .refractionFactor(1.0F + (style.getRefFactor() - 1.0F) * clamped);
    }

    /**
     * Built once in the constructor from the bevel knob style and the theme menu tint. Each frame
     * it is scaled by the UI scale factor.
     */
    private final GlassStyle panelStyle;

    /**
     * Morph of the live content. retireCurrent swaps it out, so this field does not keep the same
     * object across opens.
     */
    private LiquidMorph morph = new LiquidMorph();

    /**
     * Hand-off value drawn on the last frame. Because of it, the frame on which the hand-off drops
     * to 0 still draws once with t = 0.
     */
    private float handoffEmitted;

    /**
     * Content replaced while it was still closing. extractRetiring keeps drawing it until its
     * morph and hand-off finish.
     */
    private PopoverContent retiring;

    private LiquidMorph retiringMorph;

    /**
     * Morph taken back from a finished retire and reused by the next retireCurrent. The host
     * therefore alternates between two morphs instead of allocating one per open.
     */
    private LiquidMorph spareMorph;

    private float retiringClock;

    private LiquidRect retiringAnchor;

    /**
     * Panel center at the moment the retiring content began to close. Its hand-off drifts from
     * here toward the anchor.
     */
    private float retiringFromCx, retiringFromCy;

    /**
     * Non-null while open, closing, or lingering for a hand-off. Null means closed.
     */
    private PopoverContent content;

    /**
     * Target rectangle the morph grows to from the anchor. Input hit-tests and the content layout
     * use it.
     */
    private LiquidRect panelRect;

    private LiquidRect anchor;
    private int screenW, screenH;

    private PositionMode positionMode = PositionMode.ANCHORED;
    private int boundsX, boundsY;
    private int boundsW, boundsH;
    private float explicitX, explicitY;

    private float bloomCx, bloomCy, bloomSeedRadius;
    /**
     * Ticks since open, stopped at DURATION_TICKS.
     */
    private float animT;
    /**
     * Ticks since close() or retireCurrent started the close.
     */
    private float closeClock;
    private boolean fading;
    /**
     * Clamped to 0..1 by setHostAlpha. It multiplies the glass opacity, the glows and the content
     * reveal.
     */
    private float hostAlpha = 1.0F;

    /**
     * Panel center when the close started; the starting point of the riding hand-off drift.
     */
    private float handoffFromCx, handoffFromCy;

    public PopoverHost() {
        this(PANEL_LAYER, MorphProfile.apple());
    }

    public PopoverHost(int panelLayer) {
        this(panelLayer, MorphProfile.apple());
    }

    public PopoverHost(MorphProfile morphProfile) {
        this(PANEL_LAYER, morphProfile);
    }

    /**
     * A null profile falls back to MorphProfile.apple().
     */
    public PopoverHost(int panelLayer, MorphProfile morphProfile) {
        this.panelLayer = panelLayer;
        this.morphProfile = morphProfile != null ? morphProfile : MorphProfile.apple();
        this.panelStyle = LiquidKnob.bevelKnobStyle(panelLayer)
                .blurRadius(10)
                .tint(Theme.get().menuTint(), Theme.get().menuTintAlpha());
    }

    public int panelLayer() {
        return this.panelLayer;
    }

    public MorphProfile morphProfile() {
        return this.morphProfile;
    }

    public int contentLayer() {
        return this.panelLayer + 1;
    }

    private enum PositionMode {ANCHORED, CENTERED, EXPLICIT}

    /**
     * First ends any earlier retiring content (calling its onClosed), so at most one content is
     * ever retiring. Then it starts the close as close() does, unless the content is already
     * closing. The clock, anchor and start center move into the retiring slot. The outgoing morph
     * stays with the retiring content, and a spare or new morph takes its place.
     */
    private void retireCurrent() {
        if (content == null) {
            return;
        }
        finishRetiring();
        if (!morph.isClosing()) {
            reanchorLive();
            morph.close();
            closeClock = 0.0F;
            handoffFromCx = panelRect.centerX();
            handoffFromCy = panelRect.centerY();
            content.onCloseBegan();
        }
        retiring = content;
        retiringClock = closeClock;
        retiringAnchor = anchor;
        retiringFromCx = handoffFromCx;
        retiringFromCy = handoffFromCy;
        var outgoing = morph;
        this.morph = spareMorph != null ? spareMorph : new LiquidMorph();
        this.spareMorph = null;
        this.retiringMorph = outgoing;
        content = null;
    }

    /**
     * Clears the slot before calling onClosed and keeps the morph as the spare for the next
     * retire.
     */
    private void finishRetiring() {
        if (retiring == null) {
            return;
        }
        var done = retiring;
        retiring = null;
        spareMorph = retiringMorph;
        retiringMorph = null;
        done.onClosed();
    }

    /**
     * Draws the retiring content's glass from its origin style or the scaled panel style, without
     * blending, on panelLayer - 1. The cross-fade shift is 1 - closeStyleT.
     */
    private void extractRetiring(WLGraphics2D g, float delta) {
        if (retiring == null) {
            return;
        }
        retiringClock += Math.max(0.0F, delta);
        // In the minecraft UI style, the clock jumps straight to the end of the hand-off, which
        // skips its animation.
        if (UiStyle.minecraft()) {
            retiringClock = Math.max(retiringClock, HANDOFF_TICKS);
        }
        retiringMorph.update(delta);

        GlassStyle origin = retiring.originStyle();
        var style = origin != null ? origin.copy() : panelStyle.scaled(WLScreen.uiScaleFactor());
        style.opacity(style.getOpacity() * hostAlpha);

        retiring.hostAlpha(hostAlpha);
        if (retiring.landsOnAnchor()) {
            float landing = landingAmount(retiringMorph);
            style.opacity(style.getOpacity() * (1.0F - landing));
            retiring.landing(landing);
        }
        emitLanding(g, retiring, retiringMorph, style, panelLayer - 1, 1.0F - closeStyleT(retiringMorph));

        boolean rides = retiring.handoffRides();
        float span = rides ? HANDOFF_TICKS : HANDOFF_TICKS_FIXED;
        // Smoothstep of the elapsed share. For example, a riding hand-off at 6 ticks gives t = 0.5
        // and handoff = 0.5.
        float t = Math.max(0.0F, Math.min(1.0F, retiringClock / span));
        float handoff = t * t * (3.0F - 2.0F * t);
        if (handoff > 0.0F && retiringAnchor != null) {
            Matrix3x2fStack hp = g.pose();
            boolean posed = rides;
            // The pose scales about the anchor center by 1 + 0.12k and shifts toward the start
            // center by 10% of the distance times k. With anchor center (100, 50), start center
            // (200, 150) and k = 1, the shift is (10, 10). k falls to 0 by 7.2 ticks.
            if (posed) {
                float k = 1.0F - handoffMove(retiringClock);
                float ax = retiringAnchor.centerX();
                float ay = retiringAnchor.centerY();
                float sc = 1.0F + HANDOFF_RISE * k;
                hp.pushMatrix();
                hp.translate(ax + (retiringFromCx - ax) * HANDOFF_DRIFT * k,
                        ay + (retiringFromCy - ay) * HANDOFF_DRIFT * k);
                hp.scale(sc, sc);
                hp.translate(-ax, -ay);
            }
            // The finally block keeps the pose stack balanced even if the content throws.
            try {
                retiring.extractTriggerHandoff(g, handoff);
            } finally {
                if (posed) {
                    hp.popMatrix();
                }
            }
        }

        // Ends the retire once the morph is done and there is either no hand-off or the hand-off
        // time has elapsed.
        if (retiringMorph.isDone() && (!retiring.hasTriggerHandoff() || retiringClock >= span)) {
            finishRetiring();
        }
    }

    /**
     * Riding: 0 while not closing, then smoothstep of closeClock / 12. Non-riding: based only on
     * morph.value(). Value 0.06 gives 0.5, and any value ≥ 0.12 gives 0.
     */
    private float handoffFade() {
        if (content == null) {
            return 0.0F;
        }
        if (content.handoffRides()) {
            if (!morph.isClosing()) {
                return 0.0F;
            }
            float t = Math.max(0.0F, Math.min(1.0F, closeClock / HANDOFF_TICKS));
            return t * t * (3.0F - 2.0F * t);
        }
        float t = 1.0F - Math.max(0.0F, Math.min(1.0F, morph.value() / HANDOFF_ANCHOR_SPAN));
        return t * t * (3.0F - 2.0F * t);
    }

    private static float handoffMove(float clock) {
        float t = Math.max(0.0F, Math.min(1.0F, clock / (HANDOFF_TICKS * HANDOFF_MOVE_FRACTION)));
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * True when a riding hand-off still holds content after the morph has finished closing.
     * extract keeps the content in that case until closeClock reaches HANDOFF_TICKS.
     */
    private boolean lingering() {
        return content != null && content.hasTriggerHandoff() && morph.isClosing() && morph.isDone();
    }

    /// Reaps a content that has settled shut but is still alive only to carry its trigger's
    /// hand-off flourish. Idempotent; returns whether it lingered.
    private boolean finishLinger() {
        if (!lingering()) {
            return false;
        }
        var closed = content;
        this.content = null;
        closed.onClosed();
        return true;
    }

    public boolean isOpen() {
        return this.content != null;
    }

    public void setHostAlpha(float alpha) {
        this.hostAlpha = Math.max(0.0F, Math.min(1.0F, alpha));
    }

    /**
     * Half-open test against the rounded target panel rectangle. Returns false when closed.
     */
    public boolean containsPoint(double mouseX, double mouseY) {
        if (this.content == null || this.panelRect == null) return false;
        int px = Math.round(this.panelRect.x());
        int py = Math.round(this.panelRect.y());
        int pw = Math.round(this.panelRect.w());
        int ph = Math.round(this.panelRect.h());
        return mouseX >= px && mouseX < px + pw && mouseY >= py && mouseY < py + ph;
    }

    /**
     * Strict float overlap with the unrounded target rectangle.
     */
    private boolean intersects(float x0, float y0, float x1, float y1) {
        if (this.content == null || this.panelRect == null) return false;
        return x0 < this.panelRect.x() + this.panelRect.w()
                && x1 > this.panelRect.x()
                && y0 < this.panelRect.y() + this.panelRect.h()
                && y1 > this.panelRect.y();
    }

    /**
     * Anchored mode: the panel is placed next to the anchor by layoutPanel.
     */
    public void open(LiquidRect anchor, int screenW, int screenH,
                     PopoverContent content) {
        this.fading = false;
        this.positionMode = PositionMode.ANCHORED;
        openInternal(anchor, screenW, screenH, content);
    }

    public void openCentered(LiquidRect anchor, int boundsX, int boundsY, int boundsW, int boundsH,
                             int screenW, int screenH, PopoverContent content) {
        this.fading = false;
        this.positionMode = PositionMode.CENTERED;
        this.boundsX = boundsX;
        this.boundsY = boundsY;
        this.boundsW = boundsW;
        this.boundsH = boundsH;
        openInternal(anchor, screenW, screenH, content);
    }

    /**
     * Lays out the panel first and passes that rectangle as the anchor, so the morph starts at the
     * panel's own shape. Width is not widened by any trigger.
     */
    public void openFaded(int boundsX, int boundsY, int boundsW, int boundsH,
                          int screenW, int screenH, PopoverContent content) {
        this.fading = true;
        this.positionMode = PositionMode.CENTERED;
        this.boundsX = boundsX;
        this.boundsY = boundsY;
        this.boundsW = boundsW;
        this.boundsH = boundsH;
        this.screenW = screenW;
        this.screenH = screenH;
        int w = Math.min(content.preferredWidth(), Math.max(1, Math.round(screenW - screenMargin() * 2.0F)));
        int h = Math.min(content.preferredHeight(), Math.max(1, Math.round(screenH - screenMargin() * 2.0F)));
        openInternal(layoutPanel(w, h, true), screenW, screenH, content);
    }

    /**
     * The panel's top-left corner is clamped so the whole panel stays inside the screen margins.
     */
    public void openAt(LiquidRect anchor, float x, float y, int screenW, int screenH,
                       PopoverContent content) {
        this.fading = false;
        this.positionMode = PositionMode.EXPLICIT;
        this.explicitX = x;
        this.explicitY = y;
        openInternal(anchor, screenW, screenH, content);
    }

    private void openInternal(LiquidRect anchor, int screenW, int screenH, PopoverContent content) {
        // Reopening with an equal anchor while open and not closing is a no-op, but the position
        // fields set by the caller have already changed.
        if (this.content != null && !this.morph.isClosing() && anchor.equals(this.anchor)) {
            return;
        }
        retireCurrent();
        OPEN_HOSTS.add(this);
        this.content = content;
        this.handoffEmitted = 0.0F;
        this.anchor = anchor;
        this.screenW = screenW;
        this.screenH = screenH;
        // Width is at least the anchor width and the preferred width, at most the screen minus
        // both margins, and never below 1. For example, screen 400 at scale 1, anchor 200 and
        // preferred 160 give min(200, 388) = 200.
        int w = Math.min(Math.max(Math.round(anchor.w()), content.preferredWidth()),
                Math.max(1, Math.round(screenW - screenMargin() * 2.0F)));
        int h = Math.min(content.preferredHeight(),
                Math.max(1, Math.round(screenH - screenMargin() * 2.0F)));

        this.bloomCx = anchor.x() + anchor.w() / 2.0F;
        this.bloomCy = anchor.y() + anchor.h() / 2.0F;
        // Bloom center and seed radius are fixed at the anchor at open time. A later reanchor does
        // not move them.
        this.bloomSeedRadius = Math.max(anchor.w(), anchor.h()) / 2.0F;
        this.animT = 0.0F;

        MorphProfile profile = content.morphProfile() != null ? content.morphProfile() : this.morphProfile;
        this.morph.profile(profile).bridged(content.bridged());
        this.panelRect = layoutPanel(w, h, true);
        this.morph.open(anchor, panelRect, content.bouncyOpen() && !fading);
    }

    /**
     * Centers size in the bounds, clamped to keep a margin on each side. Bounds 0..300 with size
     * 200 and margin 6 give 50. With size 295, hi = -1 is below lo = 6, so the unclamped 2.5 is
     * returned and the caller raises it to the margin.
     */
    private static float centeredInBounds(int boundsStart, int boundsSize, int size) {
        float centered = boundsStart + (boundsSize - size) / 2.0F;
        float lo = boundsStart + screenMargin();
        float hi = boundsStart + boundsSize - screenMargin() - size;
        return hi >= lo ? Math.max(lo, Math.min(centered, hi)) : centered;
    }

    /**
     * initialOpen false happens only on resizes from extract, where panelRect is already set, so
     * the growFromTop branches can read its top.
     */
    private LiquidRect layoutPanel(int w, int h, boolean initialOpen) {
        if (this.positionMode == PositionMode.EXPLICIT) {
            float x = Math.max(screenMargin(),
                    Math.min(this.explicitX, this.screenW - screenMargin() - w));
            float y = Math.max(screenMargin(),
                    Math.min(this.explicitY, this.screenH - screenMargin() - h));
            return new LiquidRect(x, y, w, h, PANEL_CORNER_RADIUS * WLScreen.uiScaleFactor());
        }
        if (this.positionMode == PositionMode.CENTERED) {
            float x = Math.max(screenMargin(), centeredInBounds(this.boundsX, this.boundsW, w));
            float y;
            if (initialOpen || this.content == null || !this.content.growFromTop()) {
                y = Math.max(screenMargin(), centeredInBounds(this.boundsY, this.boundsH, h));
            } else {
                y = Math.max(screenMargin(), Math.min(this.panelRect.y(), this.screenH - screenMargin() - h));
            }
            return new LiquidRect(x, y, w, h, PANEL_CORNER_RADIUS * WLScreen.uiScaleFactor());
        }
        // If the anchor center lies in the right half of the screen, the panel's right edge lines
        // up with the anchor's right edge; otherwise the left edges line up. Screen 400, anchor x
        // 300 and width 50, panel 160: xAligned = 190, within the limit of 400 - 6 - 160 = 234.
        float anchorCenter = anchor.x() + anchor.w() / 2.0F;
        float xAligned = anchorCenter > screenW / 2.0F
                ? (anchor.x() + anchor.w() - w) : anchor.x();
        float reserveRight = this.content == null
                ? screenMargin() : Math.max(screenMargin(), this.content.reserveRightPx());
        float x = Math.max(screenMargin(), Math.min(xAligned, screenW - reserveRight - w));
        float y;
        if (initialOpen || this.content == null || !this.content.growFromTop()) {
            y = anchor.y();
            // On bottom overflow, the panel's bottom lines up with the anchor's bottom if that
            // keeps its top inside the margin. Otherwise it is pinned to the bottom margin, but
            // never above the top margin.
            if (y + h > screenH - screenMargin()) {
                float yBottomAligned = anchor.y() + anchor.h() - h;
                y = yBottomAligned >= screenMargin() ? yBottomAligned
                        : Math.max(screenMargin(), screenH - screenMargin() - h);
            }
        } else {
            y = Math.max(screenMargin(), Math.min(this.panelRect.y(), screenH - screenMargin() - h));
        }
        return new LiquidRect(x, y, w, h, PANEL_CORNER_RADIUS * WLScreen.uiScaleFactor());
    }

    /**
     * A no-op when closed or already closing, so onCloseBegan fires once per close. The anchor is
     * refreshed first, so the morph collapses onto the trigger's current position.
     */
    public void close() {
        if (this.content == null || this.morph.isClosing()) {
            return;
        }
        reanchorLive();
        this.morph.close();
        this.closeClock = 0.0F;
        this.handoffFromCx = panelRect.centerX();
        this.handoffFromCy = panelRect.centerY();
        this.content.onCloseBegan();
    }

    /**
     * Requires non-null content. Callers check this first.
     */
    private void reanchorLive() {
        LiquidRect live = this.content.liveAnchor();
        if (live != null) {
            this.anchor = live;
            this.morph.reanchor(live);
        }
    }

    /**
     * 1 at morph value ≥ 0.25, 0 at ≤ 0.05, linear in between.
     */
    private static float closeStyleT(LiquidMorph morph) {
        float sv = Math.max(0.0F, Math.min(1.0F, morph.value()));
        return Math.max(0.0F, Math.min(1.0F, (sv - CLOSE_STYLE_DONE) / 0.2F));
    }

    private void emitLanding(WLGraphics2D g, PopoverContent content,
                             LiquidMorph morph, GlassStyle style, int layer, float shift) {
        final int landingLayer = content.landingLayer();
        if (landingLayer < 0) {
            morph.emit(g, style, layer);
            return;
        }
        // shift is the share moved to the landing layer. 0.3 emits 70% opacity on the host layer
        // and 30% on the landing layer. Emits that would be nearly invisible are skipped.
        final float landing = Math.max(0.0F, Math.min(1.0F, shift));
        if (landing < 0.999F) {
            morph.emit(g, style.copy().opacity(style.getOpacity() * (1.0F - landing)), layer);
        }
        if (landing > 0.001F) {
            morph.emit(g, style.copy().opacity(style.getOpacity() * landing), landingLayer);
        }
        content.extractLanding(g, morph.current(), landing);
    }

    /**
     * span = max(1, 0.3 × anchor size), and landing = 1 - smoothstep(deviation / span). Anchor
     * size 40 gives span 12, so deviation 6 gives 0.5, deviation 0 gives 1 and deviation ≥ 12
     * gives 0.
     */
    private static float landingAmount(LiquidMorph morph) {
        float span = Math.max(1.0F, LANDING_SPAN * morph.anchorSize());
        float t = Math.max(0.0F, Math.min(1.0F, morph.anchorDeviation() / span));
        return 1.0F - t * t * (3.0F - 2.0F * t);
    }

    /**
     * Skips all animation. The retiring content's onClosed runs first, then the current content's.
     * The host stays registered until its next extract.
     */
    public void closeInstant() {
        finishRetiring();
        if (this.content != null) {
            var closed = this.content;
            this.content = null;
            closed.onClosed();
        }
    }

    /**
     * Must be called every frame. Retiring content is drawn first, so the live panel draws over
     * it.
     */
    public void extract(WLGraphics2D g, int mouseX, int mouseY, float delta) {
        extractRetiring(g, delta);

        if (this.content == null) {
            OPEN_HOSTS.remove(this);
            return;
        }

        // Negative deltas are ignored, so the clocks never run backward.
        if (morph.isClosing()) {
            this.closeClock += Math.max(0.0F, delta);
        } else {
            this.animT = Math.min(DURATION_TICKS, this.animT + Math.max(0.0F, delta));
        }

        // The minecraft UI style pins the open animation at its end and jumps a close past the
        // hand-off time.
        if (UiStyle.minecraft()) {
            this.animT = DURATION_TICKS;
            if (morph.isClosing()) {
                this.closeClock = Math.max(this.closeClock, HANDOFF_TICKS);
            }
        }

        // During a close the anchor stays frozen where the close began.
        if (!morph.isClosing()) {
            reanchorLive();
        }
        morph.update(delta);

        float fadeIn = fadeAlpha();
        // Decided before drawing, so the final frame is still drawn before the content is
        // released. A faded popover ends when its fade reaches 0, whether or not the morph is
        // done. Otherwise the morph must be done, and a riding hand-off must also have run for
        // HANDOFF_TICKS.
        final boolean retireAfterFrame = fading
                ? (morph.isClosing() && fadeIn <= 0)
                : (morph.isDone() && (!content.hasTriggerHandoff()
                || !content.handoffRides() || closeClock >= HANDOFF_TICKS));

        // Once settled, the size is recomputed as in openInternal. A change in the rounded width
        // or height retargets the morph to a fresh layout.
        if (!morph.isClosing() && this.animT >= DURATION_TICKS) {
            int w = Math.min(Math.max(Math.round(anchor.w()), this.content.preferredWidth()),
                    Math.max(1, Math.round(this.screenW - screenMargin() * 2.0F)));
            int h = Math.min(this.content.preferredHeight(),
                    Math.max(1, Math.round(this.screenH - screenMargin() * 2.0F)));
            if (w != Math.round(panelRect.w()) || h != Math.round(panelRect.h())) {
                LiquidRect next = layoutPanel(w, h, false);
                this.morph.retarget(next);
                this.panelRect = next;
            }
        }

        boolean stillOpening = !morph.isClosing() && this.animT < DURATION_TICKS;
        boolean pinnedGeneric = !stillOpening && !morph.isClosing();

        GlassStyle origin = content.originStyle();
        GlassStyle panelStyle = this.panelStyle.scaled(WLScreen.uiScaleFactor());

        // 1 means full panel style and 0 means origin style. Without an origin style it stays 1.
        float panelMix = 1.0F;
        if (origin != null) {
            float sv = Math.max(0.0F, Math.min(1.0F, morph.value()));
            if (content.keepsOriginStyle()) {
                panelStyle = origin.copy();
                panelMix = 0.0F;
            } else if (pinnedGeneric || morph.isClosing()) {
                float styleT = pinnedGeneric
                        ? 1.0F
                        : Math.max(0.0F, Math.min(1.0F, (sv - CLOSE_STYLE_DONE) / 0.2F));
                panelMix = styleT;
                panelStyle = styleAt(origin, panelStyle, styleT);
            } else {
                // For example, animT 1.9 gives (1.9 - 0.8) / 2.2 = 0.5.
                float frostT = Math.max(0.0F, Math.min(1.0F,
                        (this.animT - FROST_START_TICKS) / (FROST_END_TICKS - FROST_START_TICKS)));
                panelMix = frostT;
                panelStyle = styleAt(origin, panelStyle, frostT);
            }
        }

        // lensScale 0.5 gives k = 0.5 at panelMix 1 and 1 at panelMix 0, so the lens scaling
        // applies in proportion to the panel style.
        float lensK = 1.0F + (content.lensScale() - 1.0F) * panelMix;
        GlassStyle emitted = fadeLens(softenLens(panelStyle, lensK),
                Math.max(0.0F, Math.min(1.0F, morph.value())));
        float panelIor = content.panelRefractionFactor();
        if (panelIor > 0.0F && panelMix > 0.0F) {
            float ior = Math.max(1.0F, panelIor);
            emitted.refractionFactor(emitted.getRefFactor()
                    + (ior - emitted.getRefFactor()) * panelMix);
        }
        // The fade, landing and host alpha factors multiply together, so any one of them at 0
        // hides the glass.
        if (fading) {
            emitted.opacity(emitted.getOpacity() * fadeIn);
        }
        if (content.landsOnAnchor()) {
            float landing = landingAmount(morph);
            emitted.opacity(emitted.getOpacity() * (1.0F - landing));
            content.landing(landing);
        }
        emitted.opacity(emitted.getOpacity() * hostAlpha);
        content.hostAlpha(hostAlpha);
        emitLanding(g, content, morph, emitted, this.panelLayer,
                origin != null ? (1.0F - panelMix) : landingAmount(morph));

        int bloom = content.bloomColor();
        float v = Math.max(0.0F, Math.min(1.0F, morph.value()));
        if (bloom != 0) {
            // Opening bloom decays with animT. Closing bloom rises over the first tick of
            // closeClock and fades as the morph value drops below 0.25.
            float fade = morph.isClosing()
                    ? Math.min(1.0F, closeClock) * Math.min(1.0F, v * 4.0F)
                    : (float) Math.exp(-this.animT / BLOOM_DECAY_TICKS);
            // For example, alpha byte 0x80 gives 128/255 ≈ 0.5 before the fade and host alpha.
            float alpha = (bloom >>> 24 & 0xFF) / 255.0F * fade * hostAlpha;
            if (alpha > 0.01F) {
                // The radius grows from 1.4 to 4.0 times the seed radius as v goes from 0 to 1.
                float radius = this.bloomSeedRadius * (1.4F + 2.6F * v);
                int glow = (Math.round(alpha * 255.0F) << 24) | (bloom & 0x00FFFFFF);
                g.radialGlow(bloomCx, bloomCy, radius, glow);
            }

            // White core flash. It decays faster than the bloom when opening and ramps in 1.5×
            // faster when closing.
            float coreFade = morph.isClosing()
                    ? Math.min(1.0F, closeClock * 1.5F)
                    * Math.min(1.0F, v * 4.0F)
                    : (float) Math.exp(-this.animT / CORE_FLASH_DECAY_TICKS);
            float coreAlpha = CORE_FLASH_ALPHA * coreFade * hostAlpha;
            if (coreAlpha > 0.01F) {
                float coreRadius = this.bloomSeedRadius * (CORE_FLASH_RADIUS + CORE_FLASH_GROWTH * v);
                int core = (Math.round(coreAlpha * 255.0F) << 24) | 0x00FFFFFF;
                g.radialGlow(bloomCx, bloomCy, coreRadius, core);
            }
        }

        float reveal;
        if (fading) {
            reveal = fadeIn;
        } else if (morph.isClosing()) {
            reveal = Math.max(0.0F, Math.min(1.0F, (v - CLOSE_CONTENT_GONE) / 0.5F));
        } else if (stillOpening) {
            float gate = Math.max(0.0F, Math.min(1.0F,
                    (v - CONTENT_REVEAL_THRESHOLD) / (CONTENT_REVEAL_FULL - CONTENT_REVEAL_THRESHOLD)));
            reveal = Math.min(gate, Math.min(1.0F, this.animT / ALPHA_REVEAL_TICKS));
        } else {
            reveal = 1.0F;
        }

        LiquidRect current = morph.current();
        // When the morph corner radius exceeds the panel's, the scissor is inset by 0.293 ×
        // excess, capped at 6% of each side. Excess 10 on a 40-wide shape gives min(2.93, 2.4),
        // rounded to 2.
        float excess = Math.max(0.0F, current.clampedRadius() - this.panelRect.cornerRadius());
        float cut = 0.293F * excess;
        int insetX = Math.round(Math.min(cut, current.w() * 0.06F));
        int insetY = Math.round(Math.min(cut, current.h() * 0.06F));
        int scX0 = Math.round(current.x()) + insetX;
        int scY0 = Math.round(current.y()) + insetY;
        int scX1 = Math.round(current.x() + current.w()) - insetX;
        int scY1 = Math.round(current.y() + current.h()) - insetY;
        int winW = class_310.method_1551().method_22683().method_4486();
        int winH = class_310.method_1551().method_22683().method_4502();
        // Clamps the scissor to 0..winW and 0..winH. An empty result skips the content draw.
        scX0 = Math.max(0, scX0);
        scY0 = Math.max(0, scY0);
        scX1 = Math.min(winW, scX1);
        scY1 = Math.min(winH, scY1);
        if (scX1 > scX0 && scY1 > scY0) {
            // Riding content keeps its full panel layout and is scaled about the current shape's
            // center by the smaller size ratio. The mouse is mapped through the inverse. Panel
            // 200×100 and current 100×80 at the same center (100, 50) give ride 0.5, and mouse x
            // 120 maps to 100 + 20 / 0.5 = 140.
            boolean riding = (stillOpening || morph.isClosing()) && content.ridesContent();
            int px = Math.round(this.panelRect.x());
            int py = Math.round(this.panelRect.y());
            int pw = Math.round(this.panelRect.w());
            int ph = Math.round(this.panelRect.h());
            float panelCx = this.panelRect.centerX();
            float panelCy = this.panelRect.centerY();
            float ride = riding
                    ? Math.max(0.001F, Math.min(current.w() / this.panelRect.w(), current.h() / this.panelRect.h()))
                    : 1.0F;
            int mx = mouseX;
            int my = mouseY;
            if (riding) {
                mx = Math.round(panelCx + (mouseX - current.centerX()) / ride);
                my = Math.round(panelCy + (mouseY - current.centerY()) / ride);
            }
            g.enableScissor(scX0, scY0, scX1, scY1);
            Matrix3x2fStack pose = g.pose();
            if (riding) {
                pose.pushMatrix();
                pose.translate(current.centerX(), current.centerY());
                pose.scale(ride, ride);
                pose.translate(-panelCx, -panelCy);
            }
            try {
                this.content.extract(g, px, py, pw, ph, mx, my, delta, reveal * hostAlpha);
            } finally {
                if (riding) {
                    pose.popMatrix();
                }
            }
            g.disableScissor();
        }
        // Same pose as the retiring hand-off, using this content's close clock and start center.
        float handoff = handoffFade();
        if (handoff > 0.0F || handoffEmitted > 0.0F) {
            handoffEmitted = handoff;
            boolean posed = content.handoffRides();
            Matrix3x2fStack hp = g.pose();
            if (posed) {
                float k = 1.0F - handoffMove(closeClock);
                float ax = anchor.centerX();
                float ay = anchor.centerY();
                float sc = 1.0F + HANDOFF_RISE * k;
                hp.pushMatrix();
                hp.translate(ax + (handoffFromCx - ax) * HANDOFF_DRIFT * k,
                        ay + (handoffFromCy - ay) * HANDOFF_DRIFT * k);
                hp.scale(sc, sc);
                hp.translate(-ax, -ay);
            }
            try {
                content.extractTriggerHandoff(g, handoff);
            } finally {
                if (posed) {
                    hp.popMatrix();
                }
            }
        }

        // Content is cleared before onClosed, so isOpen() already reports false inside the
        // callback. Deregistration waits for the next extract.
        if (retireAfterFrame) {
            var closed = this.content;
            this.content = null;
            closed.onClosed();
        }
    }

    /**
     * For example, a faded popover at closeClock 1 has opacity 1 - 1/4 = 0.75.
     */
    private float fadeAlpha() {
        if (!fading) return 1.0F;
        float t = morph.isClosing()
                ? 1.0F - closeClock / FADE_TICKS
                : this.animT / FADE_TICKS;
        return Math.max(0.0F, Math.min(1.0F, t));
    }

    /**
     * Same test as containsPoint, but it reads panelRect without a null check.
     */
    public boolean isOverPanel(double x, double y) {
        if (!isOpen() || this.content == null) return false;
        int px = Math.round(this.panelRect.x());
        int py = Math.round(this.panelRect.y());
        int pw = Math.round(this.panelRect.w());
        int ph = Math.round(this.panelRect.h());
        return x >= px && x < px + pw && y >= py && y < py + ph;
    }

    /**
     * A lingering content is reaped first and the click passes through. Inside clicks are always
     * consumed. Clicks on the anchor are consumed without closing while not closing. Any other
     * click closes the popover and returns false so it reaches what lies below.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (finishLinger()) return false;
        if (this.content == null) return false;
        int px = Math.round(this.panelRect.x());
        int py = Math.round(this.panelRect.y());
        int pw = Math.round(this.panelRect.w());
        int ph = Math.round(this.panelRect.h());

        if (event.x() >= px && event.x() < px + pw
                && event.y() >= py && event.y() < py + ph) {
            content.mouseClicked(event, doubleClick, px, py, pw, ph);
            return true;
        }

        if (content.mouseClickedOutside(event, doubleClick)) {
            return true;
        }

        if (this.anchor != null && !morph.isClosing()
                && event.x() >= this.anchor.x() && event.x() < this.anchor.x() + this.anchor.w()
                && event.y() >= this.anchor.y() && event.y() < this.anchor.y() + this.anchor.h()) {
            return true;
        }

        close();
        return false;
    }

    /**
     * While open, drags are consumed wherever they happen, including outside the panel.
     */
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (finishLinger()) return false;
        if (this.content == null) return false;
        this.content.mouseDragged(event, dx, dy, Math.round(this.panelRect.x()), Math.round(this.panelRect.y()),
                Math.round(this.panelRect.w()), Math.round(this.panelRect.h()));
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (finishLinger()) return false;
        if (this.content == null) return false;
        return this.content.mouseScrolled(mouseX, mouseY, scrollX, scrollY, Math.round(this.panelRect.x()),
                Math.round(this.panelRect.y()), Math.round(this.panelRect.w()), Math.round(this.panelRect.h()));
    }

    /**
     * While open, releases are consumed wherever they happen.
     */
    public boolean mouseReleased(MouseButtonEvent event) {
        if (finishLinger()) return false;
        if (this.content == null) return false;
        this.content.mouseReleased(event);
        return true;
    }

    public boolean keyPressed(KeyEvent event) {
        if (finishLinger()) return false;
        if (this.content == null) return false;
        // Escape gives the content first refusal only when a higher-layer host is open. Otherwise
        // it closes this popover and reports the key as consumed.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            if (hasOpenAbove() && this.content.keyPressed(event)) return true;
            close();
            return true;
        }
        return this.content.keyPressed(event);
    }

    /**
     * Looks for another registered host that is open on a strictly higher layer.
     */
    private boolean hasOpenAbove() {
        for (var host : OPEN_HOSTS) {
            if (host != this && host.isOpen() && host.panelLayer > this.panelLayer) return true;
        }
        return false;
    }

    /**
     * Returns false when closed, or after a lingering content has been reaped.
     */
    public boolean charTyped(CharacterEvent event) {
        if (finishLinger()) return false;
        return this.content != null && this.content.charTyped(event);
    }
}
