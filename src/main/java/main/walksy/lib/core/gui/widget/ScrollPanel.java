/*
 * Stacks child widgets vertically at stored offsets and scrolls them as one column, easing the
 * shown offset toward a target each frame. It fades children out as they pass under a blurred band
 * at the top, and draws a draggable scrollbar to the right. addChild and relayout fill parallel
 * lists of children, keys, offsets and gaps. Each extract call runs pending work, rebuilds stale
 * content, applies any carried scroll and moves child positions before drawing. clear() keeps
 * keyed widgets so that the next round of addChild calls with the same keys can reuse them and
 * keep focus on the same widget. Mouse input either starts a thumb drag or focuses the child under
 * the pointer, and key and character input go only to that focused child.
 */
package main.walksy.lib.core.gui.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.platform.WLInput;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_339;

import org.joml.Matrix3x2fStack;

public class ScrollPanel extends WLWidget {

    /**
     * WHEEL_STEP is the unscaled distance per wheel notch, and BOTTOM_SLOP is the tolerance for
     * counting as scrolled to the bottom. TOP_FADE_CURVE is an exponent below 1, so faded children
     * recover quickly: a linear fade of 0.25 becomes about 0.47.
     */
    private static final float WHEEL_STEP = 30f;
    private static final float SCROLL_SPEED = 14f;
    private static final float BOTTOM_SLOP = 2f;
    private static final float TOP_FADE_CURVE = 0.55f;

    private static final float SCROLLBAR_WIDTH = 2.5f;
    private static final float THUMB_HIT_SLOP = 3f;
    private static final int SCROLLBAR_GUTTER = 6;
    private static final int MIN_THUMB_HEIGHT = 16;

    /**
     * A child implementing this sees a click first, and returning true keeps the click from
     * reaching WLInput.mouseClicked.
     */
    public interface ClickInterceptor {
        boolean interceptClick(MouseButtonEvent event);
    }

    /**
     * Called when a recycled widget is reused, before it is added again.
     */
    @FunctionalInterface
    public interface Revalidating {
        void revalidateSize();
    }

    /**
     * Receives the panel's method_46426 value, the absolute top (method_46427 plus the logical
     * offset) and contentWidth().
     */
    @FunctionalInterface
    public interface ChildFactory<T extends class_339> {
        T create(int panelX, int contentTopY, int childWidth);
    }

    /**
     * For children that paint below their own box: paintBottom drives culling and fading, and the
     * header alpha and dissolve band let the child fade its own parts.
     */
    public interface ExtendedPaint {
        float paintBottom();

        void setHeaderAlpha(float a);

        void setDissolveBand(float swimY, float band);
    }

    /**
     * These four lists are index-aligned; addChild appends to each and clear empties all of them.
     */
    private final List<class_339> children = new ArrayList<>();
    private final List<Object> keys = new ArrayList<>();
    private final List<Integer> logicalY = new ArrayList<>();
    private final List<Integer> gaps = new ArrayList<>();
    /**
     * Widgets kept by key from the last clear(); claim removes them as they are reused, and the
     * next clear unfocuses any left over.
     */
    private final Map<Object, class_339> recycled = new HashMap<>();
    private class_339 recycledFocus;
    private int contentHeight;

    /**
     * scrollY is the offset drawn, scrollTarget the offset it glides toward; the wheel moves only
     * the target, while a thumb drag sets both.
     */
    private float scrollY;
    private float scrollTarget;
    /**
     * Carried values wait for the next extract so they are clamped against the content added after
     * carryScroll.
     */
    private boolean carryPending;
    private float carriedScrollY;
    private float carriedScrollTarget;
    private final ScrollGlide glide = new ScrollGlide();

    private boolean draggingThumb;
    /**
     * Pointer distance below the thumb top at grab time, so the thumb does not jump to the
     * pointer.
     */
    private float thumbDragGrabOffset;

    private class_339 focusedChild;

    /**
     * Single slot: a later defer replaces an earlier one that has not yet run.
     */
    private Runnable deferred;
    /**
     * One-shot pair, cleared before the rebuild runs.
     */
    private BooleanSupplier staleWhen;
    private Runnable staleRebuild;

    private int contentInsetTop;

    /**
     * Both are already multiplied by the UI scale when set.
     */
    private float scrollbarEndInset;

    private float scrollbarRightShift;

    private static float uiScale() {
        return WLScreen.uiScaleFactor();
    }

    private float barWidth() {
        return SCROLLBAR_WIDTH * uiScale();
    }

