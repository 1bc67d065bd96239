/*
 * Draws a movable floating performance panel, or its minimised fps chip, and handles the mouse
 * input for it. Each frame extract first runs layout with no graphics to measure the height,
 * places the window, then runs the same layout walk again to paint. Both walks write the hit
 * rectangles of the title buttons, group headers and switch rows into fields, and mouseClicked
 * reads them. Input expects the press, drag and release calls in that order: a press inside the
 * title bar or chip starts a drag, and mouseReleased tells a click from a drag. All figures come
 * from UiProfiler, and all state lives in the one shared instance.
 */
package main.walksy.lib.core.render.perf;

import java.util.Arrays;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.msdf.MsdfFont;

import net.minecraft.class_3532;

/**
 * The Performance Monitor window. It shows where the frame's render-thread milliseconds go, per
 * {@link UiProfiler} section, and the GPU work counted per frame: render passes, composite and
 * blur passes, texture reads, copies and clears.
 * <p>
 * The switches turn sections off (see {@link UiProfiler.Bypass}), so a section's cost can be
 * checked by switching it off and watching the frame time change.
 * <p>
 * It is a movable floating window. While it is open the UI frame profiler is on; closing it
 * turns the profiler off and clears every bypass and the baseline.
 */
public final class PerformanceMonitorWindow {

    // Geometry, in GUI pixels before scale.
    private static final float WIDTH = 260.0F;
    private static final float PAD = 10.0F;
    private static final float TITLE_HEIGHT = 26.0F;
    private static final float ROW_HEIGHT = 13.0F;
    private static final float GRAPH_HEIGHT = 36.0F;
    private static final float SECTION_GAP = 8.0F;
    private static final float CORNER_RADIUS = 12.0F;
    private static final float CHECKBOX = 9.0F;
    private static final float BUTTON_HEIGHT = 14.0F;
    private static final float CHIP_GAP = 4.0F;
    /**
     * Height of the minimised chip. Its corner radius is half this height, so the chip is drawn as
     * a pill.
     */
    private static final float COMPACT_HEIGHT = 19.0F;
    /** Movement past this many pixels (times scale) is a drag, anything less is still a click. */
    private static final float CLICK_SLOP = 3.0F;
    /**
     * Created eagerly. Rendering and input both work on this one object, so every field below is
     * shared between extract and the mouse handlers.
     */
    private static final PerformanceMonitorWindow INSTANCE = new PerformanceMonitorWindow();
    /**
     * Indexed by Group ordinal. The constructor seeds it from openByDefault, and clicks on a
     * header row flip it.
     */
    private final boolean[] expanded = new boolean[Group.values().length];
    /**
     * Top of each group header row, in window pixels. Header rows are laid out on both passes
     * whether or not their group is open, so after any extract every entry is current.
     */
    private final float[] groupHeaderY = new float[Group.values().length];
    /**
     * Top of each switch row, indexed by Bypass ordinal. When the switches group is collapsed,
     * layout fills it with a far-off sentinel so clicks cannot match rows that are not drawn.
     */
    private final float[] bypassRowY = new float[UiProfiler.Bypass.values().length];
    private boolean open;
    // Top-left, in window pixels. (-1, -1) means: not placed yet.
    private float x = -1;
    private float y = -1;
    /**
     * Width and height in scaled pixels, recomputed every extract. contains tests presses against
     * them.
     */
    private float width;
    private float height;
    /** GUI scale applied to all geometry. */
    private float scale = 1.0F;
    /**
     * Set on a press in the title bar or the chip. While it is set, mouseDragged moves the window.
     */
    private boolean dragging;
    /**
     * Cursor position minus the window corner at the press, so the window keeps its grab point
     * instead of jumping its corner to the cursor.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Minimised chip mode. close clears it, so a reopened window always starts full size.
     */
    private boolean compact;
    /**
     * Press origin, compared against CLICK_SLOP to decide whether a press on the chip was a click
     * or a drag.
     */
    private float pressStartX;
    private float pressStartY;
    private boolean dragMoved;
    /**
     * Title button rectangles, written by titleBar on every full-layout pass. They describe the
     * full window only, which is why mouseClicked checks them only when not compact.
     */
    private float minimiseX;
    private float minimiseW;
    private float closeX;
    private float closeW;
    private float baselineX;
    private float baselineW;
    private float buttonY;
    private float buttonH;
    /**
     * Left edge and width of the content column. rowWidth is set before measuring. rowLeft is set
     * only after placement, and the draw pass then recomputes every x-dependent rectangle.
     */
    private float rowLeft;
    private float rowWidth;
    /**
     * Stays false until the first extract after opening, and close clears it. Until then contains
     * rejects every press, so no click is matched against rectangles from an earlier session.
     */
    private boolean laidOut;

    private PerformanceMonitorWindow() {
        for (final Group group : Group.values()) {
            this.expanded[group.ordinal()] = group.openByDefault;
        }
    }

