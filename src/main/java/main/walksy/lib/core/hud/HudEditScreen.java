package main.walksy.lib.core.hud;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.options.OptionGroupHeaderWidget;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.OptionWidgetFactory;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Live placement of {@link HudSpace}s over the game: every registered element draws at its saved
 * spot with an outline and a name chip, and can be dragged, nudged with the arrow keys or resized
 * with the scroll wheel.
 *
 * <p>It has two modes:
 * <ul>
 *   <li>opened with no origin it shows every registered element, plus a movable
 * <b>HUD Elements</b> panel that toggles each one's visibility in the editor and resets its
 * position;</li>
 *   <li>opened with a bound {@code origin} only that element can be edited, and no panel is shown.</li>
 * </ul>
 *
 * <p>Outside a world a reference HUD built from vanilla sprites is drawn so elements can still be
 * placed relative to it. The game sits beneath a light 15% black dim.
 */
public final class HudEditScreen extends WLScreen {

    /** Glyph height of the on-screen hint, in logical pixels. */
    private static final float HINT_SIZE = 11f;
    /** Logical pixels of breathing room between an element and its outline. */
    private static final float OUTLINE_PAD = 2f;
    /**
     * Smallest grab target, so an element that measures nothing stays grabbable.
     */
    private static final float MIN_GRAB = 14f;

    // Vanilla HUD sprites, used to draw a reference HUD when no world is loaded.
    private static final class_2960 HOTBAR = class_2960.method_60656("hud/hotbar");
    private static final class_2960 HOTBAR_SELECTION = class_2960.method_60656("hud/hotbar_selection");
    private static final class_2960 HOTBAR_OFFHAND = class_2960.method_60656("hud/hotbar_offhand_left");
    private static final class_2960 EXPERIENCE_BAR = class_2960.method_60656("hud/experience_bar_background");
    private static final class_2960 HEART = class_2960.method_60656("hud/heart/container");
    private static final class_2960 FOOD = class_2960.method_60656("hud/food_empty");
    private static final class_2960 CROSSHAIR = class_2960.method_60656("hud/crosshair");

    /** Arrow-key nudge, half a pixel. */
    private static final float NUDGE = 0.5f;
    /** Shift + arrow: a deliberate jump instead of sub-pixel fiddling. */
    private static final float NUDGE_FAST = 5f;

    /** Horizontal padding inside a chip, in logical pixels. */
    private static final float CHIP_PAD_X = 8f;
    /** Vertical padding inside a chip, in logical pixels. */
    private static final float CHIP_PAD_Y = 4f;
    /**
     * Breathing room between an element and the chip sitting above (or below) it, in logical pixels.
     */
    private static final float CHIP_GAP = 4f;
    /** Glass blur radius behind chips. */
    private static final int GLASS_BLUR = 2;

    /** Tint strength of the chips' glass. */
    private static final float CHIP_TINT = 0.2f;

    /** Chip text is always bright: the chips sit over the dim. */
    private static final int CHIP_TEXT = 0xFFFFFFFF;
    private static final int CHIP_TEXT_DIM = ColorUtils.withAlpha(0xFFFFFFFF, 0.85f);

    /**
     * Names switched off in the panel: they stay registered, but are skipped in the editor
     * (drawing and grabbing) so a cluttered screen can be tidied up while placing something.
     */
    private static final Set<String> HIDDEN_IN_EDITOR = new LinkedHashSet<>();

    /** Gap from the top-left to the panel before it is dragged somewhere, in logical px. */
    private static final float PANEL_MARGIN = 14f;

    /**
     * Breathing room between the window edge and its contents (panel, title bar, footer), in
     * logical pixels.
     */
    private static final float PANEL_GLASS_PAD = 6f;

    /** Corner radius of the panel's window. */
    private static final float PANEL_RADIUS = 10f;

    /** The panel is narrow on purpose: it sits over the live HUD it is editing. */
    private static final float PANEL_WIDTH = 210f;

    /** Tallest the panel may grow before its rows scroll, as a share of the screen height. */
    private static final float PANEL_MAX_HEIGHT_RATIO = 0.6f;

    /** Title bar height, in logical pixels. */
    private static final float HEADER_HEIGHT = 20f;
    /** Inset from the grip dots to the "HUD Elements" label, in logical pixels. */
    private static final float HEADER_TEXT_INSET = 8f;
    /** Grip dot size and spacing, in logical pixels. */
    private static final float GRIP_DOT = 1.6f;

    private static final float GRIP_SPACING = 3.2f;
    /** Size of the minimise chip at the right of the title bar, in logical pixels. */
    private static final float MINIMISE_SIZE = 13f;

    /** Right inset of the reset chip inside every panel row. */
    private static final float RESET_INSET = 44f;

    /** Panel title. */
    private static final String HEADER_TITLE = "HUD Elements";

