/*
 * A category sidebar that slides out from behind the panel's right edge, driven by a static
 * presence value shared by every instance. setWanted sets the target, tickPresence eases presence
 * toward it each frame, and snapToWanted jumps there at once. The widget takes its size from its
 * list view, capped by maxHeight, and sits beside the panel centred on centerY. For the first 62%
 * of presence it slides right under a scissor, then grows from 0.9 to full scale. It scrolls and
 * takes clicks only once presence is full.
 */
package main.walksy.lib.core.gui.widget.options.category;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.ScrollGlide;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.class_3532;

import org.joml.Matrix3x2fStack;

public class CategorySidebarWidget extends WLWidget {
    private static final float PANEL_GAP = 10.0f;
    private static final float CORNER_RADIUS = 12.0f;
    private static final float PRESENCE_SPEED = 11.0f;
    private static final float REST_SCALE = 0.9f;
    private static final float SLIDE_END = 0.62f;
    private static final float SCROLL_ROWS = 2.0f;
    private static final float SCROLL_GLIDE_SPEED = 14.0f;
    /**
     * Static, so a rebuilt sidebar carries on the same animation; it stays between 0 and 1 and is
     * snapped exactly to either end.
     */
    private static float presence;
    private static boolean wanted;
    private final List<Category> categories;
    private final CategoryListView list;
    private final float uiScale;
    private final float clipLeft;
    private final float centerY;
    private final int maxHeight;
    private float scrollY;
    private float scrollTarget;
    private final ScrollGlide glide = new ScrollGlide();

    public static void setWanted(boolean value) {
        wanted = value;
    }

    public static void snapToWanted() {
        presence = wanted ? 1.0f : 0.0f;
    }

    /**
     * Moves presence by a fraction 1 - exp(-11 * dt) of the remaining distance; at dt 0.1 that is
     * about 0.667. The minecraft UI style jumps straight to the target. A zero, negative or
     * non-finite dt leaves presence unchanged.
     */
    public static void tickPresence(float dt) {
        if (!Float.isFinite(dt) || dt <= 0.0f) {
            return;
        }
        float target = wanted ? 1.0f : 0.0f;
        presence = UiStyle.minecraft() ? target : presence + ((target - presence) * (1.0f - ((float) Math.exp((-PRESENCE_SPEED) * dt))));
        if (presence > 0.999f) {
            presence = 1.0f;
        } else if (presence < 0.001f) {
            presence = 0.0f;
        }
    }

    public static boolean isGone() {
        return presence <= 0.001f;
    }

    /**
     * Reads the static wanted flag, so every instance gives the same answer.
     */
    public boolean isLeaving() {
        return !wanted;
    }

    public CategorySidebarWidget(List<Category> categories, Consumer<Category> onSelect, Supplier<Category> selectedSupplier, float panelRight, float centerY, int maxHeight) {
        // Placeholder bounds; the real size and position are set just below from the list view.
        super(0, 0, 1, 1);
        this.categories = categories;
        this.centerY = centerY;
        this.maxHeight = maxHeight;
        this.uiScale = WLScreen.uiScaleFactor();
        this.list = new CategoryListView(categories, selectedSupplier, onSelect, this.uiScale, true);
        method_25358(Math.max(1, Math.round(this.list.preferredWidth())));
        // Height is the list's preferred height, capped at maxHeight and never below 1.
        method_53533(Math.max(1, Math.min(maxHeight, Math.round(this.list.preferredHeight()))));
        // The scissor starts here, so content shifted left of the panel edge is hidden.
        this.clipLeft = panelRight;
        method_46421(Math.round(panelRight + (PANEL_GAP * this.uiScale)));
        method_46419(Math.round(centerY - (method_25364() / 2.0f)));
    }