    /**
     * The single shared Performance Monitor.
     */
    public static PerformanceMonitorWindow get() {
        return INSTANCE;
    }

    /**
     * Whether the window is on screen.
     */
    public boolean isOpen() {
        return this.open;
    }

    /**
     * Flips the window. Opening switches the UI frame profiler on, closing switches it off.
     */
    public void toggle() {
        if (this.open) {
            this.close();
        } else {
            this.openWindow();
        }
    }

    /**
     * Does not reset x and y. A reopened window therefore appears wherever it was last left.
     */
    public void openWindow() {
        this.open = true;
        UiProfiler.setEnabled(true);
    }

    /**
     * Closes the window: the profiler goes off, every bypass clears, and the baseline clears.
     */
    public void close() {
        this.open = false;
        // The layout, drag and compact state go back to their defaults, so the next open starts
        // with a fresh, full-size measurement.
        this.laidOut = false;
        this.dragging = false;
        this.compact = false;
        UiProfiler.setEnabled(false);
        UiProfiler.clearBypasses();
        UiProfiler.clearBaseline();
    }

    /**
     * Puts the window near the right edge, vertically centred, when it has no position yet.
     * After that it stays wherever it was put.
     */
    private void place(final int screenW, final int screenH) {
        // Placement happens only once: after that the window stays where it was put, even across a
        // close and reopen. For example, screen 1920x1080 with a 260x400 window gives x = max(6,
        // 1920-260-12) = 1648 and y = max(6, 340) = 340.
        if (this.x >= 0 && this.y >= 0) {
            return;
        }
        this.x = Math.max(6, screenW - this.width - 12);
        this.y = Math.max(6, (screenH - this.height) * 0.5F);
    }

    // ======================================================================================
    //  Extract
    // ======================================================================================

    public void extract(
            final WLGraphics2D graphics,
            final int screenW,
            final int screenH,
            final int mouseX,
            final int mouseY
    ) {
        // Read every frame, so all geometry follows changes to the UI scale.
        this.scale = WLScreen.uiScaleFactor();
        // Measure first (no graphics), so a first placement knows the size.
        if (this.compact) {
            // The chip is as wide as its "NN fps" text plus PAD on each side, at the current
            // scale.
            this.width = Type.SUBHEADLINE.emphasized().width(compactLabel(), Type.SUBHEADLINE.size() * this.scale) + PAD * 2.0F * this.scale;
            this.height = COMPACT_HEIGHT * this.scale;
        } else {
            this.width = WIDTH * this.scale;
            this.rowWidth = this.width - PAD * 2.0F * this.scale;
            // With null graphics, layout only walks the rows and returns the total height.
            this.height = this.layout(null, mouseX, mouseY);
        }
        this.place(screenW, screenH);
        // Set after placement. The measuring pass above used the previous value, but vertical
        // measurement does not depend on x, so the height is unaffected.
        this.rowLeft = this.x + PAD * this.scale;
        if (this.compact) {
            this.paintCompact(graphics, mouseX, mouseY);
        } else {
            // The drawing pass rewrites all hit rectangles at the final position, overwriting
            // whatever the measuring pass left.
            this.layout(graphics, mouseX, mouseY);
        }
        this.laidOut = true;
    }

    /** The minimised chip: live fps, no chrome beyond the shell itself. */
    private void paintCompact(final WLGraphics2D graphics, final int mouseX, final int mouseY) {
        final Theme theme = Theme.get();
        // The outer edge is white at 22% alpha in dark themes and black at 18% in light ones. The
        // plate is drawn over it, inset by the border width.
        final int edge = argb(theme.isDark() ? 0xffffff : 0x000000, theme.isDark() ? 0.22F : 0.18F);
        graphics.fillRoundedGradient(this.x, this.y, this.x + this.width, this.y + this.height, edge, edge, edge, edge, this.height * 0.5F);
        // At least one hairline, otherwise 0.75 scaled pixels, so the edge stays visible at small
        // scales.
        final float border = Math.max(WLScreen.hairlinePx(), 0.75F * this.scale);
        final int plate = plate(theme);
        // Shrinking the radius by the border keeps the inner pill concentric with the outer one.
        graphics.fillRoundedGradient(this.x + border, this.y + border, this.x + this.width - border, this.y + this.height - border, plate, plate, plate, plate, (this.height - border * 2.0F) * 0.5F);

        final boolean hovered = this.inRect(mouseX, mouseY, this.x, this.y, this.width, this.height);
        // The whole chip is a drag handle, so the move cursor shows anywhere over it and stays on
        // during a drag.
        WLRenderSystem.cursors().requestIf(hovered || this.dragging, Cursors.Cursor.MOVE);

        final MsdfFont font = Type.SUBHEADLINE.emphasized();
        final float size = Type.SUBHEADLINE.size() * this.scale;
        final String label = compactLabel();
        font.extract(
                graphics,
                label,
                this.x + (this.width - font.width(label, size)) / 2.0F,
                this.y + (this.height - font.height(size)) / 2.0F,
                size,
                UiProfiler.anyBypassed() ? theme.accent() : theme.label()
        );
    }