    /** Glass layer of the panel's window. */
    private static final int WINDOW_LAYER = 4;

    /** Panel blur: a mild frost over the live HUD it sits on. */
    private static final int WINDOW_BLUR = 6;

    /** Tint strength of the panel's window surface. */
    private static final float WINDOW_TINT = 1.1f;

    /** Footer text line spacing, as a multiple of the caption size. */
    private static final float FOOTER_LINE_SPACING = 1.5f;
    /** Label on a panel row's reset chip. */
    private static final String RESET_LABEL = "Reset Position";

    /** Screen position of the panel across the session. {@code NaN} until first moved. */
    private static float panelPosX = Float.NaN;
    private static float panelPosY = Float.NaN;
    private static boolean panelMinimised;

    private final float uiScale = uiScaleFactor();

    /**
     * Non-null when the screen was opened to place a single bound space: only that one can then
     * be edited.
     */
    @org.jetbrains.annotations.Nullable
    private final HudSpace focus;

    @org.jetbrains.annotations.Nullable
    private HudSpace dragging;

    @org.jetbrains.annotations.Nullable
    private HudSpace selected;

    /** Cursor's offset from the grabbed element's origin, keeping it under the cursor. */
    private float grabOffsetX;

    private float grabOffsetY;
    /** Chip style: bevelled knob glass with a light white tint in the theme's tone range. */
    private final GlassStyle chipStyle = LiquidKnob.bevelKnobStyle(LiquidKnob.knobLayer())
            .blurRadius(GLASS_BLUR)
            .tint(0xFFFFFFFF, CHIP_TINT)
            .toneRange(Theme.get().toneFloor(), Theme.get().toneCeiling())
            .chroma(Theme.get().chroma())
            .innerShadow(Theme.get().innerShadow());
    /** Hit area of the minimise chip, updated every frame by {@link #extractTitleBar}. */
    private float minimiseX0;
    private float minimiseY0;
    private float minimiseX1;
    private float minimiseY1;
    private boolean draggingPanel;
    private float lastFooterHeight;
    private int lastMouseX;
    private int lastMouseY;
    /** Cursor's offset from the panel's origin while the panel is dragged. */
    private float panelGrabX;
    private float panelGrabY;

    /** The panel listing every element; {@code null} in focus mode or when nothing is registered. */
    @org.jetbrains.annotations.Nullable
    private ScrollPanel editorPanel;

    public HudEditScreen(class_437 previous) {
        this(previous, null);
    }

    public HudEditScreen(class_437 previous, @org.jetbrains.annotations.Nullable HudSpace origin) {
        super(previous, origin == null ? "Edit HUD" : "Place " + origin.name());
        // An origin that is not bound leaves focus null, so the screen edits every element even
        // though the title names that origin.
        this.focus = origin != null && origin.isBound() ? origin : null;
        // In focus mode the origin starts selected, so the arrow keys work at once without a click
        // first.
        this.selected = this.focus;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Init runs again whenever the screen is rebuilt, so the old panel is dropped first. Focus
        // mode and an empty registry both end with no panel.
        this.editorPanel = null;
        if (this.focus != null) {
            return;
        }
        List<HudSpace> all = WalksyLib.getInstance().getHudSpaces().all();
        if (all.isEmpty()) return;

        // One checkbox per element - "show in the editor" - and nothing else. Each row also
        // carries a reset chip, so a single element's placement can be undone from here.
        OptionGroup.Builder elements = OptionGroup.builder("");
        for (HudSpace space : all) {
            // The checkbox reads "shown", the inverse of the hidden set, and defaults to shown.
            elements.option(Options.ofBoolean(
                            space.name(),
                            () -> !hiddenInEditor(space),
                            true,
                            shown -> setHiddenInEditor(space, !shown))
                    .build());
        }
        Category arrange = Category.builder("").group(elements.build()).build();

        // A compact window that scrolls once it outgrows its share of the screen.
        final int panelX = Math.round(PANEL_MARGIN * uiScale);
        // The rows start one title bar lower, so the title bar drawn above them still sits at the
        // margin.
        final int panelY = Math.round(PANEL_MARGIN * uiScale) + headerHeight();
        int panelW = Math.round(PANEL_WIDTH * uiScale);
        // This is the upper bound before the rows scroll, and at least 1. For example, a screen
        // 480 high gives 288.
        int panelH = Math.max(1, Math.round(field_22790 * PANEL_MAX_HEIGHT_RATIO));
        var panel = new ScrollPanel(panelX, panelY, panelW, panelH);
        // Every RowContext hook is an empty lambda, so the rows get no callbacks from this screen.
        OptionWidgetFactory.populate(panel, arrange, new RowContext(option -> {
        }, (anchor, content) -> {
        }, (anchor, content) -> {
        }, (anchor, x, y, content) -> {
        }, () -> {
        }));
        // Counts only option rows, so headers or other children do not shift the element index.
        // The guard stops extra rows from reading past the list.
        int row = 0;
        for (var child : panel.children()) {
            if (child instanceof OptionRowWidget<?> o) {
                // One chip per row: rows arrive in the same order as the list they were
                // built from, so the index is the element.
                if (row < all.size()) {
                    HudSpace space = all.get(row);
                    o.setResetButton(RESET_LABEL, RESET_INSET, () -> !space.isDefault(), space::reset);
                }
                row++;
            } else if (child instanceof OptionGroupHeaderWidget h) {
                // The single unnamed group needs no header.
                h.method_53533(0);
            }
        }
        panel.relayout();
        // Shrinks the panel to its content when the list is short, keeping at least 1 and never
        // more than the 60% cap, above which the rows scroll.
        panel.method_53533(Math.max(1, Math.min(panel.method_25364(), panel.contentHeight())));
        this.editorPanel = panel;
        // A minimised panel is kept but not added as a child, so its rows neither draw nor take
        // input.
        if (!panelMinimised) this.method_37063(panel);
        // Keep the panel where it was last left; first open falls back to its corner.
        if (!Float.isNaN(panelPosX)) placePanel(panelPosX, panelPosY);
    }

