/*
 * Draws a settings row whose value is a class_2960 texture id, with a small rounded preview and an
 * "Edit Texture" pill that opens a picker popover. Each frame extractControl calls resolve, which
 * either starts an asynchronous CachedTextures load (tracked in decodePendingId) or measures the
 * texture and its opaque content rect. Both the row preview and the popover preview draw only that
 * rect through extractFitted. The pill geometry stored while rendering is what mouseClicked
 * hit-tests and what the popover anchors to and redraws, so a render must come before a click
 * lands. Files from the dialog or a drop go through applyImageFile, which imports and loads the
 * file and only then sets the option value.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.render.AnimatedTextures;
import main.walksy.lib.api.render.CachedTextures;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.platform.TinyFileDialogs;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/**
 * Content-bounds aware option row for {@link class_2960}.
 * <p>
 * The row shows a square preview of the current texture sized
 * to the row's text height, next to an "Edit Texture" pill. The
 * preview shrinks the texture to fit its box and clips to a
 * rounded rect.
 * <p>
 * Clicking the pill opens a {@link PopoverHost.PopoverContent}
 * showing the option's title and description, a large preview of
 * the current texture and a drop hint. Clicking inside the popover
 * opens a file dialog.
 * <h2>Drag-drop</h2>
 * The widget registers itself as the active drop target when the
 * popover opens. Dropped files are passed to
 * {@link #handleFileDrop(List)}, which imports each of them.
 * <h2>Content-bounds</h2>
 * When the texture is resolved, the widget scans the source pixels
 * for non-transparent bounds via
 * {@link #updateResolvedDimensions(class_2960)}. For dynamic images
 * it reads the in-memory {@link class_1043#method_4525} buffer;
 * otherwise it opens an {@link class_3298} stream and decodes via
 * {@link class_1011}. The result is kept as a source-pixel
 * {@code (contentX, contentY, contentW, contentH)} rect that all
 * rendering paths use.
 */
public class TextureOptionWidget extends OptionRowWidget<class_2960> {

    /**
     * Shared across all instances; each constructor takes two successive values, so every style
     * built here gets its own fade key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(0x591710L);

    /**
     * Corner radius as a fraction of the preview side; a 20px preview gets a 6px radius.
     */
    private static final float PREVIEW_CORNER_RATIO = 0.30f;

    /**
     * Rate passed to MathUtils.approach when easing hoverAnim toward 0 or 1.
     */
    private static final float HOVER_SPEED = 14f;

    private static final String EDIT_LABEL = "Edit Texture";

    /**
     * Unscaled sizes, multiplied by uiScale at use; the gap is applied both at the row's right end
     * and between preview and pill.
     */
    private static final float EDIT_PILL_GAP = 8f;
    private static final float EDIT_PILL_H_PADDING = 8f;

    private static final float DESCRIPTION_SIZE = Type.FOOTNOTE.size();

    private final GlassStyle previewStyle;
    private final GlassStyle editPillStyle;

    /**
     * Geometry from the last extractControl call, read later by isOverControl, the popover anchor
     * and extractTriggerHandoff; all zero before the first render.
     */
    private float previewX0;
    private float previewY0;
    private float previewSize;
    private float pillX0;
    private float pillY0;
    private float pillW;
    private float pillH;

    /**
     * Static, so only one widget at a time receives dropped files; set when a popover opens and
     * cleared by that same widget's onClosed.
     */
    private static TextureOptionWidget dropTarget;

    /**
     * True while this widget's popover is open; it hides the row pill and lets handleFileDrop
     * accept files.
     */
    private boolean popoverActive;
    private float hoverAnim;

    /**
     * resolved plus resolvedIdentifier form a cache key: resolve does nothing while the option
     * value still equals resolvedIdentifier.
     */
    private boolean resolved;
    private class_2960 resolvedIdentifier;
    /**
     * Kept at least 1 so they are safe to pass as texture sizes.
     */
    private int resolvedWidth = 1;
    private int resolvedHeight = 1;

    // Non-transparent content rectangle (in source pixels).
    private int contentX;
    private int contentY;
    /**
     * contentW and contentH stay at least 1 on every path, which keeps the divisions in
     * extractFitted finite.
     */
    private int contentW = 1;
    private int contentH = 1;

