/*
 * Wraps a GUI context for 2D drawing. Simple calls pass straight through to the context. Drawing
 * calls build render-state elements that carry a copy of the current pose and the current scissor
 * rect, and hand them to submit. submit sends each element to the static capture sink if one is
 * set, otherwise to the first open content stratum, otherwise to the context. When content defocus
 * is active, fills and blits are drawn once per tap, with the tap's offset and colour. Glass
 * elements are set up through a chained GlassBuilder; its extract() resolves the Minecraft-style
 * blend and then registers the element with the glass uniforms.
 */
package main.walksy.lib.core.render;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import main.walksy.lib.core.gui.style.MinecraftSurface;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.element.CheckerCircleRenderState;
import main.walksy.lib.core.render.element.RadialGlowRenderState;
import main.walksy.lib.core.render.element.RoundedBlitRenderState;
import main.walksy.lib.core.render.element.RoundedGradientRectangleState;
import main.walksy.lib.core.render.element.StretchedBlitRenderState;
import main.walksy.lib.core.render.element.WLBlitRenderState;
import main.walksy.lib.core.render.element.WLColoredRectangleRenderState;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.glass.gui.LiquidGlassGuiElementRenderState;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1058;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Apart from the two static fields, the only state is the wrapped context, and most plain methods
 * are one-line delegations to it.
 */
public final class WLGraphics2D {
    private final GuiContext context;

    // Non-null only inside capture(...): submissions detour into this sink instead of the GUI pass.
    private static List<WLElement> captureSink;

    // Scale-resolution guard. In the dev environment we record where a glass style without a resolved
    // scale got submitted.
    private static final boolean SCALE_GUARD = FabricLoader.getInstance().isDevelopmentEnvironment();
    /**
     * A set, so a call site that is reported many times is stored only once; the concurrent key
     * set accepts adds from any thread without extra locking.
     */
    private static final Set<String> REPORTED_UNSCALED = ConcurrentHashMap.newKeySet();

    public WLGraphics2D(GuiContext context) {
        this.context = context;
    }

    public GuiContext context() {
        return context;
    }

    public Matrix3x2fStack pose() {
        return context.pose();
    }

    public @Nullable WLRect scissor() {
        return context.scissor();
    }

    /**
     * Example with pose scale 2 and translation 10: x0=3 and x1=7.6 become 16 and 25.2, which
     * floor to 16 and 25. Flooring both ends can shift the right and bottom edges inward by up to
     * one pixel.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        var pose = pose();
        if (!DevicePixels.isAxisAligned(pose)) {
            // Rotated / sheared: pass the caller's rect through unchanged.
            context.enableScissor(x0, y0, x1, y1);
            return;
        }
        // Axis aligned (unrotated or only translated / scaled): transform the rect's extremes into
        // screen space and snap them to whole pixels under an identity pose.
        float ax = pose.m00() * x0 + pose.m20(), bx = pose.m00() * x1 + pose.m20();
        float ay = pose.m11() * y0 + pose.m21(), by = pose.m11() * y1 + pose.m21();
        // The rect is already in screen space, so the pose is set to identity for the call and is
        // not applied a second time; finally restores it even if the call throws.
        pose.pushMatrix();
        pose.identity();
        try {
            context.enableScissor(
                    (int) Math.floor(Math.min(ax, bx)),
                    (int) Math.floor(Math.min(ay, by)),
                    (int) Math.floor(Math.max(ax, bx)),
                    (int) Math.floor(Math.max(ay, by)));
        } finally {
            pose.popMatrix();
        }
    }

    // Inner-snapped sibling of enableScissor: clips INWARD (ceil the starts, floor the ends) to whole
    // pixels, so a fractional edge never extends past the requested rect.
    public void enableScissorWithin(float x0, float y0, float x1, float y1) {
        var pose = pose();
        if (!DevicePixels.isAxisAligned(pose)) {
            // Rotated/sheared: snap the logical rect inward and let the pose apply as usual.
            context.enableScissor((int) Math.ceil(x0), (int) Math.ceil(y0), (int) Math.floor(x1), (int) Math.floor(y1));
            return;
        }
        float ax = pose.m00() * x0 + pose.m20(), bx = pose.m00() * x1 + pose.m20();
        float ay = pose.m11() * y0 + pose.m21(), by = pose.m11() * y1 + pose.m21();
        pose.pushMatrix();
        pose.identity();
        try {
            context.enableScissor(
                    (int) Math.ceil(Math.min(ax, bx)),
                    (int) Math.ceil(Math.min(ay, by)),
                    (int) Math.floor(Math.max(ax, bx)),
                    (int) Math.floor(Math.max(ay, by)));
        } finally {
            pose.popMatrix();
        }
    }

    public void disableScissor() {
        context.disableScissor();
    }

    public boolean containsPointInScissor(int x, int y) {
        return context.containsPointInScissor(x, y);
    }

    public int guiWidth() {
        return context.guiWidth();
    }

    public int guiHeight() {
        return context.guiHeight();
    }

    public void nextStratum() {
        context.nextStratum();
    }

    public void pointingHandCursor() {
        context.pointingHandCursor();
    }

    public void blurBeforeThisStratum() {
        context.blurBeforeThisStratum();
    }

    public class_1058 getSprite(class_2960 atlas, class_2960 texture) {
        return context.sprite(atlas, texture);
    }

    public void item(class_1799 stack, int x, int y) {
        context.item(stack, x, y);
    }

    public void itemDecorations(class_327 font, class_1799 stack, int x, int y) {
        context.itemDecorations(font, stack, x, y);
    }

    public void text(class_327 renderer, String text, int x, int y, int color, boolean dropShadow) {
        context.text(renderer, text, x, y, color, dropShadow);
    }

    /**
     * Same as the six-argument overload, with the drop shadow turned on.
     */
    public void text(class_327 renderer, String text, int x, int y, int color) {
        context.text(renderer, text, x, y, color, true);
    }