    /** Whether {@code space} is switched off for the duration of editing. */
    private static boolean hiddenInEditor(HudSpace space) {
        // Keyed by name, so spaces that share a name also share this switch. The set is static, so
        // the choice lasts across openings.
        return HIDDEN_IN_EDITOR.contains(space.name());
    }

    /**
     * Shows or hides {@code space} while editing. Its own {@code visible} flag is untouched.
     */
    private static void setHiddenInEditor(HudSpace space, boolean hidden) {
        // Only the editor's own set changes, never the element's visibility.
        if (hidden) HIDDEN_IN_EDITOR.add(space.name());
        else HIDDEN_IN_EDITOR.remove(space.name());
    }

    /**
     * Draws a line of text on a small frosted glass chip, used for both the label above an
     * element and the on-screen hint.
     * @param cx horizontal centre of the chip
     * @return the chip height, what a caller needs to stack the next line under it
     */
    private float chipText(WLGraphics2D graphics, String text, float cx, float top, float size, int color) {
        float padX = CHIP_PAD_X * uiScale;
        float padY = CHIP_PAD_Y * uiScale;
        float textWidth = Fonts.SFPRO_DISPLAY.width(text, size);
        float chipW = textWidth + 2 * padX;
        float chipH = size + 2 * padY;
        float x0 = cx - chipW / 2f;

        graphics.glass()
                .dimensions(x0, top, chipW, chipH)
                // Every chip is a capsule.
                .cornerRadius(chipH / 2f)
                .style(chipStyle.scaled(uiScale))
                .extract();
        Fonts.SFPRO_DISPLAY.extract(graphics, text, x0 + padX, top + padY, size, color);
        return chipH;
    }

    /** Whether any HUD space is registered. */
    public static boolean hasAnything() {
        return !WalksyLib.getInstance().getHudSpaces().isEmpty();
    }

    /** Whether the editor is currently open. */
    public static boolean isOpen() {
        return WLClient.screen() instanceof HudEditScreen;
    }

    @Override
    public void method_25432() {
        // Saves placements before handing back to the previous screen.
        WalksyLib.getInstance().getHudSpaces().save();
        super.method_25432();
    }

    /** The real HUD when in a world, otherwise a reference HUD; nothing when the HUD is hidden. */
    private void extractGameHud(WLGraphics2D graphics) {
        class_310 minecraft = class_310.method_1551();
        // Checked first: with the HUD hidden, neither the real HUD nor the reference one is drawn.
        if (graphics.context().hudHidden()) return;
        // The real HUD needs both a player and a level. If either is missing, the reference HUD is
        // drawn instead.
        if (minecraft.field_1724 != null && minecraft.field_1687 != null) {
            graphics.context().extractHud();
            return;
        }
        extractReferenceHud(graphics);
    }