    /**
     * Id whose asynchronous load is in flight; resolve returns early for it so a load is not
     * restarted every frame.
     */
    private class_2960 decodePendingId;

    public TextureOptionWidget(Option<class_2960> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        // Two separate style instances are built so preview and pill fade independently.
        this.previewStyle = ResetButton.knobStyle(12).fadeKey(FADE_KEYS.incrementAndGet());
        this.editPillStyle = ResetButton.knobStyle(12).fadeKey(FADE_KEYS.incrementAndGet());
    }

    private void resolve() {
        class_2960 id = option.getValue();
        // Fast path: this id was already measured.
        if (resolved && Objects.equals(id, resolvedIdentifier)) return;
        // A load for this id is still running; keep the previous measurements until its callback
        // fires.
        if (id != null && Objects.equals(id, decodePendingId)) return;
        // Reset to defaults first, so any early return below leaves a 1x1 texture whose whole area
        // counts as content.
        resolvedIdentifier = id;
        resolvedWidth = 1;
        resolvedHeight = 1;
        contentX = 0;
        contentY = 0;
        contentW = 1;
        contentH = 1;
        // No texture set: nothing to measure, and the preview shows a "?" instead.
        if (id == null) {
            resolved = true;
            return;
        }
        // Cache-backed, non-animated ids load asynchronously; the callback clears the pending id
        // only if no newer import replaced it, and clears resolved so the next resolve call runs
        // again.
        if (CachedTextures.isCacheBacked(id) && !AnimatedTextures.isRegistered(id)) {
            decodePendingId = id;
            CachedTextures.load(id, false, () -> {
                if (Objects.equals(decodePendingId, id)) {
                    decodePendingId = null;
                }
                resolved = false;
            });
            return;
        }
        // Every other id is measured synchronously right away.
        resolved = true;
        updateResolvedDimensions(id);
    }

    private void updateResolvedDimensions(class_2960 id) {
        // Looks up the texture of the current animation frame; when that yields null the 1x1
        // defaults set by resolve stay in place.
        class_1044 texture = class_310.method_1551().method_1531().method_4619(AnimatedTextures.currentFrame(id));
        if (texture == null) {
            return;
        }
        resolvedWidth = Math.max(1, WLRenderSystem.texture(texture).width());
        resolvedHeight = Math.max(1, WLRenderSystem.texture(texture).height());

        // The full texture size is the fallback when no pixels can be read or all are transparent.
        int[] bounds = computeContentBounds(id, texture, resolvedWidth, resolvedHeight);
        contentX = bounds[0];
        contentY = bounds[1];
        contentW = bounds[2];
        contentH = bounds[3];
    }

    private static int[] computeContentBounds(class_2960 id, class_1044 texture, int fallbackW, int fallbackH) {
        // A dynamic texture with an in-memory image is scanned directly; that image is not closed
        // here because the texture keeps using it.
        if (texture instanceof class_1043 dynamic && dynamic.method_4525() != null) {
            return scanContentBounds(dynamic.method_4525(), fallbackW, fallbackH);
        }
        // Otherwise the resource is read by the option's own id, not the frame id used for the
        // texture lookup above.
        Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(id);
        if (resource.isPresent()) {
            // The stream is closed by try-with-resources and the decoded image in the finally
            // block, even if scanning throws.
            try (InputStream stream = resource.get().method_14482()) {
                class_1011 image = class_1011.method_4309(stream);
                try {
                    return scanContentBounds(image, fallbackW, fallbackH);
                } finally {
                    image.close();
                }
            } catch (IOException e) {
                // A read failure is only logged and falls through to the full-size rect, the same
                // result as a missing resource.
                WalksyLib.getLogger().err("Failed to read " + id + " for content bounds: " + e.getMessage());
            }
        }
        return new int[]{0, 0, fallbackW, fallbackH};
    }

