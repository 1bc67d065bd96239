package main.walksy.lib.core.gui.widget.options.popover;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import main.walksy.lib.api.config.value.ListIcon;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.PopoverStyle;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ScrollGlide;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.render.texture.ItemModels;
import main.walksy.lib.core.render.texture.ListIcons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

/**
 * The <i>catalogue picker</i> popover: a title and a search bar over a filtered, scrolling list of
 * entries, each row carrying an optional icon, a label, an optional trailing qualifier, and a
 * PLUS (or MINUS) mark on the right.
 *
 * <ul>
 *   <li>The search bar filters the live {@link Entries#values() values} by a case-insensitive
 *       substring on <i>label or raw value</i>.</li>
 *   <li>The rows dissolve as they scroll up past the list top, and a draggable overlay scrollbar
 *       appears when the content overflows.</li>
 *   <li>All geometry is derived from the {@code panelX/Y/W/H} handed into every callback.</li>
 * </ul>
 *
 * <p>The entries are read lazily through the {@link Entries} adapter; {@link Entries#values()} is
 * polled on every extract and the list is refiltered when its size or the query changes.</p>
 *
 * <p>Colors follow {@link #style()}, which can be overridden through {@link #style(PopoverStyle)}.</p>
 */
public final class CataloguePickerPopover implements PopoverHost.PopoverContent {

    /**
     * Where the rows come from and how each looks. {@link #values()} and {@link #label} are required;
     * {@link #icon}, {@link #itemId}, {@link #trailing} and {@link #emptyMessage} are optional.
     */
    public interface Entries {
        /** The live values source &mdash; raw keys such as {@code minecraft:stone}. */
        List<String> values();

        /** The display label for a raw value. */
        String label(String value);

        /** The icon for a raw value, or {@code null}. */
        default @Nullable ListIcon icon(String value) { return null; }

        /**
         * The item id ({@code namespace:path}) whose item model to draw, or {@code null}. When the model
         * can't be drawn, the row falls back to {@link #icon} or {@link ListIcons#forItem(String)}.
         */
        default @Nullable String itemId(String value) { return null; }

        /** An optional trailing qualifier drawn left of the mark, or {@code null}. */
        default @Nullable String trailing(String value) { return null; }

        /** The empty-state message when the catalogue has no entries. */
        default String emptyMessage() { return "Nothing to choose from"; }
    }

    private static final float PAD = 14f;
    private static final float SEARCH_H = 18f;
    private static final float ROW_H = 20f;
    public static final float DEFAULT_WIDTH = 220f;
    public static final float DEFAULT_HEIGHT = 260f;
    private static final float SCROLL_STEP = 34f;
    /** Row-hover fill ease speed (per second). */
    private static final float ROW_HOVER_SPEED = 18f;
    /** Scroll-glide speed passed to {@link ScrollGlide}. */
    private static final float SCROLL_GLIDE_SPEED = 18f;
    private static final float SCROLLBAR_W = 4f; // overlay scrollbar
    private static final float SCROLLBAR_GRAB = 4f; // hit-test padding each side of the thumb
    private static final float SCROLLBAR_GAP = 5f; // gap between the content's right edge and the thumb
    private static final int SECTIONS = 2;                    // title, search
    private static final float TOP_FADE_CURVE = 0.55f;    // exponent of the dissolve curve

    private static final float EMPTY_TEXT_SIZE = Type.FOOTNOTE.size();

    private final String title;
    private final Entries entries;
    private final Predicate<String> selected;
    private final java.util.function.Consumer<String> onPick;
    private final boolean closeOnPick;
    private final Runnable requestClose;
    /** Fires once when the popover finishes closing. */
    private final Runnable onClosedCallback;

    private final java.util.function.Supplier<GlassStyle> originStyle;

    /** The host GUI's scale, used both to size the popover and to scale every internal pixel constant. */
    private final float uiScale;
    private final float width;
    private final float height;

    /** The owner panel layer this popover sits at; the popover content draws one layer above. */
    private final int panelLayer;