    public void blitSprite(class_2960 atlasLocation, int x, int y, int width, int height) {
        context.blitSprite(atlasLocation, x, y, width, height);
    }

    public void widget(class_339 widget, int mouseX, int mouseY, float delta) {
        context.widget(widget, mouseX, mouseY, delta);
    }

    /**
     * A null color2 gives a solid fill, because fillCrisp uses color1 for both ends. Under
     * defocus, each tap submits an offset, recoloured copy of the rect, so the number of elements
     * equals the tap count minus any skipped taps.
     */
    public void fill(float x0, float y0, float x1, float y1, int color1, @Nullable Integer color2) {
        var defocus = WLRenderSystem.contentDefocus();
        if (defocus.isActive()) {
            for (int i = 0; i < defocus.tapCount(); i++) {
                int c1 = defocus.tapColor(color1, i);
                Integer c2 = color2 != null ? defocus.tapColor(color2, i) : null;
                // >>> 24 takes the top (alpha) byte of an ARGB colour; a tap is skipped only when
                // every colour it would draw is fully transparent.
                if (c1 >>> 24 == 0 && (c2 == null || c2 >>> 24 == 0)) continue;
                float dx = defocus.tapDx(i), dy = defocus.tapDy(i);
                fillCrisp(x0 + dx, y0 + dy, x1 + dx, y1 + dy, c1, c2);
            }
            return;
        }
        fillCrisp(x0, y0, x1, y1, color1, color2);
    }

    private void fillCrisp(float x0, float y0, float x1, float y1, int color1, @Nullable Integer color2) {
        // These swaps order the corners so that x0 >= x1 and y0 >= y1. For example, fill(2,3,10,8)
        // is submitted as x0=10, y0=8, x1=2, y1=3.
        if (x0 < x1) { float t = x0; x0 = x1; x1 = t; }
        if (y0 < y1) { float t = y0; y0 = y1; y1 = t; }
        // The pose is copied into a new matrix, so later push, pop or transform calls do not
        // change the queued element; the scissor is taken as it is at this moment.
        submit(new WLColoredRectangleRenderState(
                new Matrix3x2f(pose()), x0, y0, x1, y1, color1, color2 != null ? color2 : color1, scissor()));
    }

    // Routes every element submitted while body runs into sink; the previous sink is restored afterwards.
    public static void capture(List<WLElement> sink, Runnable body) {
        List<WLElement> previous = captureSink;
        captureSink = sink;
        try {
            body.run();
        } finally {
            captureSink = previous;
        }
    }

    /**
     * The checks run in a fixed order: capture sink, then dev, top, popover and plain stratum. So
     * while a capture is in effect, an element is captured even if a stratum is open.
     */
    public void submit(WLElement element) {
        var stratum = WLRenderSystem.contentStratum();
        if (captureSink != null) {
            captureSink.add(element);
        } else if (stratum.isDevActive()) {
            stratum.addDev(element);
        } else if (stratum.isTopActive()) {
            stratum.addTop(element);
        } else if (stratum.isPopoverActive()) {
            stratum.addPopover(element);
        } else if (stratum.isActive()) {
            stratum.add(element);
        } else {
            context.submit(element);
        }
    }

