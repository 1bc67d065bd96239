/*
 * A round glass button with a chevron that opens a scrollable category list in a popover when
 * left-clicked. The click hands an anchor rectangle, a position and a fresh CategoryListPopover to
 * the openAt callback; the popover is placed right of the panel and centred on panelCenterY. The
 * popoverActive flag is shared between the button and its popover: the click sets it and onClosed
 * clears it. While it is set, the button draws nothing and ignores clicks. The caller uses matches
 * to decide whether an existing button can be reused.
 */
package main.walksy.lib.core.gui.widget.options.category;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.ScrollGlide;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

public class CategoryOverflowButton extends WLWidget {
    /**
     * Shared counter: incrementAndGet in the constructor gives each button its own fade key, even
     * when buttons are built on different threads.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(6033392L);
    /**
     * The chevron side is 42% of the button width, so a 24-pixel button gets a 10.08-pixel icon
     * inset by (24 - 10.08) / 2 = 6.96 on each side.
     */
    private static final float CHEVRON_RATIO = 0.42F;
    private static final float HOVER_SPEED = 14.0F;
    /**
     * Each scroll notch moves the target by two rows of list height.
     */
    private static final float SCROLL_ROWS = 2.0F;
    private static final float SCROLL_GLIDE_SPEED = 18.0F;
    /**
     * Unscaled gap between the panel's right edge and the popover; it is multiplied by uiScale
     * when used.
     */
    private static final float PANEL_GAP = 10.0F;
    private final List<Category> categories;
    private final Consumer<Category> onSelect;
    private final Supplier<Category> selectedSupplier;
    private final RowContext.OpenAt openAt;
    private final Runnable closePopover;
    private final float panelRight;
    private final int maxListHeight;
    private final float panelCenterY;
    private final float uiScale;
    private final GlassStyle style;
    /**
     * Eased between 0 and 1 toward the hover state; it is reset to 0 while the popover is open, so
     * the hover fades in from rest afterwards.
     */
    private float hoverAnim;
    private boolean popoverActive;

    public CategoryOverflowButton(List<Category> categories, Consumer<Category> onSelect, Supplier<Category> selectedSupplier, RowContext.OpenAt openAt, Runnable closePopover, float panelRight, int maxListHeight, float panelCenterY, int x, int y, int size) {
        super(x, y, size, size);
        this.categories = categories;
        this.onSelect = onSelect;
        this.selectedSupplier = selectedSupplier;
        this.openAt = openAt;
        this.closePopover = closePopover;
        this.panelRight = panelRight;
        // Floored to 1 so the popover height cap stays positive; matches applies the same floor,
        // so a stored 1 still equals a later 0 or -5.
        this.maxListHeight = Math.max(1, maxListHeight);
        this.panelCenterY = panelCenterY;
        // Captured once; matches fails after the UI scale changes, so the caller builds a new
        // button.
        this.uiScale = WLScreen.uiScaleFactor();
        this.style = WalksyLibPanelScreen.floatingChromeStyle().layer(19).tint(WalksyLibPanelScreen.fieldTintColor(), WalksyLibPanelScreen.fieldTintAlpha()).fadeKey(FADE_KEYS.incrementAndGet());
    }

    /**
     * True only when the list (compared with List.equals), height cap, centre, position, size and
     * current UI scale all agree with this instance; the callbacks and panelRight are not
     * compared.
     */
    public boolean matches(List<Category> categories, int maxListHeight, float panelCenterY, int x, int y, int size) {
        return this.categories.equals(categories) && this.maxListHeight == Math.max(1, maxListHeight) && this.panelCenterY == panelCenterY && method_46426() == x && method_46427() == y && method_25368() == size && this.uiScale == WLScreen.uiScaleFactor();
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        float alpha = class_3532.method_15363(getAlpha(), 0.0F, 1.0F);
        // Skips drawing when the button is effectively invisible or its popover is open; only the
        // popover case also clears the hover animation.
        if (alpha <= 0.001F || this.popoverActive) {
            if (this.popoverActive) {
                this.hoverAnim = 0.0F;
                return;
            }
            return;
        }
        float dt = WLRenderSystem.frameDeltaSeconds();
        // A non-finite or negative frame time becomes 0, so the hover easing neither runs
        // backwards nor turns into NaN.
        if (!Float.isFinite(dt) || dt < 0.0F) {
            dt = 0.0F;
        }
        boolean hovered = method_25405(mouseX, mouseY) && this.field_22763;
        WLRenderSystem.cursors().requestControl(method_25405(mouseX, mouseY), this.field_22763);
        this.hoverAnim = MathUtils.approach(this.hoverAnim, hovered ? 1.0F : 0.0F, HOVER_SPEED, dt);
        // The width and height both come from size, so a corner radius of half the width gives a
        // circle.
        graphics.glass().dimensions(method_46426(), method_46427(), method_25368(), method_25364()).cornerRadius(method_25368() / 2.0F).style(this.style.scaled(this.uiScale).opacity(alpha)).hover(this.hoverAnim).extract();
        float iconSize = method_25368() * CHEVRON_RATIO;
        Icons.CHEVRON.extract(graphics, method_46426() + ((method_25368() - iconSize) / 2.0F), method_46427() + ((method_25364() - iconSize) / 2.0F), iconSize, ColorUtils.withAlpha(Theme.get().label(), alpha));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the primary button counts, and only inside the bounds, while the widget flag is set
        // and no popover is already open.
        if (event.button() != 0 || !this.field_22763 || this.popoverActive || !method_25405(event.x(), event.y())) {
            return false;
        }
        // Without a host to open into, the click is not consumed.
        if (this.openAt == null) {
            return false;
        }
        // Set before the content is handed over, so the button stops drawing and accepting clicks
        // from this point until onClosed.
        this.popoverActive = true;
        // The anchor repeats the button's bounds and circular radius.
        LiquidRect anchor = new LiquidRect(method_46426(), method_46427(), method_25368(), method_25364(), method_25368() / 2.0F);
        CategoryListPopover content = new CategoryListPopover();
        // Centres the popover vertically: with panelCenterY 200 and a preferred height of 120, the
        // top is at 140.
        float y = this.panelCenterY - (content.preferredHeight() / 2.0F);
        // With panelRight 300 and uiScale 1.5, the popover's x is 300 + 15 = 315.
        this.openAt.accept(anchor, this.panelRight + (PANEL_GAP * this.uiScale), y, content);
        return true;
    }