    private static String compactLabel() {
        // Rounded to a whole number, for example 59.6 becomes "60 fps".
        return Math.round(UiProfiler.fps()) + " fps";
    }

    /**
     * Walks every region top to bottom and returns the total height. Drawing happens only when
     * {@code graphics} is non-null; the hit geometry (title buttons, group headers, bypass rows)
     * is recorded on every pass.
     */
    private float layout(
            final WLGraphics2D graphics,
            final int mouseX,
            final int mouseY
    ) {
        // cursorY walks down the window. Each helper draws its region (or only measures it) and
        // returns the top of the next region, so the order of calls below is the visual order.
        final Theme theme = Theme.get();
        final float s = this.scale;
        final float left = this.rowLeft;
        final float right = left + this.rowWidth;
        final boolean draw = graphics != null;

        // ---- Shell: an edge, then the opaque plate inset by a border.
        if (draw) {
            final int edge = argb(theme.isDark() ? 0xffffff : 0x000000, theme.isDark() ? 0.22F : 0.18F);
            graphics.fillRoundedGradient(this.x, this.y, this.x + this.width, this.y + this.height, edge, edge, edge, edge, CORNER_RADIUS * s);
            final float border = Math.max(WLScreen.hairlinePx(), 0.75F * s);
            final int plate = plate(theme);
            graphics.fillRoundedGradient(this.x + border, this.y + border, this.x + this.width - border, this.y + this.height - border, plate, plate, plate, plate, CORNER_RADIUS * s - border);
        }
        float cursorY = this.y;

        // ---- Title bar: drag area, then minimise / baseline / close.
        cursorY = this.titleBar(graphics, left, right, cursorY, mouseX, mouseY, theme);
        // A plain gap, with no separator line, under the title bar.
        cursorY = this.gap(graphics, left, right, cursorY, theme, false);

        // ---- Headline: frame time, large, with the baseline delta beside it.
        cursorY = this.headline(graphics, left, right, cursorY, theme);
        cursorY = this.graph(graphics, left, cursorY, theme);

        // ---- Render-thread time per section, then the GPU work counters.
        cursorY = this.gap(graphics, left, right, cursorY, theme, true);
        cursorY = this.groupHeader(
                graphics, left, right, cursorY, Group.RENDER_THREAD,
                fmt(UiProfiler.libraryCpuMs(), 2) + " ms", mouseX, mouseY, theme
        );
        if (this.expanded[Group.RENDER_THREAD.ordinal()]) {
            // Frame time is floored at 0.05 ms so a zero frame time cannot divide by zero. For
            // example, a 2 ms section in an 8 ms frame fills a quarter of its row.
            final double basis = Math.max(0.05, UiProfiler.frameMs());
            for (final UiProfiler.Section section : UiProfiler.Section.values()) {
                cursorY = this.costRow(graphics, left, right, cursorY, section.label(), UiProfiler.sectionMs(section), basis, theme.accent(), theme);
            }
            // The frame minus what our sections measured: the game's own cost plus the GPU.
            cursorY = this.costRow(graphics, left, right, cursorY, "Rest of frame (game + GPU)", UiProfiler.unattributedMs(), basis, theme.tertiaryLabel(), theme);
        }

        cursorY = this.gap(graphics, left, right, cursorY, theme, true);
        cursorY = this.groupHeader(
                graphics, left, right, cursorY, Group.GPU_WORK,
                whole(UiProfiler.Counter.COMPOSITE_PASSES) + " passes", mouseX, mouseY, theme
        );
        if (this.expanded[Group.GPU_WORK.ordinal()]) {
            cursorY = this.valueRow(graphics, left, right, cursorY, "Render passes", whole(UiProfiler.Counter.RENDER_PASSES), theme);
            cursorY = this.valueRow(graphics, left, right, cursorY, "Composite", whole(UiProfiler.Counter.COMPOSITE_PASSES) + " x " + mpx(UiProfiler.Counter.COMPOSITE_PIXELS), theme);
            cursorY = this.valueRow(graphics, left, right, cursorY, "Blur + downsample", whole(UiProfiler.Counter.BLUR_PASSES) + " x " + mpx(UiProfiler.Counter.BLUR_PIXELS), theme);
            // Texture reads are shown in millions with one decimal, for example 3,450,000 becomes
            // "3.5M".
            cursorY = this.valueRow(graphics, left, right, cursorY, "Blur texture reads", fmt(UiProfiler.counter(UiProfiler.Counter.BLUR_TAPS) * 1.0E-6, 1) + "M", theme);
            cursorY = this.valueRow(graphics, left, right, cursorY, "Colour-target copies", mpx(UiProfiler.Counter.CAPTURE_PIXELS), theme);
            cursorY = this.valueRow(graphics, left, right, cursorY, "Overlay clears", mpx(UiProfiler.Counter.OVERLAY_PIXELS), theme);
            cursorY = this.valueRow(graphics, left, right, cursorY, "Glass shapes / layers", whole(UiProfiler.Counter.GLASS_SHAPES) + " / " + whole(UiProfiler.Counter.GLASS_LAYERS), theme);
            cursorY = this.valueRow(graphics, left, right, cursorY, "Stratum shapes / glyphs", whole(UiProfiler.Counter.STRATUM_SHAPES) + " / " + whole(UiProfiler.Counter.GLYPHS), theme);
        }

        // ---- The switches: each one turns a named section off.
        cursorY = this.gap(graphics, left, right, cursorY, theme, true);
        // The trailing text is "ON" while any bypass is active. Otherwise it is empty, and
        // groupHeader then draws no trailing text.
        cursorY = this.groupHeader(graphics, left, right, cursorY, Group.SWITCHES, UiProfiler.anyBypassed() ? "ON" : "", mouseX, mouseY, theme);
        if (this.expanded[Group.SWITCHES.ordinal()]) {
            final UiProfiler.Bypass[] bypasses = UiProfiler.Bypass.values();
            for (int i = 0; i < bypasses.length; i++) {
                // The row's top is recorded before the call, because checkboxRow returns the next
                // row's top, not its own.
                this.bypassRowY[i] = cursorY;
                cursorY = this.checkboxRow(graphics, left, right, cursorY, bypasses[i], mouseX, mouseY, theme);
            }
        } else {
            // A sentinel far beyond any screen, so mouseClicked's row test cannot match hidden
            // switch rows.
            Arrays.fill(this.bypassRowY, -1_000_000.0F);
        }

        // Returns a height relative to the window top, with PAD below the last row. The title bar
        // starts at y itself, with no top padding.
        return cursorY + PAD * s - this.y;
    }