    /**
     * Walks {@code image} and returns the alpha-mask bounding box as
     * {@code int[]{x, y, w, h}} in source pixels. Falls back to
     * {@code (0, 0, fallbackW, fallbackH)} when every pixel is transparent.
     */
    private static int[] scanContentBounds(class_1011 image, int fallbackW, int fallbackH) {
        int w = image.method_4307();
        int h = image.method_4323();
        // Pixels are packed row-major, so pixel (x, y) sits at index y * w + x.
        int[] abgr = image.method_48463();

        // Min starts past the last index and max before the first, so if no opaque pixel is found
        // max stays below min.
        int minX = w;
        int minY = h;
        int maxX = -1;
        int maxY = -1;

        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                // The unsigned shift takes the top byte as 0..255; pixels with zero there are
                // skipped as transparent.
                if ((abgr[row + x] >>> 24) == 0) continue;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }
        // No opaque pixel was seen, so the whole image is used instead of an empty rect.
        if (maxX < minX || maxY < minY) {
            return new int[]{0, 0, fallbackW, fallbackH};
        }
        // Bounds are inclusive: opaque pixels in columns 2..5 give x 2 and width 4.
        return new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        resolve();

        // The preview side is 80% of the label height; a 20px label gives a 16px square.
        float previewSize = rowLabelHeight() * 0.8f;