    /**
     * The glow is submitted once; defocus taps are not applied to it.
     */
    public void radialGlow(float cx, float cy, float radius, int color) {
        // The radial glow is not drawn in the Minecraft style.
        if (UiStyle.minecraft()) return;
        submit(new RadialGlowRenderState(
                new Matrix3x2f(pose()), cx, cy, radius, color, scissor()));
    }

    public void fillRoundedGradient(float x0, float y0, float x1, float y1,
                                    int colTL, int colTR, int colBR, int colBL, float cornerRadius) {
        // The radius is forced to 0 here, before the defocus loop, so every tap is also drawn with
        // square corners.
        float r = UiStyle.minecraft() ? 0f : cornerRadius;
        if (WLRenderSystem.contentDefocus().isActive()) {
            for (int i = 0; i < WLRenderSystem.contentDefocus().tapCount(); i++) {
                int tl = WLRenderSystem.contentDefocus().tapColor(colTL, i);
                int tr = WLRenderSystem.contentDefocus().tapColor(colTR, i);
                int br = WLRenderSystem.contentDefocus().tapColor(colBR, i);
                int bl = WLRenderSystem.contentDefocus().tapColor(colBL, i);
                // A tap is dropped only when all four corner alphas are zero; one visible corner
                // keeps the whole tap.
                if (tl >>> 24 == 0 && tr >>> 24 == 0 && br >>> 24 == 0 && bl >>> 24 == 0) continue;
                float dx = WLRenderSystem.contentDefocus().tapDx(i), dy = WLRenderSystem.contentDefocus().tapDy(i);
                fillRoundedGradientCrisp(x0 + dx, y0 + dy, x1 + dx, y1 + dy, tl, tr, br, bl, r);
            }
            return;
        }
        fillRoundedGradientCrisp(x0, y0, x1, y1, colTL, colTR, colBR, colBL, r);
    }

    private void fillRoundedGradientCrisp(float x0, float y0, float x1, float y1,
                                          int colTL, int colTR, int colBR, int colBL, float cornerRadius) {
        submit(new RoundedGradientRectangleState(
                new Matrix3x2f(pose()), x0, y0, x1, y1, colTL, colTR, colBR, colBL, cornerRadius, scissor()));
    }

    /**
     * Submitted exactly once, ignoring both defocus and the Minecraft style.
     */
    public void fillCheckerCircle(float cx, float cy, float radius, float alpha, boolean flip) {
        submit(new CheckerCircleRenderState(new Matrix3x2f(pose()), cx, cy, radius, alpha, flip, scissor()));
    }

    /**
     * Pixel UVs are turned into 0..1 UVs. For example, u=16, srcWidth=32 and textureWidth=64 give
     * u0=0.25 and u1=0.75. The width and height only size the quad on screen, so the source region
     * is scaled to fit.
     */
    public void blit(class_2960 id, float x, float y, float u, float v, float width, float height,
                     int srcWidth, int srcHeight, int textureWidth, int textureHeight, int color) {
        innerBlit(id, x, x + width, y, y + height, (u + 0f) / textureWidth, (u + srcWidth) / textureWidth, (v + 0f) / textureHeight, (v + srcHeight) / textureHeight, color);
    }

    /**
     * This overload takes x0, x1, y0, y1 and passes them on as x0, y0, x1, y1 to the texture
     * overload, which expects that other order.
     */
    private void innerBlit(class_2960 location, float x0, float x1, float y0, float y1, float u0, float u1, float v0, float v1, int color) {
        innerBlit(context.texture(location), x0, y0, x1, y1, u0, u1, v0, v1, color);
    }

    private void innerBlit(WLTexture requested, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color) {
        // The filter is chosen once, before the taps, so every defocus copy uses the same texture.
        WLTexture texture = stretchSafe(requested);
        if (WLRenderSystem.contentDefocus().isActive()) {
            for (int i = 0; i < WLRenderSystem.contentDefocus().tapCount(); i++) {
                int c = WLRenderSystem.contentDefocus().tapColor(color, i);
                if (c >>> 24 == 0) continue;
                float dx = WLRenderSystem.contentDefocus().tapDx(i), dy = WLRenderSystem.contentDefocus().tapDy(i);
                submit(blitState(texture, x0 + dx, y0 + dy, x1 + dx, y1 + dy, u0, u1, v0, v1, c));
            }
            return;
        }
        submit(blitState(texture, x0, y0, x1, y1, u0, u1, v0, v1, color));
    }