    /**
     * Built anew on every open, so the list view and the scroll position start fresh each time.
     */
    private final class CategoryListPopover implements PopoverHost.PopoverContent {
        private final CategoryListView list = new CategoryListView(CategoryOverflowButton.this.categories, CategoryOverflowButton.this.selectedSupplier, CategoryOverflowButton.this.onSelect, CategoryOverflowButton.this.uiScale, true);
        private float scrollY;
        private float scrollTarget;
        private final ScrollGlide glide = new ScrollGlide();

        @Override
        public GlassStyle originStyle() {
            return WalksyLibPanelScreen.panelStyle().scaled(CategoryOverflowButton.this.uiScale).layer(30);
        }

        @Override
        public boolean keepsOriginStyle() {
            return true;
        }

        @Override
        public boolean bridged() {
            return false;
        }

        @Override
        public void onClosed() {
            // Clearing the flag lets the button draw and accept clicks again.
            CategoryOverflowButton.this.popoverActive = false;
        }

        @Override
        public int preferredWidth() {
            return Math.round(this.list.preferredWidth());
        }

        @Override
        public int preferredHeight() {
            // Capped by maxListHeight; for a 300-pixel list with a cap of 200, the popover is 200
            // tall and the rest scrolls.
            return Math.min(CategoryOverflowButton.this.maxListHeight, Math.round(this.list.preferredHeight()));
        }

        @Override
        public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY, float delta, float reveal) {
            // Delta is divided by 20 and used as seconds, so a delta of 1.0 counts as 0.05 s.
            float dtSeconds = delta / 20.0F;
            float max = this.list.maxScroll(panelH);
            // The limit depends on panelH, so the target is re-clamped every frame in case the
            // panel height changed.
            this.scrollTarget = class_3532.method_15363(this.scrollTarget, 0.0F, max);
            this.scrollY = class_3532.method_15363(this.glide.step(this.scrollY, this.scrollTarget, SCROLL_GLIDE_SPEED, dtSeconds), 0.0F, max);
            // Clips the list to the panel; the finally block releases the scissor even if drawing
            // throws.
            graphics.enableScissor(panelX, panelY, panelX + panelW, panelY + panelH);
            try {
                this.list.extract(graphics, panelX, panelY, panelW, panelH, mouseX, mouseY, dtSeconds, reveal, ScrollGlide.shown(this.scrollY));
                this.list.extractScrollIndicator(graphics, panelX, panelY, panelW, panelH, this.scrollY, reveal);
            } finally {
                graphics.disableScissor();
            }
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY, int panelX, int panelY, int panelW, int panelH) {
            float max = this.list.maxScroll(panelH);
            // When the content fits, the event is left unconsumed.
            if (max <= 0.0F) {
                return false;
            }
            // A positive scroll lowers the target: one notch with a 20-pixel row height subtracts
            // 40, clamped to the range 0 to max.
            this.scrollTarget = class_3532.method_15363(this.scrollTarget - (((float) scrollY) * SCROLL_ROWS * this.list.rowHeight()), 0.0F, max);
            return true;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
            // The list tests the hit against the current scroll offset; the popover closes only
            // after a hit, and a null closePopover is skipped.
            if (!this.list.click(event.y(), panelY, panelH, this.scrollY)) {
                return false;
            }
            if (CategoryOverflowButton.this.closePopover != null) {
                CategoryOverflowButton.this.closePopover.run();
            }
            return true;
        }
    }
}
