/*
 * Lays out categories as equal-height rows below a top padding, with every dimension multiplied by
 * uiScale. extract draws each row's highlight and name, extractScrollIndicator draws the scroll
 * thumb, and click maps a y position back to a row using the same padding and row height. The
 * owner passes the scroll offset into each call and the view keeps none of it. Per-row hover
 * levels are the only state carried between frames, and the selected category is read from the
 * supplier on every draw.
 */
package main.walksy.lib.core.gui.widget.options.category;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ModWidget;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

/**
 * A vertical list of a mod's categories, one row each with a hover wash and the selected row highlighted.
 * Shared by the category side rail and the tab bar's overflow popover; the owner scrolls and clips it.
 */
final class CategoryListView {

    private static final float ROW_HEIGHT = 26f;
    private static final float PAD_Y = 6f, ROW_INSET_X = 6f, TEXT_PAD_X = 10f;
    private static final float MIN_WIDTH = 120f;
    private static final float CAP_HEIGHT_RATIO = 0.59043f;
    private static final float HOVER_SPEED = 14f, HOVER_HIGHLIGHT = 0.55f;
    private static final float SCROLLBAR_W = 2.5f, SCROLLBAR_INSET = 3f, MIN_THUMB = 12f;

    private final List<Category> categories;
    private final Supplier<Category> selected;
    private final Consumer<Category> onSelect;
    private final float uiScale;
    private final boolean highlightSelected;
    private final float[] hoverAnim;

    CategoryListView(List<Category> categories, Supplier<Category> selected, Consumer<Category> onSelect,
                     float uiScale, boolean highlightSelected) {
        this.categories = categories;
        this.selected = selected;
        this.onSelect = onSelect;
        this.uiScale = uiScale;
        this.highlightSelected = highlightSelected;
        // Sized once from the list, so the list must keep the same length for this view's lifetime
        // or the row loop indexes past the array.
        this.hoverAnim = new float[categories.size()];
    }

    private float textSize() {
        return Type.SUBHEADLINE.size() * uiScale;
    }

    float rowHeight() {
        return ROW_HEIGHT * uiScale;
    }

    float preferredWidth() {
        float widest = 0f;
        for (Category category : categories) {
            widest = Math.max(widest, Fonts.SFPRO_DISPLAY_MEDIUM.width(category.name(), textSize()));
        }
        // The widest name plus row inset and text padding on both sides, never below the minimum:
        // a widest name of 80 at scale 1 gives 80 + 32 = 112, which is raised to 120.
        return Math.max(MIN_WIDTH * uiScale, widest + 2f * (ROW_INSET_X + TEXT_PAD_X) * uiScale);
    }

    float preferredHeight() {
        // Padding above and below plus every row: five categories at scale 1 give 12 + 5 × 26 =
        // 142.
        return 2f * PAD_Y * uiScale + categories.size() * rowHeight();
    }

    float maxScroll(int viewportHeight) {
        // With a 100-high viewport and that 142-high list the scroll can go to 42; a list that
        // fits gives 0.
        return Math.max(0f, preferredHeight() - viewportHeight);
    }

    void extract(WLGraphics2D g, int x, int y, int w, int h, int mouseX, int mouseY, float dtSeconds, float alpha,
                 float scrollOffset) {
        if (alpha <= 0.001f) return;
        float rowH = rowHeight();
        float inset = ROW_INSET_X * uiScale;
        float size = textSize();
        Category current = selected.get();
        // Hover also requires the mouse to be inside the viewport, so rows scrolled past the clip
        // are not hovered by a pointer outside it.
        boolean inside = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        for (int i = 0; i < categories.size(); i++) {
            float rowY = y + PAD_Y * uiScale + i * rowH - scrollOffset;
            boolean hovered = inside && mouseY >= rowY && mouseY < rowY + rowH;
            // Easing runs before the visibility cull so a row scrolled out of view still fades out
            // its hover.
            hoverAnim[i] = MathUtils.approach(hoverAnim[i], hovered ? 1f : 0f, HOVER_SPEED, dtSeconds);
            if (rowY + rowH < y || rowY > y + h) continue;
            Category category = categories.get(i);
            boolean isSelected = highlightSelected && category.equals(current);
            // The selected row is always at full highlight, while hover alone reaches at most 0.55
            // of it.
            float highlight = isSelected ? 1f : hoverAnim[i] * HOVER_HIGHLIGHT;
            ModWidget.extractHighlight(g, x + inset, rowY, w - 2f * inset, rowH,
                    ModWidget.rowCornerRadius(rowH), alpha * highlight);
            float baseline = rowY + rowH / 2f + size * CAP_HEIGHT_RATIO * 0.5f;
            Fonts.SFPRO_DISPLAY_MEDIUM.extract(g, category.name(), x + inset + TEXT_PAD_X * uiScale,
                    Fonts.SFPRO_DISPLAY_MEDIUM.topForBaseline(baseline, size), size,
                    ColorUtils.withAlpha(Theme.get().label(), alpha));
        }
    }

    /** A thin thumb along the right edge showing where the viewport sits; nothing when it all fits. */
    void extractScrollIndicator(WLGraphics2D g, int x, int y, int w, int h, float scrollY, float alpha) {
        float max = maxScroll(h);
        if (max <= 0f || alpha <= 0.001f) return;
        float inset = SCROLLBAR_INSET * uiScale;
        float width = SCROLLBAR_W * uiScale;
        float track = h - 2f * inset;
        // Thumb length matches the visible share of the list: h 100 and height 142 give a 94 track
        // and a thumb of 94 × 100 / 142 ≈ 66.2, never below 12 × uiScale.
        float thumbH = Math.max(MIN_THUMB * uiScale, track * (h / preferredHeight()));
        // Scroll fraction is clamped to 0..1; scrollY 21 of 42 puts the thumb halfway, about y + 3
        // + 13.9.
        float thumbY = y + inset + (track - thumbH) * Math.max(0f, Math.min(1f, scrollY / max));
        float barX = x + w - inset - width;
        int color = ColorUtils.withAlpha(Theme.get().label(), 0.3f * alpha);
        g.fillRoundedGradient(barX, thumbY, barX + width, thumbY + thumbH, color, color, color, color, width / 2f);
    }

    /** Selects the row under {@code mouseY}; true if a row was hit. */
    boolean click(double mouseY, int top, int height, float scrollY) {
        if (mouseY < top || mouseY >= top + height) return false;
        // Turns the pointer into a content offset: top 0, mouseY 50 and scroll 10 give 50 − 6 + 10
        // = 54, row 54 / 26 = 2.
        double offset = mouseY - top - PAD_Y * uiScale + scrollY;
        // Clicks in the top padding hit no row, and the index check below does the same for the
        // bottom padding.
        if (offset < 0) return false;
        int index = (int) (offset / rowHeight());
        if (index >= categories.size()) return false;
        onSelect.accept(categories.get(index));
        return true;
    }
}