    private float trackX1() {
        return method_46426() + method_25368() + scrollbarRightShift;
    }

    private float trackX0() {
        return trackX1() - barWidth();
    }

    private float trackTopY() {
        return method_46427() + scrollbarEndInset;
    }

    /**
     * At least 1 even when the end insets exceed the panel height.
     */
    private float trackLen() {
        return Math.max(1f, method_25364() - 2f * scrollbarEndInset);
    }

    /**
     * Integer.MIN_VALUE means unset, and edgeTop then falls back to method_46427.
     */
    private int topEdgeY = Integer.MIN_VALUE;
    /**
     * Each panel takes a distinct key from the shared counter for its glass strip.
     */
    private final long edgeFadeKey = FADE_KEYS.incrementAndGet();
    private static final int EDGE_LAYER = 16;
    private static final AtomicLong FADE_KEYS = new AtomicLong(377857L);

    public ScrollPanel(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /**
     * Children move only by the horizontal delta here; their vertical positions are recomputed
     * from method_46427 by syncChildPositions.
     */
    public void moveTo(int newX, int newY) {
        int dx = newX - method_46426();
        method_46421(newX);
        method_46419(newY);
        if (dx != 0) for (class_339 c : children) c.method_46421(c.method_46426() + dx);
    }

    /**
     * Negative values become 0, and existing children are shifted by relayout.
     */
    public void setContentInsetTop(int px) {
        this.contentInsetTop = Math.max(0, px);
        relayout();
    }

    /**
     * Scaled once at call time, so a later change in UI scale is not reflected until this is
     * called again.
     */
    public void setScrollbarInsets(float endInset, float rightShift) {
        this.scrollbarEndInset = Math.max(0f, endInset) * uiScale();
        this.scrollbarRightShift = rightShift * uiScale();
    }

    public <T extends class_339> T addChild(int gapBefore, ChildFactory<T> factory) {
        return addChild(gapBefore, null, factory);
    }

    public <T extends class_339> T addChild(int gapBefore, Object key, ChildFactory<T> factory) {
        // The first child ignores gapBefore and sits at contentInsetTop. With an inset of 4, a
        // first child 20 high lands at 4 and makes contentHeight 24; a second child with gap 6
        // lands at 30.
        int gap = children.isEmpty() ? 0 : gapBefore;
        int y = (children.isEmpty() ? contentInsetTop : contentHeight) + gap;
        T child = claim(key, y, factory);
        children.add(child);
        keys.add(key);
        logicalY.add(y);
        // The first child's gap is stored as 0, so relayout reproduces the same layout.
        gaps.add(gap);
        contentHeight = y + child.method_25364();
        return child;
    }

    // Reuses the widget recycled under this key when its width still fits, otherwise builds a new one.
    @SuppressWarnings("unchecked")
    private <T extends class_339> T claim(Object key, int y, ChildFactory<T> factory) {
        // A null key never reuses a widget.
        class_339 kept = key == null ? null : recycled.remove(key);
        if (kept == null || kept.method_25368() != contentWidth()) {
            // A kept widget whose width no longer matches is unfocused and dropped.
            if (kept != null) kept.method_25365(false);
            return factory.create(method_46426(), method_46427() + y, contentWidth());
        }
        kept.method_46421(method_46426());
        kept.method_46419(method_46427() + y);
        // The widget focused before clear() becomes focusedChild again.
        if (kept == recycledFocus) focusedChild = kept;
        if (kept instanceof Revalidating r) r.revalidateSize();
        return (T) kept;
    }

    public int contentWidth() {
        // Example: width 200 at scale 2 gives 200 - 17 = 183.
        return Math.max(1, Math.round(method_25368() - 8.5f * uiScale()));
    }

    public int contentHeight() {
        return contentHeight;
    }

    /**
     * Recomputes every offset from the stored gaps and current child heights, then keeps a panel
     * that was at the bottom following new growth.
     */
    public void relayout() {
        boolean atBottom = atBottom();
        float previousMax = maxScroll();
        int y = contentInsetTop;
        for (int i = 0; i < children.size(); i++) {
            int gap = gaps.get(i);
            y += gap;
            logicalY.set(i, y);
            y += children.get(i).method_25364();
        }
        contentHeight = y;
        scrollY = clampScroll(scrollY);
        followGrowth(atBottom, previousMax);
    }

    /**
     * Copies the values now; they are applied at the next extract.
     */
    public void carryScroll(ScrollPanel previous) {
        if (previous == null) return;
        this.carryPending = true;
        this.carriedScrollY = previous.scrollY;
        this.carriedScrollTarget = previous.scrollTarget;
    }

    public void defer(Runnable action) {
        this.deferred = action;
    }

    public void rebuildWhenStale(BooleanSupplier stale, Runnable rebuild) {
        this.staleWhen = stale;
        this.staleRebuild = rebuild;
    }

    /**
     * A rebuild may call clear(), which zeros scrolling, so the old offsets are saved first and
     * restored clamped to the new content.
     */
    private void revalidate() {
        BooleanSupplier stale = staleWhen;
        Runnable rebuild = staleRebuild;
        if (stale == null || rebuild == null || !stale.getAsBoolean()) return;
        staleWhen = null;
        staleRebuild = null;
        float keepScrollY = scrollY;
        float keepScrollTarget = scrollTarget;
        boolean atBottom = atBottom();
        float previousMax = maxScroll();
        rebuild.run();
        // Work deferred by the rebuild runs before clamping, so it can still change the content
        // height.
        flushDeferred();
        scrollY = clampScroll(keepScrollY);
        scrollTarget = clampScroll(keepScrollTarget);
        followGrowth(atBottom, previousMax);
    }

    public void clear() {
        // Only widgets from the latest clear can be reused; older leftovers are unfocused and
        // discarded.
        dropRecycled();
        for (int i = 0; i < children.size(); i++) {
            Object key = keys.get(i);
            if (key != null) recycled.put(key, children.get(i));
        }
        recycledFocus = focusedChild;
        children.clear();
        keys.clear();
        logicalY.clear();
        gaps.clear();
        contentHeight = 0;
        scrollY = 0f;
        scrollTarget = 0f;
        focusedChild = null;
        draggingThumb = false;
    }

    private void dropRecycled() {
        for (class_339 w : recycled.values()) w.method_25365(false);
        recycled.clear();
        recycledFocus = null;
    }

    private void flushDeferred() {
        Runnable action = deferred;
        if (action == null) return;
        deferred = null;
        action.run();
    }

    public List<class_339> children() {
        return children;
    }

    /**
     * Draws a blur-only glass strip from edgeTop down to the panel top, with every other glass
     * effect set to zero.
     */
    private void extractTopEdge(WLGraphics2D g, float alpha) {
        if (alpha <= 0.001f || edgeBand() <= 0f) return;
        float full = edgeBand();
        // Bands under one pixel are skipped.
        if (full < 1f) return;
        g.glass()
                .dimensions(method_46426(), edgeTop(), method_25368(), full)
                .cornerRadius(0f)
                .style(new GlassStyle()
                        .fadeKey(edgeFadeKey)
                        .layer(EDGE_LAYER)
                        .blurRadius(10)
                        .blurFalloff(true)
                        .tint(0xFFFFFF, 0f)
                        .refractionStrength(0f)
                        .refractionThickness(0f)
                        .refractionFactor(1.0f)
                        .refractionDispersion(0f)
                        .fresnelRange(0f)
                        .fresnelHardness(0f)
                        .fresnelFactor(0f)
                        .glareRange(0f)
                        .glareHardness(0f)
                        .edgeDarken(0f)
                        .brightEdge(0f)
                        .rimLight(Theme.get().rimLightColor(), 0f)
                        .shadow(0f, 0f, 0f, 0f)
                        .shadowColor(Theme.get().shadowColor(), 0f)
                        .scaled(uiScale())
                        .opacity(alpha))
                .extract();
    }

    public void setTopEdge(int absoluteY) {
        this.topEdgeY = absoluteY;
    }

    private float edgeBand() {
        return Math.max(0f, method_46427() - edgeTop());
    }

    private int edgeTop() {
        // A value below the panel top is ignored because of the min.
        return topEdgeY == Integer.MIN_VALUE ? method_46427() : Math.min(topEdgeY, method_46427());
    }

    private float maxScroll() {
        // Example: content 500 high in a panel 200 high gives 300.
        return Math.max(0f, contentHeight - method_25364());
    }

    private boolean atBottom() {
        float max = maxScroll();
        // False when there is no scroll range, so a panel that fits does not start following
        // growth. At scale 2 the slop is 4 pixels.
        return max > 0f && scrollTarget >= max - BOTTOM_SLOP * uiScale();
    }

    private void followGrowth(boolean atBottom, float previousMax) {
        // Sets only the target, so the view glides down to the new bottom.
        if (atBottom && maxScroll() > previousMax)
            scrollTarget = maxScroll();
    }

    private float clampScroll(float v) {
        return Math.max(0f, Math.min(v, maxScroll()));
    }

    private void syncChildPositions() {
        // Rounded so children sit on whole pixels; extract makes up the fraction with a pose
        // translation.
        int offset = Math.round(scrollY);
        for (int i = 0; i < children.size(); i++)
            children.get(i).method_46419(method_46427() + logicalY.get(i) - offset);
    }

    private void setFocusedChild(class_339 child) {
        if (focusedChild == child) return;
        if (focusedChild != null) focusedChild.method_25365(false);
        focusedChild = child;
        if (child != null) child.method_25365(true);
    }

    @Override
    protected void extract(WLGraphics2D g, int mouseX, int mouseY, float partialTick) {
        // Deferred work and stale rebuilds run before scrolling, so this frame uses the final
        // content height.
        flushDeferred();
        revalidate();
        if (carryPending) {
            carryPending = false;
            scrollY = Math.max(0f, carriedScrollY);
            scrollTarget = carriedScrollTarget;
        }
        scrollTarget = clampScroll(scrollTarget);
        // Outside a drag, scrollY is only kept at or above 0, so when content shrinks it glides
        // back to the clamped target.
        scrollY = draggingThumb ? clampScroll(scrollY) : Math.max(0f, scrollY);
        if (!draggingThumb && scrollY != scrollTarget)
            scrollY = glide.step(scrollY, scrollTarget, SCROLL_SPEED, WLRenderSystem.frameDeltaSeconds());

        syncChildPositions();

        float alpha = getAlpha();

        int clipX0 = method_46426(), clipX1 = method_46426() + method_25368();
        int clipY1 = method_46427() + method_25364();
        int clipY0 = edgeTop();
        g.enableScissor(clipX0, clipY0, clipX1, clipY1);

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // The fraction lost by rounding, snapped by DevicePixels: scrollY 10.3 moves children by
        // 10 and the pose by about -0.3.
        float poseShift = DevicePixels.snapY(Math.round(scrollY) - scrollY, pose);
        pose.translate(0f, poseShift);

        TextQueueMark textMark = WLRenderSystem.textMark();
        WLRenderSystem.contentStratum().begin();
        // The finally block closes the stratum, marks text and pops the pose even if a child
        // throws.
        try {
            float fadeBand = edgeBand();
            for (class_339 child : children) {
                ExtendedPaint tall = child instanceof ExtendedPaint e ? e : null;
                float paintBottom = tall != null ? tall.paintBottom() : child.method_46427() + child.method_25364();
                // Children outside the clip are skipped; ExtendedPaint children are culled by
                // their paint bottom.
                if (paintBottom < clipY0 || child.method_46427() > clipY1) continue;
                // Measured at the child's vertical centre: 5 pixels below clipY0 in a 20-pixel
                // band gives linear 0.25, about 0.47 after the curve.
                float ownFade = dissolve(child.method_46427() + child.method_25364() / 2f - clipY0, fadeBand);
                float fade = ownFade;
                if (tall != null) {
                    // Tall children fade by their paint bottom, so they stay visible while any
                    // part is below the band, and their header gets the centre-based fade.
                    fade = dissolve(paintBottom - clipY0, fadeBand);
                    tall.setHeaderAlpha(alpha * ownFade);
                    // Subtracting poseShift puts the band top in the translated coordinates the
                    // child draws in.
                    tall.setDissolveBand(clipY0 - poseShift, fadeBand);
                }
                if (fade <= 0f) continue;
                child.method_25350(alpha * fade);
                g.widget(child, mouseX, mouseY, partialTick);
            }
        } finally {
            WLRenderSystem.contentStratum().end();
            WLRenderSystem.markContentText(textMark);
            pose.popMatrix();
        }
        g.disableScissor();

        // Drawn after the children, so the blur strip covers them.
        extractTopEdge(g, alpha);
        WLRenderSystem.contentStratum().begin();
        try {
            extractScrollbar(g, mouseX, mouseY);
        } finally {
            WLRenderSystem.contentStratum().end();
        }
    }

    private static float dissolve(float leaving, float fadeBand) {
        // A band of 0 or less disables fading.
        float linear = fadeBand <= 0f ? 1f : Math.max(0f, Math.min(1f, leaving / fadeBand));
        return linear >= 1f ? 1f : (float) Math.pow(linear, TOP_FADE_CURVE);
    }

    private void extractScrollbar(WLGraphics2D g, int mouseX, int mouseY) {
        float max = maxScroll();
        // No scrollbar is drawn when the scroll range is half a pixel or less.
        if (max <= 0.5f) return;

        float x0 = trackX0();
        float x1 = trackX1();
        float y0 = trackTopY();
        float y1 = y0 + trackLen();
        float r = barWidth() / 2f;

        int track = ColorUtils.withAlpha(Theme.get().separator(), 0.45f);
        g.fillRoundedGradient(x0, y0, x1, y1, track, track, track, track, r);

        float thumbH = thumbHeight();
        float thumbY = thumbTop();
        WLRenderSystem.cursors().requestIf(
                draggingThumb || isOverThumb(mouseX, mouseY), Cursors.Cursor.RESIZE_NS);
        int thumb = Theme.get().secondaryLabel();
        g.fillRoundedGradient(x0, thumbY, x1, thumbY + thumbH, thumb, thumb, thumb, thumb, r);
    }

    private float thumbHeight() {
        // The ratio uses content plus panel height: a panel 200 high with content 600 gives 0.25,
        // so a 200-long track gets a 50 thumb, but never less than 16 scaled.
        float total = contentHeight + method_25364();
        float ratio = total <= 0f ? 1f : (float) method_25364() / total;
        return Math.max(MIN_THUMB_HEIGHT * uiScale(), trackLen() * ratio);
    }

    private float thumbTop() {
        float max = maxScroll();
        float travel = Math.max(0f, trackLen() - thumbHeight());
        // Example: scrollY 150 of 300 with a 150-pixel travel puts the thumb 75 below the track
        // top.
        float t = max <= 0f ? 0f : Math.min(1f, scrollY / max);
        return trackTopY() + travel * t;
    }

    private boolean isOverThumb(double mouseX, double mouseY) {
        if (maxScroll() <= 0.5f) return false;
        float thumbY0 = thumbTop();
        float thumbY1 = thumbY0 + thumbHeight();
        // The slop widens the hit area sideways only.
        float hit = THUMB_HIT_SLOP * uiScale();
        return mouseX >= trackX0() - hit && mouseX < trackX1() + hit
                && mouseY >= thumbY0 && mouseY < thumbY1;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // Counts the thumb as inside even when the track is shifted past the panel's right edge,
        // while field_22763 and field_22764 are set.
        return super.method_25405(mouseX, mouseY) || (field_22763 && field_22764 && isOverThumb(mouseX, mouseY));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Positions are refreshed so hit tests match the current scroll.
        syncChildPositions();
        if (isOverThumb(event.x(), event.y())) {
            draggingThumb = true;
            thumbDragGrabOffset = (float) event.y() - thumbTop();
            return true;
        }
        // The first matching child in list order gets focus, before any interceptor sees the
        // click.
        for (class_339 child : children) {
            if (!child.method_25405(event.x(), event.y())) continue;
            setFocusedChild(child);
            if (child instanceof ClickInterceptor ci && ci.interceptClick(event)) return true;
            return WLInput.mouseClicked(child, event, doubleClick);
        }
        // A click on empty space clears focus.
        setFocusedChild(null);
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingThumb) {
            float travel = trackLen() - thumbHeight();
            // Inverts thumbTop: a pointer 75 into a 150 travel, after the grab offset, gives t 0.5
            // and scrollY half of maxScroll.
            float t = travel <= 0f ? 0f : ((float) event.y() - thumbDragGrabOffset - trackTopY()) / travel;
            scrollY = clampScroll(t * maxScroll());
            // The target follows so the glide does not pull the view back.
            scrollTarget = scrollY;
            return true;
        }
        if (focusedChild != null) return WLInput.mouseDragged(focusedChild, event, dragX, dragY);
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing ends any thumb drag, and the release still reaches the focused child.
        draggingThumb = false;
        if (focusedChild != null) return WLInput.mouseReleased(focusedChild, event);
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!method_25405(mouseX, mouseY)) return false;
        // The parameter scrollY shadows the field; one notch up at scale 2 lowers the target by
        // 60, clamped to the range.
        scrollTarget = clampScroll(scrollTarget - (float) scrollY * WHEEL_STEP * uiScale());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys reach only the focused child; nothing is handled without focus.
        return focusedChild != null && WLInput.keyPressed(focusedChild, event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focusedChild != null && WLInput.charTyped(focusedChild, event);
    }
}