    /** The search box. Lives in the field so its text state survives across frames. */
    private final SearchBar search = new SearchBar(0, 0, 1, 1, q -> { }).deepLens();
    /** Entries matching the search query &mdash; recomputed when the source list size or query changes. */
    private List<String> filtered = List.of();
    private String appliedQuery;
    private int appliedSourceSize = -1;
    /** Target scroll offset, in pixels. */
    private float scrollTarget;
    /** The smooth glide toward {@link #scrollTarget}. */
    private final ScrollGlide glide = new ScrollGlide();
    private float scrollY;
    private float hoverAnim;
    /** Last hovered row index; kept after the pointer leaves so the hover fill can fade out. */
    private int hoverRow = -1;
    /** Scrollbar thumb drag is in progress. */
    private boolean draggingThumb;
    private float thumbGrabOffset;
    /** Last extract's list rectangle, for hit-testing clicks/drags against the right state. */
    private float lastListTop;
    private float lastListHeight;
    private float lastThumbX;

    /** Optional drawer for the trigger handoff. */
    private java.util.function.BiConsumer<WLGraphics2D, Float> triggerHandoff;
    /** Whether the handoff rides with the panel; a fixed handoff stays in place. */
    private boolean handoffRides = true;

    private @Nullable PopoverStyle style;