    // While a content stretch mapping is in force, sample the texture linearly; otherwise it is
    // returned unchanged.
    private static WLTexture stretchSafe(WLTexture requested) {
        return ContentStretch.current() == null
                ? requested
                : WLRenderSystem.withFilter(requested, WLFilter.LINEAR);
    }

    /**
     * ContentStretch.current() is read again here; while a stretch is in force, a stretched blit
     * state is built, which carries the stretch mapping along with the quad.
     */
    private WLElement blitState(WLTexture texture, float x0, float y0, float x1, float y1,
                                float u0, float u1, float v0, float v1, int color) {
        Matrix3x2f pose = new Matrix3x2f(pose());
        WLRect scissor = scissor();
        ContentStretch stretch = ContentStretch.current();
        return stretch != null
                ? new StretchedBlitRenderState(WLElementKind.TEXTURED, texture, pose,
                    x0, y0, x1, y1, u0, u1, v0, v1, color, stretch, scissor)
                : new WLBlitRenderState(WLElementKind.TEXTURED, texture, pose,
                    x0, y0, x1, y1, u0, u1, v0, v1, color, scissor);
    }

    /**
     * Takes UVs that are already normalised, so no texture size is needed.
     */
    public void blitUv(class_2960 location, float x, float y, float width, float height, float u0, float v0, float u1, float v1, int color) {
        innerBlit(location, x, x + width, y, y + height, u0, u1, v0, v1, color);
    }

    // A texture drawn smaller on screen (in device pixels) than its source region counts as shrunk
    // and is sampled linearly.
    public void blitRounded(class_2960 id, float x, float y, float u, float v, float width, float height, int srcWidth, int srcHeight, int textureWidth, int textureHeight, int color, float cornerRadius) {
        boolean shrunk = width * DevicePixels.perLogicalX() * poseScaleX(pose()) < srcWidth
                || height * DevicePixels.perLogicalY() * poseScaleY(pose()) < srcHeight;
        innerBlitRounded(id, x, x + width, y, y + height,
                (u + 0f) / textureWidth, (u + srcWidth) / textureWidth,
                (v + 0f) / textureHeight, (v + srcHeight) / textureHeight,
                color, cornerRadius, shrunk);
    }

    /**
     * Reorders the x0, x1, y0, y1 arguments into x0, y0, x1, y1, as innerBlit does.
     */
    private void innerBlitRounded(class_2960 location, float x0, float x1, float y0, float y1, float u0, float u1, float v0, float v1, int color, float cornerRadius, boolean shrunk) {
        innerBlitRounded(context.texture(location), x0, y0, x1, y1, u0, u1, v0, v1, color, cornerRadius, shrunk);
    }

    // Magnitudes of the pose's axis images (sqrt(m00^2+m01^2) and sqrt(m10^2+m11^2)), i.e. the factors
    // by which a local unit moves on screen, so a rotated / non-uniform pose is measured in its own axes.
    private static float poseScaleX(Matrix3x2f pose) {
        return (float) Math.hypot(pose.m00(), pose.m01());
    }
    private static float poseScaleY(Matrix3x2f pose) {
        return (float) Math.hypot(pose.m10(), pose.m11());
    }

    // True while a retained stratum is open and no capture is active.
    private boolean submitsToStratum() {
        var stratum = WLRenderSystem.contentStratum();
        return captureSink == null && (stratum.isDevActive() || stratum.isTopActive()
                || stratum.isPopoverActive() || stratum.isActive());
    }