    private float titleBar(
            final WLGraphics2D graphics,
            final float left,
            final float right,
            final float top,
            final int mouseX,
            final int mouseY,
            final Theme theme
    ) {
        final float s = this.scale;
        final float h = TITLE_HEIGHT * s;
        final float buttonHeight = BUTTON_HEIGHT * s;
        // The buttons are vertically centred in the title bar. At scale 1 they sit (26-14)/2 = 6
        // pixels below its top.
        this.buttonY = top + (h - buttonHeight) / 2.0F;
        this.buttonH = buttonHeight;
        // Close and minimise are square, buttonHeight wide. The baseline chip is as wide as its
        // label. All three are laid out right to left with CHIP_GAP between them.
        this.closeW = buttonHeight;
        this.closeX = right - this.closeW;
        // The chip's label, and therefore its width, depends on whether a baseline is set, so the
        // rectangles are recomputed every pass.
        final String baselineLabel = UiProfiler.hasBaseline() ? "clear" : "base";
        this.baselineW = this.chipWidth(baselineLabel);
        this.baselineX = this.closeX - CHIP_GAP * s - this.baselineW;
        this.minimiseW = buttonHeight;
        this.minimiseX = this.baselineX - CHIP_GAP * s - this.minimiseW;
        // The measuring pass stops here, having already recorded the button rectangles that
        // mouseClicked needs.
        if (graphics == null) {
            return top + h;
        }

        final MsdfFont font = Type.SUBHEADLINE.emphasized();
        final float size = Type.SUBHEADLINE.size() * s;
        font.extract(graphics, "Performance Monitor", left, top + (h - font.height(size)) / 2.0F, size, theme.label());

        // The title drags: everything left of the chips belongs to it.
        final boolean overTitle = this.inRect(mouseX, mouseY, this.x, top, this.width, h)
                && !this.inRect(mouseX, mouseY, this.minimiseX, this.buttonY, right - this.minimiseX, buttonHeight);
        WLRenderSystem.cursors().requestIf(overTitle || this.dragging, Cursors.Cursor.MOVE);

        this.chip(graphics, this.closeX, this.buttonY, this.closeW, buttonHeight, "x", this.inRect(mouseX, mouseY, this.closeX, this.buttonY, this.closeW, buttonHeight), false, theme);
        // The baseline chip is drawn filled with the accent colour while a baseline is set.
        this.chip(graphics, this.baselineX, this.buttonY, this.baselineW, buttonHeight, baselineLabel, this.inRect(mouseX, mouseY, this.baselineX, this.buttonY, this.baselineW, buttonHeight), UiProfiler.hasBaseline(), theme);
        this.chip(graphics, this.minimiseX, this.buttonY, this.minimiseW, buttonHeight, "-", this.inRect(mouseX, mouseY, this.minimiseX, this.buttonY, this.minimiseW, buttonHeight), false, theme);
        return top + h;
    }