    /**
     * @param title         header text
     * @param entries       live catalogue plus icon/label/qualifier presentation
     * @param selected      predicate marking an already-added row &mdash; it gets the selected fill and label color
     * @param onPick        fired with the picked entry's raw value on click
     * @param closeOnPick   whether picking closes the popover (single-shot) or it stays open for batch-adding
     * @param requestClose  closes the popover; only used when {@code closeOnPick}
     */
    public CataloguePickerPopover(String title, Entries entries,
                                  Predicate<String> selected, java.util.function.Consumer<String> onPick,
                                  boolean closeOnPick, Runnable requestClose, Runnable onClosedCallback,
                                  java.util.function.Supplier<GlassStyle> originStyle, float uiScale, int panelLayer) {
        this(title, entries, selected, onPick, closeOnPick, requestClose, onClosedCallback,
                originStyle, uiScale, panelLayer, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /** Constructs the catalogue popover with custom width and height at the given GUI scale. */
    public CataloguePickerPopover(String title, Entries entries,
                                  Predicate<String> selected, java.util.function.Consumer<String> onPick,
                                  boolean closeOnPick, Runnable requestClose, Runnable onClosedCallback,
                                  java.util.function.Supplier<GlassStyle> originStyle, float uiScale, int panelLayer,
                                  float width, float height) {
        this.title = title;
        this.entries = entries;
        this.selected = selected;
        this.onPick = onPick;
        this.closeOnPick = closeOnPick;
        this.requestClose = requestClose;
        this.onClosedCallback = onClosedCallback;
        this.originStyle = originStyle;
        this.uiScale = uiScale;
        this.panelLayer = panelLayer;
        this.width = width;
        this.height = height;
        this.search.style().layer(contentLayer());
        this.search.method_25365(true);
    }

    /** The layer this popover's own content draws at &mdash; one above the owner panel it sits on. */
    private int contentLayer() { return panelLayer + 1; }

    /** The effective scale used for everything drawn: the host GUI's {@code uiScale}. */
    private float s() {
        return this.uiScale;
    }

    @Override public int preferredWidth() { return Math.round(this.width * s()); }

    @Override public int preferredHeight() { return Math.round(this.height * s()); }

    @Override public GlassStyle originStyle() { return originStyle == null ? null : originStyle.get(); }

    @Override public boolean bridged() { return false; }

    /** Fires once when this popover has fully closed. */
    @Override public void onClosed() {
        if (this.onClosedCallback != null) this.onClosedCallback.run();
    }

    /** Sets the trigger handoff drawer, riding with the panel. */
    public CataloguePickerPopover withTriggerHandoff(java.util.function.BiConsumer<WLGraphics2D, Float> drawer) {
        this.triggerHandoff = drawer;
        return this;
    }

    /** Sets the trigger handoff drawer, kept fixed instead of riding with the panel. */
    public CataloguePickerPopover withFixedTriggerHandoff(java.util.function.BiConsumer<WLGraphics2D, Float> drawer) {
        this.triggerHandoff = drawer;
        this.handoffRides = false;
        return this;
    }

    @Override public boolean handoffRides() { return this.handoffRides; }

    @Override public boolean hasTriggerHandoff() { return this.triggerHandoff != null; }

    @Override public void extractTriggerHandoff(WLGraphics2D ctx, float handoff) {
        if (this.triggerHandoff != null) this.triggerHandoff.accept(ctx, handoff);
    }

    /** Rebuilds {@link #filtered} when the live source list (count) or the search query changed since the last extract. */
    private void refilter() {
        String query = this.search.getValue().trim().toLowerCase(Locale.ROOT);
        List<String> all = this.entries.values();
        boolean queryChanged = !query.equals(this.appliedQuery);
        if (!queryChanged && all.size() == this.appliedSourceSize) return;
        this.appliedQuery = query;
        this.appliedSourceSize = all.size();
        this.hoverRow = -1;
        if (query.isEmpty()) {
            this.filtered = all;
        } else {
            List<String> out = new ArrayList<>();
            for (String value : all) {
                // Match on the human label OR the raw id.
                if (this.entries.label(value).toLowerCase(Locale.ROOT).contains(query)
                        || value.toLowerCase(Locale.ROOT).contains(query)) {
                    out.add(value);
                }
            }
            this.filtered = out;
        }
        if (queryChanged) {
            this.scrollY = 0f;
            this.scrollTarget = 0f;
        }
    }

    /** Override the popover style; {@code null} keeps the default popover style. */
    public CataloguePickerPopover style(@Nullable PopoverStyle style) {
        this.style = style;
        return this;
    }

    /** Resolved popover style &mdash; {@link PopoverStyle#getDefault()} when none was supplied. */
    @Override public PopoverStyle style() { return this.style != null ? this.style : PopoverStyle.getDefault(); }

    // ---- layout

    private float titleTop(int panelY) {
        float size = OptionRowWidget.LABEL_SIZE * s();
        return Fonts.SFPRO_DISPLAY.topForBaseline(panelY + PAD * s() + size * 0.59043f, size);
    }

    private float searchY(int panelY) { return titleTop(panelY) + OptionRowWidget.LABEL_SIZE * s() + 8f * s(); }

    private float listTop(int panelY) { return searchY(panelY) + SEARCH_H * s() + 8f * s(); }

    private float listBottom(int panelY, int panelH) { return panelY + panelH - PAD * s(); }

    /** List rows are scissored to the popover's floor. */
    private float clipBottom(int panelY, int panelH) { return panelY + panelH; }

    /** Top edge of the dissolve band, just below the title. Rows that scroll up past the list top fade out before reaching it. */
    private float dissolveTop(int panelY) { return titleTop(panelY) + OptionRowWidget.LABEL_SIZE * s(); }

    /** Height of the band between {@link #dissolveTop} and the list top. */
    private float fadeBand(int panelY) { return Math.max(0f, listTop(panelY) - dissolveTop(panelY)); }

    /** Linear 0..1 fade across the band, shaped by {@link #TOP_FADE_CURVE}. */
    private float dissolve(float leaving, float fadeBand) {
        float p = fadeBand <= 0f ? 1f : class_3532.method_15363(leaving / fadeBand, 0f, 1f);
        return p >= 1f ? 1f : (float) Math.pow(p, TOP_FADE_CURVE);
    }

    private float maxScroll(int panelY, int panelH) {
        return Math.max(0, filtered.size() * ROW_H * s() - (listBottom(panelY, panelH) - listTop(panelY)));
    }

    // ---- extract

    @Override
    public void extract(WLGraphics2D ctx, int panelX, int panelY, int panelW, int panelH,
                               int mouseX, int mouseY, float deltaTicks, float reveal) {
        refilter();
        float s = s();
        float cx = panelX + panelW / 2f;
        float left = panelX + PAD * s, right = panelX + panelW - PAD * s;
        float dtSeconds = deltaTicks / 20f;
        Matrix3x2fStack pose = ctx.pose();
        float titleSize = OptionRowWidget.LABEL_SIZE * s;
        float titleTop = titleTop(panelY);
        // The title and the search bar materialize one after the other as the popover reveals.
        float alpha = Materialize.enter(pose, Materialize.stagger(reveal, 0, SECTIONS), cx, titleTop + titleSize / 2f, s);
        Fonts.SFPRO_DISPLAY.extract(
                ctx, this.title,
                left, titleTop,
                titleSize,
                ColorUtils.withAlpha(style().title(), alpha));
        Materialize.exit(pose);
        float searchY = searchY(panelY);
        alpha = Materialize.enter(pose, Materialize.stagger(reveal, 1, SECTIONS), cx, searchY + SEARCH_H * s / 2f, s);
        extractSearch(ctx, left, searchY, right - left, SEARCH_H * s, mouseX, mouseY, deltaTicks, alpha);
        Materialize.exit(pose);
        extractList(ctx, panelX, panelY, panelW, panelH, mouseX, mouseY, dtSeconds, reveal);
    }

    /** Draws the search field: position/size/capsule style each frame, then the widget itself. */
    private void extractSearch(WLGraphics2D ctx, float x, float y, float w, float h,
                               int mouseX, int mouseY, float deltaTicks, float alpha) {
        SearchBar box = this.search;
        box.method_46421(Math.round(x));
        box.method_46419(Math.round(y));
        box.method_25358(Math.max(1, Math.round(w)));
        box.method_53533(Math.max(1, Math.round(h)));
        box.setCornerRadius(0.5f * Math.min(w, h));                         // full capsule
        box.setTextSize(class_3532.method_15363(h * 0.5f, Type.CAPTION1.size() * s(), Type.TITLE3.size() * s()));
        box.field_22763 = true;
        box.method_25350(alpha);
        ctx.widget(box, mouseX, mouseY, deltaTicks);
    }

    /** Paints the scrolling row list (or the empty state) and the scrollbar inside the popover text bracket. */
    private void extractList(WLGraphics2D ctx, int panelX, int panelY, int panelW, int panelH,
                             int mouseX, int mouseY, float dtSeconds, float reveal) {
        float s = s();
        float restTop = listTop(panelY);
        float topFadeStart = dissolveTop(panelY);
        float clipBottom = listBottom(panelY, panelH);
        if (clipBottom - restTop <= 1f) return;

        float max = maxScroll(panelY, panelH);
        this.scrollTarget = class_3532.method_15363(this.scrollTarget, 0f, max);
        this.scrollY = this.draggingThumb ? this.scrollTarget
                : class_3532.method_15363(this.glide.step(this.scrollY, this.scrollTarget, SCROLL_GLIDE_SPEED, dtSeconds), 0f, max);

        this.lastListTop = restTop;
        this.lastListHeight = clipBottom - restTop;
        float rightEdge = panelX + panelW - PAD * s;
        this.lastThumbX = rightEdge + SCROLLBAR_GAP * s;

        TextQueueMark textMark = WLRenderSystem.textMark();
        WLRenderSystem.contentStratum().beginPopover(panelLayer);
        try {
            if (this.filtered.isEmpty()) {
                extractEmptyState(ctx, panelX, panelW, restTop, clipBottom, reveal);
                return;
            }

            float scrolledPx = ScrollGlide.shown(this.scrollY);
            float left = panelX + PAD * s;
            float fadeBand = fadeBand(panelY);

            float scrollClipBottom = clipBottom(panelY, panelH);
            ctx.enableScissor(Math.round(left), Math.round(topFadeStart), Math.round(rightEdge), Math.round(scrollClipBottom));
            try {
                int first = Math.max(0, (int) Math.floor((scrolledPx - (restTop - topFadeStart)) / (ROW_H * s)));
                int last = Math.min(this.filtered.size() - 1, (int) Math.ceil((scrolledPx + (scrollClipBottom - restTop)) / (ROW_H * s)));

                boolean mouseInList = mouseX >= left && mouseX < rightEdge
                        && mouseY >= restTop && mouseY < scrollClipBottom;
                int hoveredRow = -1;
                if (mouseInList) {
                    int row = (int) Math.floor((mouseY - restTop + scrolledPx) / (ROW_H * s));
                    if (row >= first && row <= last) hoveredRow = row;
                }
                if (hoveredRow >= 0) this.hoverRow = hoveredRow;
                WLRenderSystem.cursors().requestIf(hoveredRow >= 0, Cursors.Cursor.POINTER);
                this.hoverAnim = MathUtils.approach(this.hoverAnim, hoveredRow >= 0 ? 1f : 0f, ROW_HOVER_SPEED, dtSeconds);

                for (int i = first; i <= last; i++) {
                    String value = this.filtered.get(i);
                    float ry = restTop + i * ROW_H * s - scrolledPx;
                    float rowTop = dissolveTop(panelY);
                    float rowMidY = ry + ROW_H * s / 2f;
                    float rowFade = dissolve(rowMidY - rowTop, fadeBand);
                    if (rowFade <= 0f) continue;
                    extractRow(ctx, value, left, ry, rightEdge - left, ROW_H * s, reveal * rowFade, i == this.hoverRow);
                }
            } finally {
                ctx.disableScissor();
            }

            extractScrollbar(ctx, restTop, clipBottom - restTop, reveal);
        } finally {
            WLRenderSystem.contentStratum().endPopover();
            WLRenderSystem.markPopoverText(textMark);
        }
    }

    private void extractEmptyState(WLGraphics2D ctx, int panelX, int panelW, float top, float bottom,
                                   float reveal) {
        float textSize = EMPTY_TEXT_SIZE * s();
        String message = this.entries.values().isEmpty() ? this.entries.emptyMessage() : "No matches";
        float textWidth = Fonts.SFPRO_DISPLAY.width(message, textSize);
        float centerY = top + (bottom - top) / 2f;
        float baseline = centerY + textSize * 0.59043f * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(
                ctx, message,
                panelX + (panelW - textWidth) / 2f,
                Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize),
                textSize,
                ColorUtils.withAlpha(style().emptyMessage(), reveal));
    }

    /**
     * Paints one catalogue row: a round-rect fill (selected or hovered), then icon + label on the left, an optional
     * trailing qualifier just left of the mark, and the mark on the right. The mark is a MINUS for a selected row when
     * the popover stays open after picking, otherwise a PLUS.
     */
    private void extractRow(WLGraphics2D ctx, String value, float x, float y, float width, float height,
                            float reveal, boolean isHovered) {
        float s = s();
        boolean alreadySelected = this.selected != null && this.selected.test(value);

        // The selected fill takes precedence over the hover fill.
        float rowRadius = height * 0.28f;
        if (alreadySelected) {
            int rowFill = ColorUtils.withAlpha(style().selectedRowFill(), reveal);
            ctx.fillRoundedGradient(x, y, x + width, y + height, rowFill, rowFill, rowFill, rowFill, rowRadius);
        } else if (isHovered) {
            int rowFill = ColorUtils.withAlpha(style().rowHoverFill(), reveal * this.hoverAnim);
            ctx.fillRoundedGradient(x, y, x + width, y + height, rowFill, rowFill, rowFill, rowFill, rowRadius);
        }

        // Icon: the item model via ItemModels, else a glyph via ListIcons.
        float contentX = x + 6f * s;
        String itemId = this.entries.itemId(value);
        ListIcon glyph = this.entries.icon(value);
        if (itemId != null || glyph != null) {
            float iconSize = height * 0.70f;
            float iconY = y + (height - iconSize) / 2f;
            if (itemId == null
                    || !ItemModels.extractPlain(ctx, itemId, contentX, iconY, iconSize, this.panelLayer, reveal)) {
                ListIcons.extract(ctx, glyph != null ? glyph : ListIcons.forItem(itemId), contentX, iconY, iconSize, reveal);
            }
            contentX += iconSize + 5f * s;
        }

        // The mark on the right FIRST, so the optional trailing qualifier can sit just LEFT of it.
        float textSize = Math.min(OptionRowWidget.LABEL_SIZE * s, height * 0.55f);
        float actionSize = textSize * 0.75f;
        float actionX = x + width - 6f * s - actionSize;
        float actionY = y + (height - actionSize) / 2f;
        float rightBound = actionX - 5f * s;                                 // label + trailing truncate BEFORE the mark

        String trailing = this.entries.trailing(value);
        if (trailing != null && !trailing.isEmpty()) {
            float trailingSize = textSize * 0.85f;
            float trailingWidth = Fonts.SFPRO_DISPLAY.width(trailing, trailingSize);
            float trailingBaseline = y + height / 2f + trailingSize * 0.7f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(
                    ctx, trailing,
                    rightBound - trailingWidth,
                    Fonts.SFPRO_DISPLAY.topForBaseline(trailingBaseline, trailingSize),
                    trailingSize,
                    ColorUtils.withAlpha(style().tertiaryLabel(), reveal));
            rightBound -= trailingWidth + 6f * s;
        }

        float maxLabelW = Math.max(4f, rightBound - contentX);

        String truncated = Fonts.SFPRO_DISPLAY.truncate(this.entries.label(value), textSize, maxLabelW);
        float textBaseline = y + height / 2f + textSize * 0.7f * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(
                ctx, truncated, contentX, Fonts.SFPRO_DISPLAY.topForBaseline(textBaseline, textSize),
                textSize,
                ColorUtils.withAlpha(alreadySelected ? style().selectedLabel() : style().label(), reveal));

        Icons.Icon glyphIcon = alreadySelected && !this.closeOnPick ? Icons.MINUS : Icons.PLUS;
        glyphIcon.extract(ctx, actionX, actionY, actionSize,
                ColorUtils.withAlpha(alreadySelected ? style().selectedLabel() : style().tertiaryLabel(), reveal));
    }

    // ---- scrollbar

    private float thumbHeight(float viewHeight) {
        float content = this.filtered.size() * ROW_H * s();
        if (content <= viewHeight + 0.5f) return 0f;
        return Math.max(14f * s(), viewHeight * (viewHeight / content));
    }

    private float thumbTravel(float viewHeight) { return Math.max(0f, viewHeight - thumbHeight(viewHeight)); }

    private float lastMaxScroll() { return Math.max(0f, this.filtered.size() * ROW_H * s() - this.lastListHeight); }

    private float thumbY() {
        float max = lastMaxScroll();
        float t = max <= 0f ? 0f : class_3532.method_15363(this.scrollY / max, 0f, 1f);
        return this.lastListTop + thumbTravel(this.lastListHeight) * t;
    }

    /** Paints the overlay thumb &mdash; only when the content overflows; it fades with {@code alpha}. */
    private void extractScrollbar(WLGraphics2D ctx, float restTop, float viewHeight, float alpha) {
        float thumb = thumbHeight(viewHeight);
        if (thumb <= 0f) return;
        float width = SCROLLBAR_W * s();
        float thumbX = this.lastThumbX;
        float thumbTopY = thumbY();
        int color = ColorUtils.withAlpha(style().scrollbar(this.draggingThumb), alpha);
        ctx.fillRoundedGradient(thumbX, thumbTopY, thumbX + width, thumbTopY + thumb, color, color, color, color, width / 2f);
    }

    // ---- input

    /** Whether {@code (mx, my)} lands on the thumb, padded horizontally so it's easy to grab. */
    private boolean isOverThumb(double mx, double my) {
        float thumb = thumbHeight(this.lastListHeight);
        if (thumb <= 0f) return false;
        float grab = SCROLLBAR_GRAB * s();
        float y = thumbY();
        return mx >= this.lastThumbX - grab && mx <= this.lastThumbX + SCROLLBAR_W * s() + grab
                && my >= y && my < y + thumb;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
        if (event.button() != 0) return false;
        if (isOverThumb(event.x(), event.y())) {
            this.draggingThumb = true;
            this.thumbGrabOffset = (float) event.y() - thumbY();
            return true;
        }
        if (this.search.method_25405(event.x(), event.y())) {
            this.search.method_25365(true);
            this.search.onClick(event, doubleClick);
            return true;
        }
        float s = s();
        float restTop = listTop(panelY);
        float bandClipBottom = clipBottom(panelY, panelH);
        float rectLeft = panelX + PAD * s, rectRight = panelX + panelW - PAD * s;
        if (event.x() < rectLeft || event.x() >= rectRight || event.y() < restTop || event.y() >= bandClipBottom) return true;
        int index = (int) Math.floor((event.y() - restTop + this.scrollY) / (ROW_H * s));
        if (index >= 0 && index < this.filtered.size()) {
            this.onPick.accept(this.filtered.get(index));
            if (this.closeOnPick && this.requestClose != null) this.requestClose.run();
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY, int panelX, int panelY, int panelW, int panelH) {
        if (this.draggingThumb) {
            float travel = thumbTravel(this.lastListHeight);
            float max = lastMaxScroll();
            float t = travel <= 0f ? 0f : ((float) event.y() - this.thumbGrabOffset - this.lastListTop) / travel;
            this.scrollTarget = class_3532.method_15363(t * max, 0f, max);
            this.scrollY = this.scrollTarget;
            return true;
        }
        // Forward drags to the search bar only while it is focused.
        return this.search.method_25370() && this.search.mouseDragged(event, dragX, dragY);
    }

    @Override public boolean mouseReleased(MouseButtonEvent event) {
        boolean was = this.draggingThumb;
        this.draggingThumb = false;
        return was;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hs, double vs, int panelX, int panelY, int panelW, int panelH) {
        this.scrollTarget = class_3532.method_15363(
                this.scrollTarget - (float) vs * SCROLL_STEP * s(),
                0f, maxScroll(panelY, panelH));
        return true;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        return this.search.method_25370() && this.search.keyPressed(event);
    }

    @Override public boolean charTyped(CharacterEvent event) {
        return this.search.method_25370() && this.search.charTyped(event);
    }
}