    /**
     * The corner radius becomes 0 under the Minecraft style, and a shrunk texture gets linear
     * filtering even when no stretch is in force.
     */
    private void innerBlitRounded(WLTexture requested, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color, float roundedRadius, boolean shrunk) {
        float cornerRadius = UiStyle.minecraft() ? 0f : roundedRadius;
        WLTexture texture = shrunk ? WLRenderSystem.withFilter(requested, WLFilter.LINEAR) : stretchSafe(requested);
        // ROUNDED_TEXTURED is used only for stratum-bound elements whose RGB tint is pure white,
        // and alpha is ignored. For example, 0x80FFFFFF qualifies and 0xFFFF0000 does not. The
        // kind is decided from the original colour, not from each tap's colour.
        WLElementKind kind = submitsToStratum() && (color & 0x00FFFFFF) == 0x00FFFFFF
                ? WLElementKind.ROUNDED_TEXTURED
                : WLElementKind.TEXTURED;
        if (WLRenderSystem.contentDefocus().isActive()) {
            for (int i = 0; i < WLRenderSystem.contentDefocus().tapCount(); i++) {
                int c = WLRenderSystem.contentDefocus().tapColor(color, i);
                if (c >>> 24 == 0) continue;
                float dx = WLRenderSystem.contentDefocus().tapDx(i), dy = WLRenderSystem.contentDefocus().tapDy(i);
                submit(new RoundedBlitRenderState(kind, texture,
                        new Matrix3x2f(pose()), x0 + dx, y0 + dy, x1 + dx, y1 + dy,
                        u0, u1, v0, v1, c, cornerRadius, ContentStretch.current(), scissor()));
            }
            return;
        }
        submit(new RoundedBlitRenderState(kind, texture,
                new Matrix3x2f(pose()), x0, y0, x1, y1, u0, u1, v0, v1, color, cornerRadius, ContentStretch.current(), scissor()));
    }

    // Dev-only: a glass style got submitted without its scale being resolved. Records the leaf-most
    // library call site; a style already resolved is fine.
    private static void warnIfUnscaled(GlassStyle style) {
        if (style == null || style.isScaleResolved()) return;
        // Walk the live stack for the first library frame outside this class.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Stays "unknown" if no frame matches; the WLGraphics2D substring test also excludes the
        // nested GlassBuilder frames, and the stack-walking frame itself fails the prefix test.
        String site = "unknown";
        for (StackTraceElement e : trace) {
            String cn = e.getClassName();
            if (cn.startsWith("main.walksy.lib") && !cn.contains("WLGraphics2D")) {
                site = cn + "." + e.getMethodName() + ":" + e.getLineNumber();
                break;
            }
        }
        REPORTED_UNSCALED.add(site);
    }

    /**
     * Each call returns a fresh builder, and nothing is drawn until extract() is called on it.
     */
    public GlassBuilder glass() {
        return new GlassBuilder(this);
    }

    /**
     * A mutable, single-use builder: extract() overwrites the style, corner radius, hover, focus
     * and stretch fields with their resolved values.
     */
    public static final class GlassBuilder {
        private final WLGraphics2D graphics;

        private float x;
        private float y;
        private float width;
        private float height;
        /**
         * A negative radius means automatic: half of the shorter side, so an 80x20 element gets a
         * radius of 10.
         */
        private float cornerRadius = -1f;
        private @Nullable class_2561 text = null;
        private GlassStyle style = new GlassStyle();
        private float hoverAmount = 0f;
        private float focusAmount = 0f;
        private float stretchX = 0f;
        private float stretchY = 0f;
        private boolean screenSpace = false;
        // -1 = follow the global UiStyle, 0..1 = this element's own amount. Resolved at extract().
        private float minecraftAmount = -1f;

        private GlassBuilder(WLGraphics2D graphics) {
            this.graphics = graphics;
        }

        /**
         * Chains position, size and text, using values read from the widget.
         */
        public GlassBuilder fromWidget(class_339 widget) {
            return position(widget.method_46426(), widget.method_46427())
                    .size(widget.method_25368(), widget.method_25364())
                    .text(widget.method_25369());
        }