    private float gap(
            final WLGraphics2D graphics,
            final float left,
            final float right,
            final float top,
            final Theme theme,
            final boolean rule
    ) {
        final float s = this.scale;
        if (graphics != null && rule) {
            // The rule is one hairline thick and sits in the middle of the gap.
            graphics.fill(left, top + SECTION_GAP * s * 0.5F, right, top + SECTION_GAP * s * 0.5F + WLScreen.hairlinePx(), theme.separator(), null);
        }
        // Ruled gaps are 1.6 times taller. At scale 1 that is 12.8 pixels against 8 for a plain
        // gap.
        return top + SECTION_GAP * s * (rule ? 1.6F : 1.0F);
    }

    private float headline(
            final WLGraphics2D graphics,
            final float left,
            final float right,
            final float top,
            final Theme theme
    ) {
        final float s = this.scale;
        final MsdfFont big = Type.TITLE2.emphasized();
        final float bigSize = Type.TITLE2.size() * s;
        final float lineHeight = big.height(bigSize);
        if (graphics == null) {
            // Must return the same height as the drawing branch below, or the measured window
            // height would not match what is drawn.
            return top + lineHeight + 4.0F * s;
        }

        final double frameMs = UiProfiler.frameMs();
        final String head = fmt(frameMs, 2) + " ms";
        big.extract(graphics, head, left, top, bigSize, theme.label());

        final MsdfFont small = Type.CAPTION1.regular();
        final float smallSize = Type.CAPTION1.size() * s;
        // The small text is aligned to the bottom of the large line.
        final float smallY = top + lineHeight - small.height(smallSize);
        small.extract(graphics, Math.round(UiProfiler.fps()) + " fps", left + big.width(head, bigSize) + 5.0F * s, smallY, smallSize, theme.secondaryLabel());

        // With a baseline, show the delta: slower uses the destructive colour, faster the accent.
        final String trailing;
        final int color;
        if (UiProfiler.hasBaseline()) {
            final double delta = frameMs - UiProfiler.baselineMs();
            // For example, a 9.30 ms frame against an 8.00 ms baseline shows "+1.30 ms" in the
            // destructive colour.
            trailing = (delta >= 0.0 ? "+" : "-") + fmt(Math.abs(delta), 2) + " ms";
            // Deltas within ±0.05 ms are treated as noise and shown in the neutral secondary
            // colour.
            color = delta > 0.05 ? theme.destructive() : (delta < -0.05 ? theme.accent() : theme.secondaryLabel());
        } else {
            // Without a baseline, the corner shows the peak frame time to one decimal.
            trailing = "peak " + fmt(UiProfiler.peakMs(), 1);
            color = theme.tertiaryLabel();
        }
        small.extract(graphics, trailing, right - small.width(trailing, smallSize), smallY, smallSize, color);
        return top + lineHeight + 4.0F * s;
    }

    /**
     * The sparkline: samples resampled into columns, each column taking the max of its samples
     * so single-frame spikes survive, with the baseline drawn as a full-width rule.
     */
    private float graph(
            final WLGraphics2D graphics,
            final float gx,
            final float gy,
            final Theme theme
    ) {
        final float gw = this.rowWidth;
        final float gh = GRAPH_HEIGHT * this.scale;
        if (graphics == null) {
            return gy + gh;
        }

        final int track = argb(theme.isDark() ? 0xffffff : 0x000000, theme.isDark() ? 0.07F : 0.05F);
        graphics.fillRoundedGradient(gx, gy, gx + gw, gy + gh, track, track, track, track, 4.0F * this.scale);

        final int count = UiProfiler.sparklineCount();
        // With fewer than two samples, only the empty track is drawn.
        if (count < 2) {
            return gy + gh;
        }
        // Columns are at least 1.5 scaled pixels wide. With gw 240 and 300 samples, 0.8 is raised
        // to 1.5, giving 160 columns. With 120 samples, each column is 2 pixels and there are 120
        // columns.
        final float columnWidth = Math.max(1.5F * this.scale, gw / (float) count);
        final int columns = Math.max(1, (int) (gw / columnWidth));
        // Scale to the highest sample, with some headroom.
        float peak = 0.001F;
        for (int i = 0; i < count; i++) {
            peak = Math.max(peak, UiProfiler.sparklineAt(i));
        }
        peak *= 1.15F;

        final int line = argb(theme.accent() & 0xffffff, 0.8F);
        for (int c = 0; c < columns; c++) {
            // The max of every sample this column absorbs: spikes must not vanish in the decimate.
            final int from = (int) ((long) c * count / columns);
            // Forces at least one sample per column, even when there are more columns than
            // samples.
            final int to = Math.max(from + 1, (int) ((long) (c + 1) * count / columns));
            float value = 0.0F;
            for (int i = from; i < to && i < count; i++) {
                value = Math.max(value, UiProfiler.sparklineAt(i));
            }
            // Clamped to the track height. Columns whose value is 0 are skipped.
            final float h = Math.min(gh, gh * (value / peak));
            if (h <= 0.0F) {
                continue;
            }
            // Columns run left to right in sample order. Any width left over after the last whole
            // column stays empty.
            final float cx = gx + c * columnWidth;
            graphics.fill(cx, gy + gh - h, cx + columnWidth, gy + gh, line, null);
        }

        // The baseline: a full-width rule at its height.
        if (UiProfiler.hasBaseline()) {
            // The baseline is scaled against the same peak as the bars. If it exceeds the peak, it
            // is clamped to the top of the track.
            final float by = gy + gh - Math.min(gh, gh * (float) (UiProfiler.baselineMs() / peak));
            final int rule = argb(theme.isDark() ? 0xffffff : 0x000000, 0.4F);
            graphics.fill(gx, by, gx + gw, by + WLScreen.hairlinePx(), rule, null);
        }
        return gy + gh;
    }