    public boolean matches(List<Category> categories, float panelRight, float centerY, int maxHeight) {
        // Compares the position derived from panelRight rather than panelRight itself; onSelect
        // and selectedSupplier are ignored.
        return this.categories.equals(categories) && method_46426() == Math.round(panelRight + (PANEL_GAP * this.uiScale)) && this.centerY == centerY && this.maxHeight == maxHeight && this.uiScale == WLScreen.uiScaleFactor();
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        float alpha = Math.max(0.0f, Math.min(1.0f, getAlpha()));
        float p = presence;
        if (alpha <= 0.001f || p <= 0.001f) {
            return;
        }
        float dt = WLRenderSystem.frameDeltaSeconds();
        if (!Float.isFinite(dt) || dt < 0.0f) {
            dt = 0.0f;
        }
        // slideT covers presence 0 to 0.62 and standT covers 0.62 to 1. At p = 0.81, slideT is 1
        // and standT = smooth(0.5) = 0.5, giving a scale of 0.95.
        float slideT = smooth(class_3532.method_15363(p / SLIDE_END, 0.0f, 1.0f));
        float standT = smooth(class_3532.method_15363((p - SLIDE_END) / (1.0f - SLIDE_END), 0.0f, 1.0f));
        // At slideT 0 the shift is width plus gap, which puts the right edge exactly on the panel
        // edge, fully clipped.
        float slide = (method_25368() + (PANEL_GAP * this.uiScale)) * (1.0f - slideT);
        float scale = REST_SCALE + ((1.0f - REST_SCALE) * standT);
        float cx = method_46426() + (method_25368() / 2.0f);
        float cy = method_46427() + (method_25364() / 2.0f);
        // Opacity follows the slide phase, so the sidebar fades in while sliding.
        float fade = alpha * slideT;
        // Hide whatever slides behind the panel's right edge
        int clip = Math.round(this.clipLeft);
        graphics.enableScissor(clip, 0, clip + 10000, 10000);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(-slide, 0.0f);
        // Translating to the centre, scaling and translating back makes the scale grow about the
        // sidebar's centre.
        pose.translate(cx, cy);
        pose.scale(scale, scale);
        pose.translate(-cx, -cy);
        try {
            graphics.glass().dimensions(method_46426(), method_46427(), method_25368(), method_25364()).cornerRadius(CORNER_RADIUS * this.uiScale).style(WalksyLibPanelScreen.panelStyle().scaled(this.uiScale).layer(5).opacity(fade)).extract();
            // A second scissor, nested inside the panel-edge one, clips the list to the sidebar's
            // box.
            graphics.enableScissor(Math.round(method_46426()), Math.round(method_46427()), Math.round(method_46426() + method_25368()), Math.round(method_46427() + method_25364()));
            try {
                this.scrollTarget = class_3532.method_15363(this.scrollTarget, 0.0f, this.list.maxScroll(method_25364()));
                this.scrollY = class_3532.method_15363(this.glide.step(this.scrollY, this.scrollTarget, SCROLL_GLIDE_SPEED, dt), 0.0f, this.list.maxScroll(method_25364()));
                // The text mark is taken before the list draws and passed back after the content
                // stratum closes; the finally block keeps both steps paired.
                TextQueueMark textMark = WLRenderSystem.textMark();
                WLRenderSystem.contentStratum().begin();
                try {
                    this.list.extract(graphics, method_46426(), method_46427(), method_25368(), method_25364(), mouseX, mouseY, dt, fade, ScrollGlide.shown(this.scrollY));
                    this.list.extractScrollIndicator(graphics, method_46426(), method_46427(), method_25368(), method_25364(), this.scrollY, fade);
                } finally {
                    WLRenderSystem.contentStratum().end();
                    WLRenderSystem.markContentText(textMark);
                }
            } finally {
                graphics.disableScissor();
            }
        } finally {
            // Popping the pose and releasing the outer scissor in finally undoes the pushes from
            // above on every path.
            pose.popMatrix();
            graphics.disableScissor();
        }
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        float max = this.list.maxScroll(method_25364());
        // Scrolling is taken only when fully present, when the content overflows, and when the
        // cursor is inside.
        if (max <= 0.0f || presence < 0.999f || !method_25405(mouseX, mouseY)) {
            return false;
        }
        this.scrollTarget = class_3532.method_15363(this.scrollTarget - (((float) scrollY) * SCROLL_ROWS * this.list.rowHeight()), 0.0f, max);
        return true;
    }

    // Smoothstep easing
    private static float smooth(float t) {
        return t * t * (3.0f - (2.0f * t));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks are ignored during the animation, so a half-slid sidebar cannot change the
        // selection.
        if (event.button() != 0 || !this.field_22763 || presence < 0.999f || !method_25405(event.x(), event.y())) {
            return false;
        }
        return this.list.click(event.y(), method_46427(), method_25364(), this.scrollY);
    }
}