        // Layout runs right to left: pill against the right edge minus the gap, then the preview
        // one gap further left.
        float rowRight = method_46426() + method_25368() - EDIT_PILL_GAP * uiScale;
        float pillTextSize = Type.FOOTNOTE.size() * uiScale;
        float pillTextWidth = Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, pillTextSize);
        // Pill width is the label width plus padding on both sides; a 50px label at scale 1 gives
        // a 66px pill.
        float pillW = pillTextWidth + EDIT_PILL_H_PADDING * 2f * uiScale;
        float pillH = previewSize;
        float pillX1 = rowRight;
        float pillX0 = pillX1 - pillW;
        // Pill and preview share the same height and are both centred on the label line.
        float pillY0 = method_46427() + (rowLabelHeight() - pillH) / 2f;
        // Stored for hit testing and the popover's trigger handoff.
        this.pillX0 = pillX0;
        this.pillY0 = pillY0;
        this.pillW = pillW;
        this.pillH = pillH;

        float x1 = pillX0 - EDIT_PILL_GAP * uiScale;
        float x0 = x1 - previewSize;
        float y0 = method_46427() + (rowLabelHeight() - previewSize) / 2f;

        previewX0 = x0;
        previewY0 = y0;
        this.previewSize = previewSize;

        graphics.glass()
                .dimensions(x0, y0, previewSize, previewSize)
                .cornerRadius(previewSize * PREVIEW_CORNER_RATIO)
                .style(this.previewStyle.scaled(uiScale).opacity(alpha))
                .extract();
        // The texture or placeholder is drawn after the glass square so it sits on top of it.
        ResetButton.lift(false, () ->
                extractPreviewContent(graphics, x0, y0, previewSize, alpha));

        // While the popover is open the pill is not drawn here, because the popover redraws its
        // label through extractTriggerHandoff; resetting hoverAnim makes the glow start from zero
        // after closing.
        if (popoverActive) {
            hoverAnim = 0f;
            return;
        }

        float swatchAlpha = alpha;

        // Hover needs the control to be available and not hidden under an overlay; the cursor
        // request gets availability as a separate argument.
        boolean hovered = available && isOverControl(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(isOverControl(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY), available);
        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);
        float hoverGlow = hoverAnim;

        graphics.glass()
                .dimensions(pillX0, pillY0, pillW, pillH)
                .cornerRadius(pillH / 2f)
                .style(this.editPillStyle.scaled(uiScale).opacity(swatchAlpha))
                .hover(hoverGlow)
                .extract();

        ResetButton.lift(false, () ->
                extractPillLabel(graphics, pillX0, pillY0, pillW, pillH, swatchAlpha));
    }

    private void extractPreviewContent(WLGraphics2D graphics, float x0, float y0, float previewSize, float alpha) {
        if (resolvedIdentifier != null) {
            // The texture is inset by 3 scaled pixels on each side, so it fits a box 6 pixels
            // smaller than the preview.
            extractFitted(graphics, AnimatedTextures.currentFrame(resolvedIdentifier),
                    resolvedWidth, resolvedHeight, contentX, contentY, contentW, contentH,
                    x0 + 3f * uiScale, y0 + 3f * uiScale,
                    previewSize - 6f * uiScale, previewSize - 6f * uiScale,
                    2f * uiScale, alpha);
        } else {
            float size = 8f * uiScale;
            float capHeight = size * 0.59043f;
            // Placing the baseline half a cap height below the centre centres the cap height of
            // the glyph vertically.
            float baseline = y0 + previewSize / 2f + capHeight * 0.5f;
            float top = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size);
            String hint = "?";
            float textWidth = Fonts.SFPRO_DISPLAY.width(hint, size);
            Fonts.SFPRO_DISPLAY.extract(graphics, hint, x0 + (previewSize - textWidth) / 2f, top, size,
                    ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha));
        }
    }

    private void extractPillLabel(WLGraphics2D graphics, float pillX0, float pillY0, float pillW, float pillH, float alpha) {
        float pillTextSize = Type.FOOTNOTE.size() * uiScale;
        float pillTextWidth = Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, pillTextSize);
        float pillCapHeight = pillTextSize * 0.59043f;
        // Same centring as the "?" placeholder, applied to the pill label at footnote size.
        float pillBaseline = pillY0 + pillH / 2f + pillCapHeight * 0.5f;
        float pillTextTop = Fonts.SFPRO_DISPLAY.topForBaseline(pillBaseline, pillTextSize);
        Fonts.SFPRO_DISPLAY.extract(graphics, EDIT_LABEL,
                pillX0 + (pillW - pillTextWidth) / 2f, pillTextTop, pillTextSize,
                ColorUtils.withAlpha(Theme.get().label(), alpha));
    }

    private static void extractFitted(WLGraphics2D graphics, class_2960 identifier,
                                      int imgW, int imgH,
                                      int contentX, int contentY, int contentW, int contentH,
                                      float boxX, float boxY, float boxW, float boxH,
                                      float cornerRadius, float alpha) {
        // Uniform scale that fits the content rect into the box; 32x16 content in a 20x20 box
        // scales by 0.625 to 20x10, offset 5 down to centre it.
        float scale = Math.min(boxW / contentW, boxH / contentH);
        float w = contentW * scale;
        float h = contentH * scale;
        float x = boxX + (boxW - w) / 2f;
        float y = boxY + (boxH - h) / 2f;
        // Samples only the content sub-rect of the imgW by imgH texture, so transparent margins
        // are cropped from the preview.
        graphics.blitRounded(identifier, x, y,
                contentX, contentY, w, h, contentW, contentH, imgW, imgH,
                ColorUtils.withAlpha(0xFFFFFFFF, alpha), cornerRadius);
    }

    private boolean isOverControl(double mouseX, double mouseY) {
        // Hit area is the pill grown by 2 scaled pixels on every side.
        float slop = 2f * uiScale;
        return mouseX >= pillX0 - slop && mouseX <= pillX0 + pillW + slop
                && mouseY >= pillY0 - slop && mouseY <= pillY0 + pillH + slop;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only button 0 counts, and only when the row can open popovers at all.
        if (event.button() != 0 || !isInteractive() || ctx == null || ctx.onOpenPopover() == null) {
            return false;
        }
        if (!isOverControl(event.x(), event.y())) {
            return false;
        }
        popoverActive = true;
        // From here on, dropped files are routed to this widget until its popover closes.
        dropTarget = this;
        // The popover anchors to the pill's rect with a fully rounded corner radius.
        LiquidRect anchor = new LiquidRect(pillX0, pillY0, pillW, pillH, pillH / 2f);
        ctx.onOpenPopover().accept(anchor, new TexturePickerPopover());
        return true;
    }

    /**
     * Routes a dropped set of paths to whichever {@link TextureOptionWidget}
     * is currently hosting an open popover. Each path is imported in turn.
     */
    public static void handleFileDrop(List<Path> files) {
        // The static field is read once so the checks and the loop use the same widget.
        TextureOptionWidget target = dropTarget;
        // Drops are ignored unless a popover is open and the widget still accepts input.
        if (target == null || !target.popoverActive || !target.isInteractive()) return;
        // Each file is imported and sets the option when its load finishes, so the value ends at
        // whichever callback runs last.
        for (Path file : files) {
            target.applyImageFile(file);
        }
    }

    private void openFileDialog() {
        TinyFileDialogs.openFile(
                "Select an image",
                CachedTextures.IMAGE_FILTER_PATTERNS,
                "Image files",
                picked -> applyImageFile(Path.of(picked))
        );
    }

    private void applyImageFile(Path file) {
        if (!isInteractive()) return;
        try {
            // Import failures throw IOException and are logged below; the option value is left
            // unchanged.
            class_2960 identifier = CachedTextures.importFile(file);
            // Marks the imported id as pending and unresolved, and resets the cached measurements
            // to the 1x1 defaults.
            decodePendingId = identifier;
            resolved = false;
            resolvedIdentifier = identifier;
            resolvedWidth = 1;
            resolvedHeight = 1;
            contentX = 0;
            contentY = 0;
            contentW = 1;
            contentH = 1;
            // The option value changes only inside the load callback, after the texture is ready;
            // clearing resolved makes the next resolve measure it.
            CachedTextures.load(identifier, true, () -> {
                if (Objects.equals(decodePendingId, identifier)) {
                    decodePendingId = null;
                }
                resolved = false;
                option.setValue(identifier);
            });
        } catch (IOException e) {
            WalksyLib.getLogger().err("Failed to load image " + file + ": " + e.getMessage());
        }
    }

    /**
     * Image-picker popover with title, description, and a drop zone.
     * Renders the title, wrapped description, large preview and footer
     * hint per {@link PopoverHost.PopoverContent}. Click anywhere in
     * the content area opens the file dialog.
     */
    private final class TexturePickerPopover implements PopoverHost.PopoverContent {

        /**
         * Title, preview and hint; a description adds a fourth section to the staggered reveal.
         */
        private static final int BASE_SECTIONS = 3;

        @Override
        public int preferredWidth() {
            // Fixed 200 scaled pixels wide; the description wraps to this width.
            return Math.round(200f * uiScale);
        }

        @Override
        public int preferredHeight() {
            int base = Math.round(200f * uiScale);
            List<String> lines = descriptionLines(uiScale, preferredWidth());
            if (lines.isEmpty()) return base;
            // Adds one line height per wrapped description line plus a 6px gap; with no
            // description the panel is 200 by 200 scaled.
            return base + Math.round(lines.size() * descriptionLineHeight(uiScale) + 6f * uiScale);
        }

        @Override
        public GlassStyle originStyle() {
            // The popover grows out of the pill's style, raised to layer 30.
            return editPillStyle.scaled(uiScale).layer(30);
        }

        private List<String> descriptionLines(float uiScale, float panelWidth) {
            OptionDescription desc = option.getDescription();
            // Only TEXT descriptions are shown; any other type or an empty text gives no lines.
            if (desc == null || desc.getType() != OptionDescription.Type.TEXT) return List.of();
            String text = desc.getText().get();
            if (text == null || text.isEmpty()) return List.of();
            float padding = 14f * uiScale;
            return Fonts.SFPRO_DISPLAY.wrap(
                    text,
                    DESCRIPTION_SIZE * uiScale,
                    panelWidth - padding * 2f
            );
        }

        private float descriptionLineHeight(float uiScale) {
            // Line spacing is 1.3 times the description font size.
            return DESCRIPTION_SIZE * uiScale * 1.3f;
        }

        @Override
        public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH,
                                      int mouseX, int mouseY, float delta, float reveal) {
            float uiScale = TextureOptionWidget.this.uiScale;
            float padding = 14f * uiScale;
            float cx = panelX + panelW / 2f;
            List<String> descLines = descriptionLines(uiScale, panelW);
            // The section count must match the number of enter and exit pairs below, or the
            // stagger timing would be spread over the wrong total.
            int sections = BASE_SECTIONS + (descLines.isEmpty() ? 0 : 1);
            int section = 0;

            float titleSize = LABEL_SIZE * uiScale;
            float capHeight = titleSize * 0.59043f;
            // The title baseline sits one cap height below the top padding.
            float titleTop = Fonts.SFPRO_DISPLAY.topForBaseline(panelY + padding + capHeight, titleSize);
            // Each section is wrapped in an enter and exit pair on the pose, and section++ gives
            // each one the next stagger slot.
            float enterAlpha = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, sections),
                    cx, titleTop + titleSize / 2f, uiScale);
            Fonts.SFPRO_DISPLAY.extract(graphics, option.getName(), panelX + padding, titleTop, titleSize,
                    ColorUtils.withAlpha(LABEL_COLOR(), enterAlpha));
            Materialize.exit(graphics.pose());

            float contentTop = titleTop + titleSize + 6f * uiScale;
            if (!descLines.isEmpty()) {
                float descSize = DESCRIPTION_SIZE * uiScale;
                float descLineHeight = descriptionLineHeight(uiScale);
                // The description animates about the vertical centre of its whole block.
                float descCy = contentTop + descLines.size() * descLineHeight / 2f;
                enterAlpha = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, sections),
                        cx, descCy, uiScale);
                for (int i = 0; i < descLines.size(); i++) {
                    float lineTop = Fonts.SFPRO_DISPLAY.topForBaseline(contentTop + i * descLineHeight + descSize * 0.59043f, descSize);
                    Fonts.SFPRO_DISPLAY.extract(graphics, descLines.get(i), panelX + padding, lineTop, descSize,
                            ColorUtils.withAlpha(Theme.get().label(), enterAlpha));
                }
                Materialize.exit(graphics.pose());
                // The preview starts below the description block when there is one.
                contentTop += descLines.size() * descLineHeight;
            }

            String hint = "Drop an image anywhere here, or click to browse";
            float hintSize = titleSize * 0.85f;
            float hintWidth = Fonts.SFPRO_DISPLAY.width(hint, hintSize);
            // The hint sits on the bottom padding, and the preview fills the space between content
            // and hint with a 10px margin on each side.
            float hintBaseline = panelY + panelH - padding;
            float hintTop = Fonts.SFPRO_DISPLAY.topForBaseline(hintBaseline, hintSize);
            float previewY0 = contentTop + 10f * uiScale;
            float previewY1 = hintTop - 10f * uiScale;
            float previewX0 = panelX + padding;
            float previewX1 = panelX + panelW - padding;

            float previewCy = (previewY0 + previewY1) / 2f;
            // Resolving here too keeps the large preview current, for example after an import
            // completes while the popover is open.
            resolve();
            enterAlpha = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, sections),
                    cx, previewCy, uiScale);
            if (resolvedIdentifier != null) {
                extractFitted(graphics, AnimatedTextures.currentFrame(resolvedIdentifier),
                        resolvedWidth, resolvedHeight, contentX, contentY, contentW, contentH,
                        previewX0, previewY0,
                        previewX1 - previewX0, previewY1 - previewY0,
                        6f * uiScale, enterAlpha);
            } else {
                // With no texture, a centred message stands in for the preview.
                String empty = "No image set";
                float emptySize = hintSize;
                float emptyWidth = Fonts.SFPRO_DISPLAY.width(empty, emptySize);
                float emptyCapHeight = emptySize * 0.59043f;
                float emptyBaseline = previewY0 + (previewY1 - previewY0) / 2f + emptyCapHeight * 0.5f;
                Fonts.SFPRO_DISPLAY.extract(graphics, empty, panelX + (panelW - emptyWidth) / 2f,
                        Fonts.SFPRO_DISPLAY.topForBaseline(emptyBaseline, emptySize), emptySize,
                        ColorUtils.withAlpha(Theme.get().label(), enterAlpha));
            }
            Materialize.exit(graphics.pose());

            enterAlpha = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, sections),
                    cx, hintTop + hintSize / 2f, uiScale);
            Fonts.SFPRO_DISPLAY.extract(graphics, hint, panelX + (panelW - hintWidth) / 2f, hintTop, hintSize,
                    ColorUtils.withAlpha(Theme.get().label(), enterAlpha));
            Materialize.exit(graphics.pose());
        }

        @Override
        public void onClosed() {
            // Clears the drop target only if it still points at this widget, so another widget's
            // registration is kept.
            popoverActive = false;
            if (dropTarget == TextureOptionWidget.this) dropTarget = null;
        }

        @Override
        public boolean hasTriggerHandoff() {
            // Lets the popover redraw the pill label during its open and close animation.
            return true;
        }

        @Override
        public void extractTriggerHandoff(WLGraphics2D graphics, float handoff) {
            // The handoff value serves as the label's alpha, at the pill position stored by the
            // last row render.
            extractPillLabel(graphics, pillX0, pillY0, pillW, pillH, handoff);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
            // Any click in the panel, with any button or position, opens the file dialog.
            openFileDialog();
            return true;
        }
    }
}