    private float groupHeader(
            final WLGraphics2D graphics,
            final float left,
            final float right,
            final float top,
            final Group group,
            final String trailing,
            final int mouseX,
            final int mouseY,
            final Theme theme
    ) {
        final float s = this.scale;
        // Recorded before the null check, so the measuring and drawing passes both keep header
        // positions current.
        this.groupHeaderY[group.ordinal()] = top;
        if (graphics == null) {
            return top + ROW_HEIGHT * s;
        }
        // Hover spans the full window width, which is the same rectangle mouseClicked tests when
        // it toggles the group.
        final boolean hovered = this.inRect(mouseX, mouseY, this.x, top, this.width, ROW_HEIGHT * s);
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);

        final MsdfFont font = Type.CAPTION2.emphasized();
        final float size = Type.CAPTION2.size() * s * 0.9F;
        // Disclosure mark: a dash when open, with a vertical bar added (a plus) when collapsed.
        final float markSize = 5.0F * s;
        // The dash is centred on the text's vertical middle.
        final float markY = top + font.height(size) / 2.0F - WLScreen.hairlinePx() / 2.0F;
        final int markColor = theme.secondaryLabel();
        graphics.fill(left, markY, left + markSize, markY + Math.max(WLScreen.hairlinePx(), 1.0F * s), markColor, null);
        if (!this.expanded[group.ordinal()]) {
            final float cx = left + markSize / 2.0F;
            // A vertical bar of the same thickness and markSize tall, centred on the dash, turns
            // it into a plus.
            graphics.fill(cx - Math.max(WLScreen.hairlinePx(), 1.0F * s) / 2.0F, markY - markSize / 2.0F, cx + Math.max(WLScreen.hairlinePx(), 1.0F * s) / 2.0F, markY + markSize / 2.0F, markColor, null);
        }
        font.extract(graphics, group.title, left + markSize + 5.0F * s, top, size, hovered ? theme.label() : theme.secondaryLabel());
        if (!trailing.isEmpty()) {
            font.extract(graphics, trailing, right - font.width(trailing, size), top, size, theme.secondaryLabel());
        }
        return top + ROW_HEIGHT * s;
    }

    /**
     * One section's cost: a translucent bar showing its share of the frame behind the label and
     * the value.
     */
    private float costRow(
            final WLGraphics2D graphics,
            final float left,
            final float right,
            final float top,
            final String label,
            final double ms,
            final double basis,
            final int barColor,
            final Theme theme
    ) {
        final float s = this.scale;
        if (graphics == null) {
            return top + ROW_HEIGHT * s;
        }
        // share is ms divided by basis, passed through class_3532.method_15350 with bounds 0.0 and
        // 1.0.
        final float share = (float) class_3532.method_15350(ms / basis, 0.0, 1.0);
        // Tiny shares draw no bar. For example, 0.01 ms of an 8 ms frame is 0.00125, which is
        // below the 0.002 cutoff.
        if (share > 0.002F) {
            final int fill = argb(barColor & 0xffffff, 0.22F);
            // The bar reaches slightly past the row on both sides.
            graphics.fillRoundedGradient(left - 3.0F * s, top - 1.0F * s, left - 3.0F * s + (this.rowWidth + 6.0F * s) * share, top + ROW_HEIGHT * s - 2.0F * s, fill, fill, fill, fill, 2.5F * s);
        }

        final MsdfFont font = Type.CAPTION1.regular();
        final float size = Type.CAPTION1.size() * s;
        font.extract(graphics, label, left, top, size, theme.secondaryLabel());
        final String value = fmt(ms, 2) + " ms";
        font.extract(graphics, value, right - font.width(value, size), top, size, theme.label());
        return top + ROW_HEIGHT * s;
    }

    private float valueRow(
            final WLGraphics2D graphics,
            final float left,
            final float right,
            final float top,
            final String label,
            final String value,
            final Theme theme
    ) {
        final float s = this.scale;
        if (graphics == null) {
            return top + ROW_HEIGHT * s;
        }
        final MsdfFont font = Type.CAPTION1.regular();
        final float size = Type.CAPTION1.size() * s;
        font.extract(graphics, label, left, top, size, theme.secondaryLabel());
        font.extract(graphics, value, right - font.width(value, size), top, size, theme.label());
        return top + ROW_HEIGHT * s;
    }

    private float checkboxRow(
            final WLGraphics2D graphics,
            final float left,
            final float right,
            final float top,
            final UiProfiler.Bypass bypass,
            final int mouseX,
            final int mouseY,
            final Theme theme
    ) {
        final float s = this.scale;
        if (graphics == null) {
            return top + ROW_HEIGHT * s;
        }
        final MsdfFont font = Type.CAPTION1.regular();
        final float size = Type.CAPTION1.size() * s;
        final float box = CHECKBOX * s;
        // True while this section is switched off. The box is then filled and the row is tagged
        // "off".
        final boolean on = UiProfiler.bypassFlipped(bypass);
        // Hover spans the full window width, matching the rectangle mouseClicked uses to flip this
        // bypass.
        final boolean hovered = this.inRect(mouseX, mouseY, this.x, top, this.width, ROW_HEIGHT * s);
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);

        // The box is centred vertically on the text line.
        final float boxY = top + (font.height(size) - box) / 2.0F;
        final int boxColor = on ? theme.accent() : argb(theme.isDark() ? 0xffffff : 0x000000, hovered ? 0.22F : 0.12F);
        graphics.fillRoundedGradient(left, boxY, left + box, boxY + box, boxColor, boxColor, boxColor, boxColor, 2.5F * s);
        if (on) {
            // The tick: a filled centre, enough to read as checked at this size.
            final int mark = theme.onAccent();
            // A 30% inset on each side leaves a filled centre 40% of the box wide.
            final float inset = box * 0.3F;
            graphics.fillRoundedGradient(left + inset, boxY + inset, left + box - inset, boxY + box - inset, mark, mark, mark, mark, 1.0F * s);
        }
        font.extract(graphics, bypass.label(), left + box + 6.0F * s, top, size, on ? theme.label() : theme.secondaryLabel());
        if (on) {
            final String tag = "off";
            font.extract(graphics, tag, right - font.width(tag, size), top, size, theme.accent());
        }
        return top + ROW_HEIGHT * s;
    }

    private void chip(
            final WLGraphics2D graphics,
            final float cx,
            final float cy,
            final float cw,
            final float ch,
            final String label,
            final boolean hovered,
            final boolean active,
            final Theme theme
    ) {
        // Called only from the drawing pass, so the pointer cursor request happens once per
        // visible chip per frame.
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
        final int fill = active ? theme.accent() : argb(theme.isDark() ? 0xffffff : 0x000000, hovered ? 0.22F : 0.1F);
        // The corner radius is 34% of the chip's height.
        graphics.fillRoundedGradient(cx, cy, cx + cw, cy + ch, fill, fill, fill, fill, ch * 0.34F);
        final MsdfFont font = Type.CAPTION1.emphasized();
        final float size = Type.CAPTION1.size() * this.scale;
        font.extract(graphics, label, cx + (cw - font.width(label, size)) / 2.0F, cy + (ch - font.height(size)) / 2.0F, size, active ? theme.onAccent() : theme.label());
    }

    private float chipWidth(final String label) {
        final MsdfFont font = Type.CAPTION1.emphasized();
        // The label width plus 11 scaled pixels, giving about 5.5 pixels of padding on each side.
        return font.width(label, Type.CAPTION1.size() * this.scale) + 11.0F * this.scale;
    }

    // ======================================================================================
    //  Input
    // ======================================================================================

    public boolean mouseClicked(
            final double mx,
            final double my
    ) {
        // Presses outside the window return false. Every press inside returns true, even if it
        // hits nothing.
        if (!this.contains(mx, my)) {
            return false;
        }
        final float s = this.scale;
        // The press origin is kept so that mouseDragged can apply the click slop.
        this.pressStartX = (float) mx;
        this.pressStartY = (float) my;
        this.dragMoved = false;
        // Title buttons are tested only in full mode, in the order close, minimise, baseline,
        // because their rectangles come from the full layout.
        if (!this.compact && this.inRect(mx, my, this.closeX, this.buttonY, this.closeW, this.buttonH)) {
            this.close();
        } else if (!this.compact && this.inRect(mx, my, this.minimiseX, this.buttonY, this.minimiseW, this.buttonH)) {
            this.compact = true;
        } else if (!this.compact && this.inRect(mx, my, this.baselineX, this.buttonY, this.baselineW, this.buttonH)) {
            if (UiProfiler.hasBaseline()) {
                UiProfiler.clearBaseline();
            } else {
                UiProfiler.markBaseline();
            }
        } else if (this.compact || my < this.y + TITLE_HEIGHT * s) {
            // The chip and the title bar drag; a press on the chip that never moves expands it (mouseReleased).
            this.dragging = true;
            this.dragOffsetX = (float) mx - this.x;
            this.dragOffsetY = (float) my - this.y;
        } else {
            // Rows are stacked without overlap, so at most one header or switch row matches a
            // press, even though neither loop stops early.
            for (final Group group : Group.values()) {
                if (this.inRect(mx, my, this.x, this.groupHeaderY[group.ordinal()], this.width, ROW_HEIGHT * s)) {
                    this.expanded[group.ordinal()] = !this.expanded[group.ordinal()];
                }
            }
            for (int i = 0; i < this.bypassRowY.length; i++) {
                if (this.inRect(mx, my, this.x, this.bypassRowY[i], this.width, ROW_HEIGHT * s)) {
                    // The row index is the Bypass ordinal, because bypassRowY is sized and filled
                    // in Bypass.values() order.
                    UiProfiler.flipBypass(UiProfiler.Bypass.values()[i]);
                }
            }
        }
        return true;
    }

    /**
     * Moves the window while a drag is active. Movement past the click slop from the press
     * origin marks the press as a drag rather than a click.
     */
    public boolean mouseDragged(
            final double mx,
            final double my
    ) {
        if (!this.dragging) {
            return false;
        }
        // The slop scales with the UI. At scale 2, movement of more than 6 pixels on either axis
        // counts as a drag.
        if (Math.abs(mx - this.pressStartX) > CLICK_SLOP * this.scale || Math.abs(my - this.pressStartY) > CLICK_SLOP * this.scale) {
            this.dragMoved = true;
        }
        // The window follows the cursor, keeping the grab offset recorded at the press.
        this.x = (float) mx - this.dragOffsetX;
        this.y = (float) my - this.dragOffsetY;
        return true;
    }

    /**
     * Ends a drag. A press on the compact chip that never moved past the click slop expands it.
     */
    public boolean mouseReleased() {
        // Returns whether a drag was in progress, whether or not the press ever moved.
        final boolean was = this.dragging;
        this.dragging = false;
        // A press on the chip always starts a drag, so an unmoved release is what expands it back
        // to the full window.
        if (was && this.compact && !this.dragMoved) {
            this.compact = false;
        }
        // Cleared so the next press starts with no movement recorded.
        this.dragMoved = false;
        return was;
    }

    public boolean contains(
            final double mx,
            final double my
    ) {
        // Requires at least one extract since opening, so that width, height and the hit
        // rectangles are valid.
        return this.open && this.laidOut && this.inRect(mx, my, this.x, this.y, this.width, this.height);
    }

    private boolean inRect(
            final double mx,
            final double my,
            final float rx,
            final float ry,
            final float rw,
            final float rh
    ) {
        // Half-open bounds: the right and bottom edges are excluded, so rows that touch never both
        // match the same point.
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }

    // ======================================================================================
    //  Colour and formatting
    // ======================================================================================

    /** The theme's flat surface colour, fully opaque. */
    private static int plate(final Theme theme) {
        // The theme colour's rgb with its alpha forced to 0xff.
        return 0xff000000 | (theme.flatSurface() & 0x00ffffff);
    }

    private static int argb(final int rgb, final float alpha) {
        // alpha is passed through class_3532.method_15363 with bounds 0 and 1, scaled to 255,
        // rounded and put in the top byte. For example, 0.22 gives round(56.1) = 56, which is
        // 0x38.
        return Math.round(class_3532.method_15363(alpha, 0.0F, 1.0F) * 255.0F) << 24 | (rgb & 0x00ffffff);
    }

    private static String whole(final UiProfiler.Counter counter) {
        // Counters are rounded to whole numbers for display.
        return String.valueOf(Math.round(UiProfiler.counter(counter)));
    }

    private static String mpx(final UiProfiler.Counter counter) {
        final double value = UiProfiler.counter(counter) * 1.0E-6;
        // Two decimals below ten million, one above. For example, 2,073,600 becomes "2.07 Mpx" and
        // 12,441,600 becomes "12.4 Mpx".
        return fmt(value, value < 10.0 ? 2 : 1) + " Mpx";
    }

    private static String fmt(
            final double value,
            final int decimals
    ) {
        // String.format uses the default locale, so the decimal separator may be a comma on some
        // systems.
        return String.format("%." + decimals + "f", value);
    }

    /** The window's collapsible sections. */
    private enum Group {
        /**
         * The titles are drawn exactly as written here, in capitals. All three groups start
         * expanded.
         */
        RENDER_THREAD("RENDER THREAD", true),
        GPU_WORK("GPU WORK / FRAME", true),
        SWITCHES("TURN OFF TO MEASURE", true);

        private final String title;
        private final boolean openByDefault;

        Group(
                final String title,
                final boolean openByDefault
        ) {
            this.title = title;
            this.openByDefault = openByDefault;
        }
    }
}
