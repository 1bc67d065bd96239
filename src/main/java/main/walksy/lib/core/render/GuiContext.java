package main.walksy.lib.core.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.glass.gui.LiquidGlassGuiElementRenderState;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.minecraft.class_1058;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4068;
import net.minecraft.class_4587;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;

/**
 * The mutable per-frame state behind {@link WLGraphics2D}: the tracked affine {@link #pose()} and the
 * extractor-backed submission surface (scissor, deferred vanilla draws, glass, and immediate-draw replay).
 *
 * <p>Instances are reused: {@link #graphics(class_332)} hands back a cached {@link WLGraphics2D} for the same
 * extractor, creating a new one only when the extractor changes, and resyncs the tracked pose while no frame
 * is open.
 */
public final class GuiContext {
    // The resolve stack: open frames with their recorded ops and glass flag. (Render thread only.)
    private static final Deque<Frame> FRAMES = new ArrayDeque<>();
    // The single reused instance for the most recently bound extractor.
    private static class_332 lastExtractor;
    private static WLGraphics2D lastGraphics;

    private final class_332 extractor;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);

    private GuiContext(final class_332 extractor) {
        this.extractor = extractor;
    }

    /**
     * The {@link WLGraphics2D} for {@code extractor} — cached and reused while the extractor stays the same.
     * Resyncs the tracked pose from the extractor whenever no frame is open.
     */
    public static WLGraphics2D graphics(final class_332 extractor) {
        if (extractor != lastExtractor || lastGraphics == null) {
            lastGraphics = new WLGraphics2D(new GuiContext(extractor));
            lastExtractor = extractor;
        }

        if (FRAMES.isEmpty()) {
            lastGraphics.context().syncPose();
        }

        return lastGraphics;
    }

    /**
     * The most recently obtained {@link WLGraphics2D}, or {@code null} if none has been obtained yet.
     */
    public static WLGraphics2D current() {
        return lastGraphics;
    }

    /**
     * Opens a resolve frame for {@code extractor}: {@link #submit} and {@link #vanilla} record into it until
     * {@link #endFrame} resolves it. Frames nest.
     */
    public static void beginFrame(final class_332 extractor) {
        FRAMES.push(new Frame(graphics(extractor).context()));
    }

    /**
     * Resolves the top frame, if any, into its extractor in recorded order.
     */
    public static void endFrame() {
        final Frame frame = FRAMES.poll();
        if (frame != null) {
            frame.resolve();
        }
    }

    /**
     * Resolves every open frame, innermost first, and clears the stack.
     */
    public static void resolveAll() {
        while (!FRAMES.isEmpty()) {
            FRAMES.pop().resolve();
        }
    }

    /**
     * Converts a vanilla GUI clip rect to the engine's rect, preserving absence.
     */
    @Nullable
    public static WLRect rect(@Nullable final class_8030 rectangle) {
        return rectangle == null ? null : new WLRect(
                rectangle.method_49620(), rectangle.method_49618(), rectangle.comp_1196(), rectangle.comp_1197());
    }

    /**
     * Converts an engine rectangle into the vanilla GUI clip rect, preserving absence.
     */
    @Nullable
    public static class_8030 screen(@Nullable final WLRect rect) {
        return rect == null ? null : new class_8030(rect.left(), rect.top(), rect.width(), rect.height());
    }

    /**
     * The backing extractor.
     */
    public class_332 extractor() {
        return this.extractor;
    }

    /**
     * The tracked pose.
     */
    public Matrix3x2fStack pose() {
        return this.pose;
    }

    @Nullable
    public WLRect scissor() {
        return rect(this.extractor.field_44659.field_43099.peekLast());
    }

    // Maps the local rect through the pose and pushes it onto the extractor's scissor stack.
    public void enableScissor(final int x0, final int y0, final int x1, final int y1) {
        this.extractor.field_44659.method_49700(
                screen(new WLRect(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(this.pose)));
    }

    public void disableScissor() {
        this.extractor.field_44659.method_49699();
    }

    public boolean containsPointInScissor(final int x, final int y) {
        final WLRect rect = this.scissor();
        return rect == null
                || x >= rect.left() && x < rect.right()
                && y >= rect.top() && y < rect.bottom();
    }

    public int guiWidth() {
        return this.extractor.method_51421();
    }

    public int guiHeight() {
        return this.extractor.method_51443();
    }

    /**
     * Does nothing.
     */
    public void pointingHandCursor() {}

    /**
     * Resolves the top frame and opens a fresh one for this context, so later submissions land above
     * earlier ones. No-op unless the top frame belongs to this context.
     */
    public void nextStratum() {
        if (this.recording()) {
            final Frame frame = FRAMES.pop();
            frame.resolve();
            FRAMES.push(new Frame(this));
        }
    }


    /**
     * Marks the top frame to render the glass pass before its recorded ops when it resolves.
     * No-op unless the top frame belongs to this context.
     */
    public void blurBeforeThisStratum() {
        if (this.recording()) {
            FRAMES.peek().glass = true;
        }
    }

    /**
     * A sprite from the given atlas.
     */
    public class_1058 sprite(final class_2960 atlas, final class_2960 texture) {
        return class_310.method_1551().method_1549(atlas).apply(texture);
    }

    /**
     * An item stack draw, through {@link #vanilla}.
     */
    public void item(final class_1799 stack, final int x, final int y) {
        this.vanilla(graphics -> graphics.method_51427(stack, x, y));
    }

    /**
     * The stack-size label for {@link #item}.
     */
    public void itemDecorations(final class_327 font, final class_1799 stack, final int x, final int y) {
        this.vanilla(graphics -> graphics.method_51431(font, stack, x, y));
    }

    /**
     * A text draw, through {@link #vanilla}.
     */
    public void text(final class_327 font, final String text, final int x, final int y,
                     final int color, final boolean shadow) {
        this.vanilla(graphics -> graphics.method_51433(font, text, x, y, color, shadow));
    }

    /**
     * A GUI-textured sprite blit, through {@link #vanilla}.
     */
    public void blitSprite(final class_2960 sprite, final int x, final int y, final int width, final int height) {
        this.vanilla(graphics -> graphics.method_52706(
                class_1921::method_62277, sprite, x, y, width, height));
    }

    public WLTexture texture(final class_2960 id) {
        return WLRenderSystem.texture(id);
    }

    public void widget(final class_339 widget, final int mouseX, final int mouseY, final float delta) {
        this.renderable(widget, mouseX, mouseY, delta);
    }

    public void renderable(final class_4068 renderable, final int mouseX, final int mouseY, final float delta) {
        if (renderable instanceof WLWidget && this.recording()) {
            renderable.method_25394(this.extractor, mouseX, mouseY, delta);
            return;
        }

        this.vanilla(graphics -> renderable.method_25394(graphics, mouseX, mouseY, delta));
    }

    /**
     * Whether vanilla's HUD is currently hidden.
     */
    public boolean hudHidden() {
        return class_310.method_1551().field_1690.field_1842;
    }

    /**
     * Renders vanilla's in-game HUD through {@link #vanilla}.
     */
    public void extractHud() {
        final class_310 minecraft = class_310.method_1551();
        this.vanilla(graphics -> minecraft.field_1705.method_1753(graphics, minecraft.method_61966()));
    }

    /**
     * Emits an engine element. While this context's frame is open, non-glass elements are recorded into it
     * and glass elements are ignored; outside a frame a glass element runs the glass pass at once, and any
     * other element is submitted directly on the content stratum and flushed.
     */
    public void submit(final WLElement element) {
        final boolean glass = element instanceof LiquidGlassGuiElementRenderState;
        if (this.recording()) {
            if (!glass) {
                FRAMES.peek().ops.add(element);
            }

            return;
        }

        if (glass) {
            this.extractor.method_51452();
            this.flushDirect();
            WLRenderSystem.renderGlass();
            WLRenderSystem.glassUniforms().beginMainPass();
            return;
        }

        WLRenderSystem.contentStratum().addDirect(element);

        this.flushDirect();
    }

    /**
     * Runs {@code body} over the extractor immediately, after flushing pending direct content, with this
     * context's pose and scissor applied.
     */
    public void immediate(final Consumer<class_332> body) {
        this.flushDirect();
        this.run(new Matrix3x2f(this.pose), this.scissor(), body);
    }

    /**
     * Like {@link #immediate} but in screen space (identity transform, no scissor).
     */
    public void immediateScreen(final Consumer<class_332> body) {
        this.flushDirect();
        this.run(new Matrix3x2f(), null, body);
    }

    // Whether the top open frame belongs to this context.
    private boolean recording() {
        final Frame frame = FRAMES.peek();
        return frame != null && frame.context == this;
    }

    /**
     * A vanilla GUI draw the engine has no vocabulary for. Recorded into this context's open frame —
     * stamped with the current pose and scissor and replayed in order — or run at once via
     * {@link #immediate} outside a frame.
     */
    public void vanilla(final Consumer<class_332> body) {
        if (this.recording()) {
            FRAMES.peek().ops.add(new Deferred(new Matrix3x2f(this.pose), this.scissor(), body));
        } else {
            this.immediate(body);
        }
    }

    // Copies the extractor's model-view matrix into the tracked 2D pose.
    private void syncPose() {
        final Matrix4f matrix = this.extractor.method_51448().method_23760().method_23761();

        this.pose.set(matrix.m00(), matrix.m01(), matrix.m10(), matrix.m11(), matrix.m30(), matrix.m31());
    }

    // Flushes pending direct content-stratum elements to the main target before extractor draws interleave.
    private void flushDirect() {
        if (WLRenderSystem.contentStratum().hasDirect()) {
            this.extractor.method_51452();
            WLRenderSystem.contentStratum().flushDirect(WLRenderSystem.mainTarget());
        }
    }

    private void run(final Matrix3x2f matrix, @Nullable final WLRect scissor,
                     final Consumer<class_332> body) {
        final class_4587 stack = this.extractor.method_51448();

        if (scissor != null) {
            stack.method_22903();
            stack.method_23760().method_23761().identity();

            this.extractor.method_44379(
                    scissor.left(), scissor.top(), scissor.right(), scissor.bottom());

            stack.method_22909();
        }

        stack.method_22903();

        final Matrix4f modelView = stack.method_23760().method_23761();

        modelView
                .m00(matrix.m00()).m01(matrix.m01())
                .m10(matrix.m10()).m11(matrix.m11())
                .m30(matrix.m20()).m31(matrix.m21());

        try {
            body.accept(this.extractor);
        } finally {
            stack.method_22909();
            if (scissor != null) {
                this.extractor.method_44380();
            }
        }
    }

    /**
     * A vanilla draw deferred by {@link #vanilla}: the (transform, scissor) it was emitted under,
     * replayed against the extractor in submission order.
     */
    private record Deferred(Matrix3x2f pose, @Nullable WLRect scissor,
                            Consumer<class_332> body) {
        @Override
        public @Nullable WLRect scissor() {
            return this.scissor;
        }
    }

    /**
     * One open frame: the content elements and deferred vanilla draws it recorded, in submission order,
     * resolved onto the context's extractor in one pass, with the glass pass first when requested.
     */
    private static final class Frame {
        private final GuiContext context;
        private final List<Object> ops = new ArrayList<>();
        private boolean glass;

        private Frame(final GuiContext context) {
            this.context = context;
        }

        private void resolve() {
            this.context.extractor.method_51452();
            if (this.glass) {
                WLRenderSystem.renderGlass();
                WLRenderSystem.glassUniforms().beginMainPass();
            }

            for (final Object op : this.ops) {
                if (op instanceof WLElement element) {
                    WLRenderSystem.contentStratum().addDirect(element);
                } else if (op instanceof Deferred deferred) {
                    this.context.flushDirect();

                    this.context.run(deferred.pose(), deferred.scissor(), deferred.body());
                }
            }

            this.context.flushDirect();
        }
    }
}