        public GlassBuilder position(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public GlassBuilder size(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public GlassBuilder dimensions(float x, float y, float width, float height) {
            return position(x, y).size(width, height);
        }

        public GlassBuilder cornerRadius(float radius) {
            this.cornerRadius = radius;
            return this;
        }

        public GlassBuilder text(class_2561 text) {
            this.text = text;
            return this;
        }

        public GlassBuilder style(GlassStyle style) {
            this.style = style;
            return this;
        }

        /**
         * NaN becomes 0 and any other value is clamped to 0..1, so positive infinity gives 1 and
         * negative infinity gives 0.
         */
        public GlassBuilder hover(float amount) {
            if (Float.isNaN(amount)) amount = 0f;
            this.hoverAmount = Math.max(0f, Math.min(1f, amount));
            return this;
        }

        public GlassBuilder focus(float amount) {
            if (Float.isNaN(amount)) amount = 0f;
            this.focusAmount = Math.max(0f, Math.min(1f, amount));
            return this;
        }

        // Alias of focus(): "selected" and "focused" share one highlight slot.
        public GlassBuilder selected(float amount) {
            return focus(amount);
        }

        // Emits this element under an identity pose, ignoring the caller's GUI transform and scale.
        // Meant for viewport-locked geometry that must not follow its parent.
        public GlassBuilder screenSpace() {
            this.screenSpace = true;
            return this;
        }

        // Stores this element's stretch amount; non-finite values become 0.
        public GlassBuilder stretch(float pullX, float pullY) {
            this.stretchX = Float.isFinite(pullX) ? pullX : 0f;
            this.stretchY = Float.isFinite(pullY) ? pullY : 0f;
            return this;
        }

        // 0 = full Liquid chrome, 1 = full vanilla chrome, anything in between blends the two.
        // An explicit 0 forces full Liquid even under the global Minecraft style; a negative or
        // non-finite amount follows the global style.
        public GlassBuilder minecraftAmount(float amount) {
            // Examples: 1.7 becomes 1, 0 stays 0, and -0.3 or NaN both become -1, which means
            // follow the global style.
            this.minecraftAmount = Float.isFinite(amount) && amount >= 0f ? Math.min(1f, amount) : -1f;
            return this;
        }

        /**
         * Example of a partial blend: a minecraft amount of 0.25 on an 80x20 element with the
         * automatic radius gives liveness 0.75, a base corner of 10 and a final radius of 7.5, and
         * a hover of 0.8 becomes 0.6.
         */
        public void extract() {
            float minecraft = minecraftAmount < 0f
                    ? (UiStyle.minecraft() ? 1f : 0f) : minecraftAmount;
            if (minecraft >= 1f) {
                // Full vanilla: square corners and the vanilla surface style; the hover/focus state
                // decides the highlighted variant.
                style = MinecraftSurface.of(
                        style, Math.max(hoverAmount, focusAmount) > 0.5f);
                cornerRadius = 0f;
                // No Liquid motion effects on the flat surface.
                hoverAmount = 0f;
                focusAmount = 0f;
                stretchX = 0f;
                stretchY = 0f;
            } else if (minecraft > 0f) {
                // Partial: blend the style and scale the corner radius and every motion effect down
                // by the remaining Liquid share.
                style = MinecraftSurface.blend(style, minecraft);
                float liveness = 1f - minecraft;
                // The automatic radius is worked out before scaling; scaling -1 on its own would
                // stay negative, fall back to the full automatic radius below, and lose the blend.
                float baseCorner = cornerRadius < 0f ? 0.5f * Math.min(width, height) : cornerRadius;
                cornerRadius = baseCorner * liveness;
                hoverAmount *= liveness;
                focusAmount *= liveness;
                stretchX *= liveness;
                stretchY *= liveness;
            }
            // Any negative radius still left here, for example one set explicitly while no
            // Minecraft amount applies, turns into the automatic half of the shorter side.
            float finalCornerRadius = cornerRadius < 0f
                    ? 0.5f * Math.min(width, height)
                    : cornerRadius;

            // By default the element inherits the caller's pose; screenSpace() opts out.
            Matrix3x2f pose = screenSpace ? new Matrix3x2f() : new Matrix3x2f(graphics.pose());
            WLRect scissorRect = graphics.scissor();

            // This check runs after the style is resolved, so a style replaced by MinecraftSurface
            // is the one that gets checked.
            if (SCALE_GUARD) warnIfUnscaled(style);

            LiquidGlassGuiElementRenderState element = new LiquidGlassGuiElementRenderState(
                    x, y,
                    x + width,
                    y + height,
                    finalCornerRadius,
                    text,
                    style,
                    pose,
                    scissorRect,
                    hoverAmount,
                    focusAmount,
                    stretchX,
                    stretchY
            );

            // Under the top stratum, the element is handed only to the glass uniforms; it is not
            // submitted to the context or to any stratum.
            if (WLRenderSystem.contentStratum().isTopActive()) {
                // Top stratum: registered as a top widget only, without requesting a glass pass.
                WLRenderSystem.glassUniforms().addTopWidget(element);
                return;
            }

            // In other cases, a glass pass is requested for this graphics, the element is added as
            // a widget, and it is submitted straight to the context. This bypasses submit, so a
            // capture sink or an open content stratum does not receive glass elements.
            WLRenderSystem.glassUniforms().requestGlassPass(graphics);
            WLRenderSystem.glassUniforms().addWidget(element);
            graphics.context().submit(element);
        }
    }
}