    /** Hotbar, experience bar, hearts, food and crosshair drawn from vanilla sprites. */
    private void extractReferenceHud(WLGraphics2D graphics) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // 91 is half of the 182-wide hotbar, which centres it. For example, width 427 gives 213 -
        // 91 = 122, using integer division.
        int left = width / 2 - 91;
        graphics.blitSprite(HOTBAR, left, height - 22, 182, 22);
        graphics.blitSprite(HOTBAR_OFFHAND, left - 29, height - 23, 29, 24);
        graphics.blitSprite(HOTBAR_SELECTION, left - 1, height - 23, 24, 23);
        graphics.blitSprite(EXPERIENCE_BAR, left, height - 29, 182, 5);
        for (int i = 0; i < 10; i++) {
            graphics.blitSprite(HEART, left + i * 8, height - 39, 9, 9);
            // Food is mirrored from the hotbar's right end: i = 0 sits at the far right and each
            // step moves 8 left, as the hearts move 8 right.
            graphics.blitSprite(FOOD, width / 2 + 91 - 9 - i * 8, height - 39, 9, 9);
        }
        // Centres the 15-pixel crosshair, rounding down when (width - 15) is odd.
        graphics.blitSprite(CROSSHAIR, (width - 15) / 2, (height - 15) / 2, 15, 15);
    }

    @Override
    public void extract(WLGraphics2D graphics, int mouseX, int mouseY, float a) {

        extractGameHud(graphics);

        List<HudSpace> spaces = WalksyLib.getInstance().getHudSpaces().all();
        for (HudSpace space : spaces) {
            // In focus mode only the focused element is editable; others draw only when visible.
            boolean editable = focus == null || focus == space;
            boolean live = space.element().visible();
            // && binds before ||. An element is skipped when it is neither editable nor visible,
            // or when it is switched off in the panel, unless it is the focus. Outside focus mode
            // every element is editable, so invisible ones still draw, with a faint outline and a
            // "(hidden)" label.
            if (!editable && !live || focus != space && hiddenInEditor(space)) continue;
            float x = space.screenX();
            float y = space.screenY();
            float w = space.width();
            float h = space.height();
            // During a drag only the dragged element counts as hovered. Otherwise at() picks the
            // topmost one, so overlapping elements never highlight together.
            boolean hover = dragging == space || dragging == null && at(mouseX, mouseY) == space;

            // Render-layer command, see WLRenderSystem.
            WLRenderSystem.cursors().requestIf(hover && editable, Cursors.Cursor.MOVE);

            if (editable) extractBox(graphics, x, y, w, h, hover, selected == space, live);
            // The outline goes under the element and the name chip over it.
            space.render(graphics, editable);
            if (editable) extractLabel(graphics, space, x, y, w, hover);
        }

        // Over everything: the anchor lines the dragged element sits on.
        extractAlignmentGuides(graphics);

        // Remembered for the minimise chip's hover, which the panel's glass pass computes.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        extractEditorPanelGlass(graphics);

        // The title bar reads as draggable.
        WLRenderSystem.cursors().requestIf(draggingPanel ||
                        dragging == null && inPanelHeader(mouseX, mouseY) && !onMinimise(mouseX, mouseY),
                Cursors.Cursor.MOVE);

        // The empty-state chip never shows in focus mode, since there the focused element is the
        // thing to place.
        if (spaces.isEmpty() && focus == null) {
            // Empty-state copy, centred on the screen.
            float size = HINT_SIZE * uiScale;
            chipText(graphics, "No mod has registered anything to place here yet.",
                    field_22789 / 2f, field_22790 / 2f, size, CHIP_TEXT);
        }

        extractHint(graphics);
    }

    /** Panel title bar height, scaled. */
    private int headerHeight() {
        return Math.round(HEADER_HEIGHT * uiScale);
    }

    /**
     * Moves the editor panel, clamped inside the screen, rounded to whole pixels and
     * remembered so it reopens where it was left.
     */
    private void placePanel(float x, float y) {
        var panel = editorPanel;
        if (panel == null) return;
        float pad = PANEL_GLASS_PAD * uiScale;
        int header = headerHeight();
        // The outer max keeps the range from inverting: a panel wider than the screen pins to the
        // left pad. The bottom limit leaves room for the footer unless the panel is minimised.
        float maxX = Math.max(pad, field_22789 - panel.method_25368() - pad);
        float maxY = Math.max(pad + header, field_22790 - panel.method_25364() - pad
                - (panelMinimised ? 0f : lastFooterHeight));
        int nx = Math.round(Math.max(pad, Math.min(maxX, x)));
        // The top limit includes the title bar, so it can never be pushed off the top of the
        // screen.
        int ny = Math.round(Math.max(pad + header, Math.min(maxY, y)));
        panel.moveTo(nx, ny);
        // The clamped, rounded spot is what gets remembered, not the requested one.
        panelPosX = nx;
        panelPosY = ny;
    }

    /** Drag region: the full pane width, title-bar height, sitting just above the rows. */
    private boolean inPanelHeader(double mx, double my) {
        var p = editorPanel;
        if (p == null) return false;
        float pad = PANEL_GLASS_PAD * uiScale;
        // Spans the window's side padding and runs from the glass top down to the first row. The
        // minimise chip lies inside it, which is why clicks test the chip first.
        return mx >= p.method_46426() - pad && mx < p.method_46426() + p.method_25368() + pad
                && my >= p.method_46427() - headerHeight() - pad && my < p.method_46427();
    }

    private boolean onMinimise(double mx, double my) {
        // Half-open box taken from the last drawn frame. Before the first frame all four values
        // are 0, so nothing hits.
        return mx >= minimiseX0 && mx < minimiseX1 && my >= minimiseY0 && my < minimiseY1;
    }

    /** Folds the panel to its title bar or opens it again. */
    private void toggleMinimised() {
        var panel = editorPanel;
        if (panel == null) return;
        panelMinimised = !panelMinimised;
        // Removing the child stops its drawing and input. The panel object stays, so its position
        // and title bar survive.
        if (panelMinimised) this.method_37066(panel);
        else this.method_37063(panel);
    }

    /** White on dark themes, black on light ones, at {@code alpha}. */
    private static int ink(float alpha) {
        // Alpha is clamped to 0..1, then put in the top byte. For example, 0.22 gives 56, which is
        // 0x38FFFFFF on a dark theme.
        return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24 | (Theme.get().isDark() ? 0xFFFFFF : 0x000000);
    }

    /** The panel's window glass: flat, lightly blurred, tinted with the theme surface and outlined. */
    private GlassStyle windowStyle() {
        Theme theme = Theme.get();
        // The width is at least one device pixel before doubling. For example, uiScale 1 and 2
        // device pixels per logical one give round(1.5) = 2, then 4.
        float edgeWidth = Math.max(1, Math.round(0.75f * uiScale * DevicePixels.perLogicalY())) * 2f;
        return new GlassStyle()
                .flat()
                .layer(WINDOW_LAYER)
                .blurRadius(WINDOW_BLUR)
                .smoothing(0f)
                .tint(theme.flatSurface(), WINDOW_TINT)
                .outline(edgeWidth, theme.isDark() ? 0xFFFFFF : 0x000000, theme.isDark() ? 0.22f : 0.18f)
                .nativePixels();
    }

    /** Footer instructions, wrapped to {@code width}. */
    private java.util.List<String> footerLines(float width) {
        float size = Type.CAPTION1.size() * uiScale;
        // The arrow-key hint appears only once something is selected, since keys do nothing before
        // that.
        String body = selected == null
                ? "Drag to move (snaps to centre and edges), scroll to resize, Esc to finish"
                : "Drag, or arrow keys for half a pixel (Shift for 5), scroll to resize, Esc to finish";
        return Fonts.SFPRO_DISPLAY.wrap(body, size, width);
    }

    /** The selection line: the selected element's name and size, or a prompt to select one. */
    private String selectionLine() {
        // Width and height are rounded to whole numbers for display.
        return selected == null ? "Click an element to select it"
                : selected.name() + "   "
                        + Math.round(selected.width()) + " x " + Math.round(selected.height());
    }

    /**
     * Footer block height, measured from the wrapped instructions so a wrapped line is never
     * cut off at the panel's bottom edge.
     */
    private float footerHeight(ScrollPanel panel) {
        if (panelMinimised) return 0f;
        float lineH = Type.CAPTION1.size() * uiScale * FOOTER_LINE_SPACING;
        // One pad plus one line for the selection line and one per wrapped instruction line. For
        // example, with a 12 caption size, lineH is 18, so two wrapped lines at scale 1 give 6 + 3
        // × 18 = 60.
        return PANEL_GLASS_PAD * uiScale + lineH * (1 + footerLines(panel.method_25368()).size());
    }

    /**
     * The panel's window glass, then its title bar and footer drawn in the content stratum.
     */
    private void extractEditorPanelGlass(WLGraphics2D graphics) {
        var panel = editorPanel;
        if (panel == null) return;
        Theme theme = Theme.get();
        float s = uiScale;
        float pad = PANEL_GLASS_PAD * s;
        float header = headerHeight();
        float footer = footerHeight(panel);
        // Cached for placePanel, which runs outside drawing and needs the footer's height to
        // clamp.
        lastFooterHeight = footer;
        float x0 = panel.method_46426() - pad;
        float y0 = panel.method_46427() - header - pad;
        float x1 = panel.method_46426() + panel.method_25368() + pad;
        // Minimised, the glass ends where the rows would start, leaving only the title bar.
        float y1 = panelMinimised
                ? panel.method_46427()
                : panel.method_46427() + panel.method_25364() + pad + footer;
        graphics.glass()
                .dimensions(x0, y0, x1 - x0, y1 - y0)
                .cornerRadius(PANEL_RADIUS * s)
                .style(windowStyle())
                .extract();
        // Taken before the content pass, so exactly the text queued inside it gets marked as
        // content text.
        TextQueueMark textMark = WLRenderSystem.textMark();
        WLRenderSystem.contentStratum().begin();
        // The try/finally makes sure the stratum is closed and the text marked even if drawing
        // throws.
        try {
            // The middle of the strip between the glass top and the rows.
            extractTitleBar(graphics, panel, theme, y0 + (header + pad) / 2f);
            if (!panelMinimised) {
                float hair = WLScreen.hairlinePx();
                graphics.fill(panel.method_46426(), panel.method_46427() - hair,
                        panel.method_46426() + panel.method_25368(), panel.method_46427(),
                        theme.separator(), null);
                extractFooter(graphics, panel, theme, panel.method_46427() + panel.method_25364() + pad);
            }
        } finally {
            WLRenderSystem.contentStratum().end();
            WLRenderSystem.markContentText(textMark);
        }
    }

    /** Grip dots, title and minimise chip, inside the {@linkplain #extractEditorPanelGlass content stratum}. */
    private void extractTitleBar(WLGraphics2D graphics, ScrollPanel panel, Theme theme, float centerY) {
        float s = uiScale;
        float dot = GRIP_DOT * s;
        float spacing = GRIP_SPACING * s;
        float gripX = panel.method_46426() + dot;
        int dotColor = theme.tertiaryLabel();
        for (int col = 0; col < 2; col++) {
            // A 2 by 3 grid of dots, its middle row on the title's centre line.
            for (int row = -1; row <= 1; row++) {
                float dx = gripX + col * spacing;
                float dy = centerY + row * spacing;
                graphics.fillRoundedGradient(dx - dot / 2f, dy - dot / 2f, dx + dot / 2f, dy + dot / 2f,
                        dotColor, dotColor, dotColor, dotColor, dot / 2f);
            }
        }
        float titleSize = Type.SUBHEADLINE.size() * s;
        drawCentered(graphics, Fonts.SFPRO_DISPLAY_BOLD, HEADER_TITLE,
                gripX + spacing + HEADER_TEXT_INSET * s, centerY, titleSize, theme.label());

        float mini = MINIMISE_SIZE * s;
        // Recomputed every frame, so the hit area follows the panel while it is dragged or
        // resized.
        minimiseX1 = panel.method_46426() + panel.method_25368();
        minimiseX0 = minimiseX1 - mini;
        minimiseY0 = centerY - mini / 2f;
        minimiseY1 = centerY + mini / 2f;
        boolean mHover = onMinimise(lastMouseX, lastMouseY);
        WLRenderSystem.cursors().requestIf(mHover, Cursors.Cursor.POINTER);
        int a = ink(mHover ? 0.22f : 0.10f);
        graphics.fillRoundedGradient(minimiseX0, minimiseY0, minimiseX1, minimiseY1, a, a, a, a, mini * 0.34f);
        String glyph = panelMinimised ? "+" : "-";
        float glyphSize = Type.CAPTION1.size() * s;
        drawCentered(graphics, Fonts.SFPRO_DISPLAY_BOLD, glyph,
                minimiseX0 + (mini - Fonts.SFPRO_DISPLAY_BOLD.width(glyph, glyphSize)) / 2f,
                centerY, glyphSize, theme.label());
    }

    /**
     * The footer: the selection line (bold), then the instructions, wrapped at the caption size.
     *
     * @param top top of the footer, where its separator sits
     */
    private void extractFooter(WLGraphics2D graphics, ScrollPanel panel, Theme theme, float top) {
        float size = Type.CAPTION1.size() * uiScale;
        float lineH = size * FOOTER_LINE_SPACING;
        float hair = WLScreen.hairlinePx();
        graphics.fill(panel.method_46426(), top - hair,
                panel.method_46426() + panel.method_25368(), top, theme.separator(), null);
        // The first line's centre is half a pad below the separator plus half a line.
        float center = top + PANEL_GLASS_PAD * uiScale * 0.5f + lineH / 2f;
        drawCentered(graphics, Fonts.SFPRO_DISPLAY_BOLD,
                Fonts.SFPRO_DISPLAY_BOLD.truncate(selectionLine(), size, panel.method_25368()),
                panel.method_46426(), center, size,
                selected == null ? theme.secondaryLabel() : theme.label());
        // Each instruction line sits one line height below the previous one, matching the count
        // used in footerHeight.
        for (String line : footerLines(panel.method_25368())) {
            center += lineH;
            drawCentered(graphics, Fonts.SFPRO_DISPLAY, line,
                    panel.method_46426(), center, size, theme.secondaryLabel());
        }
    }

    /** Single line of text, vertically centred on {@code y}. */
    private static void drawCentered(WLGraphics2D graphics, MsdfFont font, String text, float x, float y, float size, int color) {
        // The baseline goes half of 0.59043 × size below y. For example, size 12 puts it about
        // 3.54 below.
        font.extract(graphics, text, x, font.topForBaseline(y + size * 0.59043f * 0.5f, size), size, color);
    }

    /**
     * Whether the point is over the rows of the <i>open</i> panel.
     */
    private boolean inEditorPanel(double mx, double my) {
        var panel = editorPanel;
        // A minimised panel never counts, so clicks and the wheel there fall through to the
        // elements.
        return panel != null && !panelMinimised
                && mx >= panel.method_46426() && mx < panel.method_46426() + panel.method_25368()
                && my >= panel.method_46427() && my < panel.method_46427() + panel.method_25364();
    }

    /**
     * Accent lines across the screen along the anchors the dragged element currently sits on.
     */
    private void extractAlignmentGuides(WLGraphics2D graphics) {
        HudSpace mover = dragging;
        if (mover == null) return;

        float line = DevicePixels.snapSizeY(WLScreen.hairlinePx());
        int color = ColorUtils.withAlpha(Theme.get().accent(), 0.7f);

        if (mover.isOnAnchorX()) {
            // Anchors are fractions of the screen. The min keeps a guide on the far edge visible:
            // for example, anchor 1 on a 400-wide screen draws from 400 - line to 400.
            float gx = DevicePixels.snapX(mover.anchorX() * field_22789);
            graphics.fill(Math.min(gx, field_22789 - line), 0, Math.min(gx, field_22789 - line) + line, field_22790, color, null);
        }
        if (mover.isOnAnchorY()) {
            float gy = DevicePixels.snapY(mover.anchorY() * field_22790);
            graphics.fill(0, Math.min(gy, field_22790 - line), field_22789, Math.min(gy, field_22790 - line) + line, color, null);
        }
    }

    /**
     * Hairline outline around an element: the theme accent when hovered or selected, otherwise
     * white, fainter for an element that is hidden.
     */
    private void extractBox(WLGraphics2D graphics, float x, float y, float w, float h,
                            boolean hover, boolean selected, boolean live) {
        float inset = OUTLINE_PAD * uiScale;
        float line = DevicePixels.snapSizeY(WLScreen.hairlinePx());
        int tint = hover || selected
                ? Theme.get().accent()
                : ColorUtils.withAlpha(0xFFFFFFFF, live ? 0.85f : 0.35f);

        // Corners snap to device pixels so the hairline edges stay crisp at any scale.
        float x0 = DevicePixels.snapX(x - inset);
        float y0 = DevicePixels.snapY(y - inset);
        float x1 = DevicePixels.snapX(x + w + inset);
        float y1 = DevicePixels.snapY(y + h + inset);

        graphics.fill(x0, y0, x1, y0 + line, tint, null); // top
        graphics.fill(x0, y1 - line, x1, y1, tint, null); // bottom
        graphics.fill(x0, y0, x0 + line, y1, tint, null); // left
        graphics.fill(x1 - line, y0, x1, y1, tint, null); // right
    }

    /** The element's name in its own little frosted chip, above it or below if there's no room. */
    private void extractLabel(WLGraphics2D graphics, HudSpace space, float x, float y, float w, boolean hover) {
        float size = Type.CAPTION1.size() * uiScale;
        String name = space.element().visible() ? space.name() : space.name() + " (hidden)";
        float chipHeight = size + 2 * CHIP_PAD_Y * uiScale;
        float gap = OUTLINE_PAD * uiScale + CHIP_GAP * uiScale;
        float y0 = y - gap - chipHeight;
        // The chip flips below the element when it would start above the screen top. For example,
        // y 5, gap 8 and chip 20 give -23, so it moves below.
        if (y0 < 0) y0 = y + space.height() + gap;
        // Hovered or selected elements get full-brightness text, the rest slightly dimmed.
        chipText(graphics, name, x + w / 2f, y0, size,
                hover || selected == space ? CHIP_TEXT : CHIP_TEXT_DIM);
    }

    /**
     * The on-screen instructions at the top of the screen, with the selected element's name and
     * size above them. Only shown when there is no panel.
     */
    private void extractHint(WLGraphics2D graphics) {
        // The panel carries its own instructions in its footer.
        if (editorPanel != null) return;

        float size = HINT_SIZE * uiScale;
        String instructions = selected == null
                ? "Drag to move (snaps to centre and edges)  \u00b7  scroll to resize  \u00b7  Esc to finish"
                : "Drag, or arrow keys for half a pixel (Shift for 5)  \u00b7  scroll to resize  \u00b7  Esc to finish";

        // The first chip starts twice a chip's vertical padding from the top.
        float top = CHIP_PAD_Y * 2 * uiScale;
        if (selected != null) {
            String title = (focus != null ? "Placing " : "") + selected.name() + "   "
                    + Math.round(selected.width()) + " x " + Math.round(selected.height());
            // Stacks the instructions under the title, leaving a 4-pixel scaled gap.
            top += chipText(graphics, title, field_22789 / 2f, top, Type.CAPTION1.size() * uiScale, CHIP_TEXT)
                    + 4f * uiScale;
        }
        chipText(graphics, instructions, field_22789 / 2f, top, size, CHIP_TEXT_DIM);
    }

    // A light dim over the game instead of the usual menu background.
    @Override
    protected void extractMenuBackground(WLGraphics2D graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, ColorUtils.withAlpha(0xFF000000, 0.15f), null);
    }

    /**
     * Topmost shown element whose grab area covers the point. The grab area is never smaller than
     * {@link #MIN_GRAB} on either axis, so an element that measures nothing can still be grabbed.
     * Topmost means last in paint order.
     */
    @org.jetbrains.annotations.Nullable
    private HudSpace at(double x, double y) {
        java.util.List<HudSpace> candidates = focus == null
                ? WalksyLib.getInstance().getHudSpaces().all()
                : java.util.List.of(focus);
        float minimum = MIN_GRAB * uiScale;
        // Walked backwards, so the element drawn last, which is on top, wins.
        for (int i = candidates.size() - 1; i >= 0; i--) {
            HudSpace space = candidates.get(i);
            // The focused element is never skipped, even if switched off in the panel.
            if (focus != space && hiddenInEditor(space)) continue;
            float w = Math.max(minimum, space.width());
            float h = Math.max(minimum, space.height());
            // The grab area grows evenly around the element. For example, width 0 with a 14
            // minimum starts 7 to the left.
            float gx = space.screenX() - (w - space.width()) / 2f;
            float gy = space.screenY() - (h - space.height()) / 2f;
            if (x >= gx && x < gx + w && y >= gy && y < gy + h) return space;
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean captured) {
        // The panel's chrome outranks the element under it; then inside the open panel the
        // widgets do.
        if (click.button() == 0 && editorPanel != null && onMinimise(click.x(), click.y())) {
            toggleMinimised();
            return true;
        }
        if (click.button() == 0 && editorPanel != null && inPanelHeader(click.x(), click.y())) {
            draggingPanel = true;
            panelGrabX = (float) click.x() - editorPanel.method_46426();
            panelGrabY = (float) click.y() - editorPanel.method_46427();
            return true;
        }
        // Inside the open panel every button goes to its widgets, never to an element behind it.
        if (inEditorPanel(click.x(), click.y())) return super.mouseClicked(click, captured);
        if (click.button() == 0) {
            HudSpace hit = at(click.x(), click.y());
            if (hit != null) {
                dragging = hit;
                selected = hit;
                // Remember where on the element the cursor landed, clamped to its bounds.
                grabOffsetX = Math.max(0, Math.min(hit.width(), (float) click.x() - hit.screenX()));
                grabOffsetY = Math.max(0, Math.min(hit.height(), (float) click.y() - hit.screenY()));
                return true;
            }
        }
        return super.mouseClicked(click, captured);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double moveX, double moveY) {
        if (draggingPanel) {
            // Goes through placePanel, so dragging can never carry the panel off screen.
            placePanel((float) click.x() - panelGrabX, (float) click.y() - panelGrabY);
            return true;
        }
        if (dragging == null) {
            return super.mouseDragged(click, moveX, moveY);
        }
        dragging.setScreenPosition((float) click.x() - grabOffsetX, (float) click.y() - grabOffsetY);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // A panel drag and an element drag never run together, since a click starts only one of
        // them.
        if (draggingPanel) {
            draggingPanel = false;
            return true;
        }
        if (dragging != null) {
            // Guides show only while dragging, so there's nothing to clear besides the drag itself.
            dragging = null;
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Wheel over the panel scrolls the list; anywhere else it resizes the element.
        if (inEditorPanel(mouseX, mouseY)) return super.method_25401(mouseX, mouseY, horizontal, vertical);
        HudSpace hit = at(mouseX, mouseY);
        if (hit != null) {
            selected = hit; // resizing also selects the element
            // The wheel amount is scaled by the element's own step. For example, one notch with
            // step 0.1 adds 0.1.
            hit.setScale(hit.scale() + (float) vertical * hit.element().scaleStep());
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Arrow keys nudge the selected element; Shift jumps further.
        if (selected != null) {
            float step = input.hasShiftDown() ? NUDGE_FAST : NUDGE;
            switch (input.key()) {
                case GLFW.GLFW_KEY_RIGHT:
                    selected.nudge(step, 0f);
                    return true;
                case GLFW.GLFW_KEY_LEFT:
                    selected.nudge(-step, 0f);
                    return true;
                case GLFW.GLFW_KEY_DOWN:
                    selected.nudge(0f, step);
                    return true;
                case GLFW.GLFW_KEY_UP:
                    selected.nudge(0f, -step);
                    return true;
                default:
                    break;
            }
        }
        return super.keyPressed(input);
    }
}
