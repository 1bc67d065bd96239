/*
 * Collects the glass widget render states submitted each frame into a main list and a top list,
 * sorts each by style layer, groups them into at most 24 layer slots, and writes the std140
 * uniform buffers the liquid-glass shader reads for each slot. A frame starts with beginFrame (or
 * beginMainPass for another main pass), then widgets arrive through addWidget and addTopWidget,
 * then upload runs. upload writes the widget buffers first, which also sets slot counts, layer
 * values, blur radii, bounds and eased hover/focus fades. It then writes the shared uniforms,
 * whose overlay scheduling reads that slot state. After upload the renderer queries scissors, blur
 * regions, composite flags and buffers per slot, and setStratumBounds supplies the stratum boxes
 * that those scissor queries combine with the slot bounds.
 */
package main.walksy.lib.core.render.glass;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.internal.AppearanceConfig;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.glass.api.LiquidGlassConstants;
import main.walksy.lib.core.render.glass.gui.LiquidGlassGuiElementRenderState;
import main.walksy.lib.core.render.glass.runtime.LiquidGlassAnim;
import main.walksy.lib.core.render.gpu.Std140Size;
import main.walksy.lib.core.render.gpu.Std140Writer;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;

import net.minecraft.class_310;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * Builds the std140 uniform buffers for the liquid-glass GUI shader: one CustomUniforms and one
 * WidgetInfo UBO per layer slot, plus the shared SamplerInfo and BgConfig buffers.
 *
 * <p>Widgets are grouped into slots by their style layer; each distinct layer (and the start of the
 * top-widget run) opens a new slot, up to {@link #MAX_LAYERS}.
 */
public final class LiquidGlassUniforms {

    /**
     * Cap on widgets per layer in each list, enforced by add(). It is also the length of every
     * per-widget vec4 array in a WidgetInfo buffer. Each slot holds one layer run, so a slot never
     * holds more than this many widgets.
     */
    public static final int MAX_WIDGETS    = 64;
    /**
     * distinctRadii is sized MAX_BLUR_LEVELS - 1 = 4, so each slot records at most four distinct
     * blur radii.
     */
    public static final int MAX_BLUR_LEVELS = 5;

    /**
     * Time origin for the shader's Time uniform, taken when the class is loaded.
     */
    private static final long START_NANOS = System.nanoTime();
    private static final float NANOS_PER_SECOND = 1_000_000_000f;

    /** Added to a widget's blur index when its style has a blur falloff, so the shader can tell the two apart. */
    private static final float BLUR_FALLOFF_BIAS = 8f;
    /** Added to the packed lens-fold value when the widget is a soft lens. */
    private static final float SOFT_LENS_FLAG = 2f;

    /** Number of layer slots, each with its own CustomUniforms and WidgetInfo UBO. */
    private static final int MAX_LAYERS = 24;

    /**
     * Layers that have already been reported, so warnLayerOverflow logs each dropped layer once
     * per process. The set is static and concurrent because it is shared by every instance.
     */
    private static final Set<Integer> REPORTED_LAYER_OVERFLOW = ConcurrentHashMap.newKeySet();
    /**
     * Set once the first widget overflow is logged; later overflows are not reported.
     */
    private static final AtomicBoolean REPORTED_WIDGET_OVERFLOW = new AtomicBoolean(false);

    /** Layer boundary of the text stratum composite. */
    private static final int EARLY_TEXT_LAYER = 20;

    /** Layer boundary of the content stratum composite. */
    private static final int CONTENT_LAYER = 15;

    /**
     * Extracts one 8-bit channel and maps it to [0,1], ignoring alpha; for 0xFF3366CC red gives
     * 0x33 / 255 = 51 / 255 = 0.2. Alpha values always come from separate style getters.
     */
    private static float red(int argb)   { return ((argb >> 16) & 0xff) / 255.0f; }
    private static float green(int argb) { return ((argb >> 8)  & 0xff) / 255.0f; }
    private static float blue(int argb)  { return (argb        & 0xff) / 255.0f; }

    /**
     * Holds two vec2 sampler sizes, 16 bytes.
     */
    private final WLUniformBuffer samplerInfo;

    private final WLUniformBuffer[] customUniforms = new WLUniformBuffer[MAX_LAYERS];
    private final WLUniformBuffer[] widgetInfoBySlot = new WLUniformBuffer[MAX_LAYERS];
    private final WLUniformBuffer bgConfig;
    /**
     * Number of slots filled by the last uploadWidgetInfo, so at most MAX_LAYERS; beginMainPass
     * resets it to 0.
     */
    private int slotCount;
    /** How many leading slots carry only main-pass widgets; the top widgets' slots follow them. */
    private int mainSlotCount;
    /**
     * Makes upload() run once per reset, and tells beginFrame that fadesSeen holds a complete
     * upload's keys.
     */
    private boolean uploaded;
    /** Declared layer of each uniform slot. */
    private final float[] layerValuesBySlot = new float[MAX_LAYERS];
    /** Per-slot flags marking where each stratum composite is bound (start) or read after (end). */
    private final boolean[] textAtStart = new boolean[MAX_LAYERS];
    private final boolean[] textAtEnd = new boolean[MAX_LAYERS];
    private final boolean[] contentAtStart = new boolean[MAX_LAYERS];
    private final boolean[] contentAtEnd = new boolean[MAX_LAYERS];
    private final boolean[] popoverAtStart = new boolean[MAX_LAYERS];
    private final boolean[] popoverAtEnd = new boolean[MAX_LAYERS];
    /** Slot scheduled for each stratum composite, or -1 when there are no main slots. */
    private int textCompositePass;
    private int contentCompositePass;
    private int popoverCompositePass;

    // Pending widgets, in collection order.
    private final List<LiquidGlassGuiElementRenderState> widgets = new ArrayList<>();
    /**
     * Per-layer counts for the main list, used by add() to enforce MAX_WIDGETS; topWidgetsPerLayer
     * does the same for the top list.
     */
    private final HashMap<Integer, Integer> widgetsPerLayer = new HashMap<>();
    private final List<LiquidGlassGuiElementRenderState> topWidgets = new ArrayList<>();
    private final HashMap<Integer, Integer> topWidgetsPerLayer = new HashMap<>();

    /** Scratch for the concatenated, layer-sorted widget list, reused across frames. */
    private final List<LiquidGlassGuiElementRenderState> ordered = new ArrayList<>();

    /**
     * Ensures blurBeforeThisStratum is requested at most once per main pass.
     */
    private boolean blurPassRequested = false;
    private boolean vanillaBlurWanted = false;

    /** Distinct blur radii used by each slot, ascending. */
    private final List<List<Integer>> blurRadiiBySlot = new ArrayList<>();

    /** Per-slot device-pixel bounds [x0, y0, x1, y1] of everything the slot draws, bottom-left origin. */
    private final float[] slotBounds = new float[MAX_LAYERS * 4];
    /** True when nothing in the slot can draw. */
    private final boolean[] slotBoundsEmpty = new boolean[MAX_LAYERS];

    /** Per-widget bounds [x0, y0, x1, y1] within each slot, used to split the pass scissor. */
    private final float[][] slotWidgetBounds = new float[MAX_LAYERS][];
    private final int[] slotWidgetBoundsCount = new int[MAX_LAYERS];

    /** Per-slot region [x0, y0, x1, y1] the blurred backdrop is sampled from. */
    private final float[] slotBlurRegion = new float[MAX_LAYERS * 4];
    /** True when no widget in the slot blurs. */
    private final boolean[] slotBlurRegionEmpty = new boolean[MAX_LAYERS];

    /**
     * Set by setStratumBounds and null until then. getPassScissor unions them with slotBounds, so
     * they must share that coordinate space; each holds [x0, y0, x1, y1].
     */
    private float[] textStratumBounds;
    private float[] contentStratumBounds;
    private float[] popoverStratumBounds;

    /** Per-widget hover/focus animation state, keyed by fade key or rect. */
    private final HashMap<Long, FadeState> fades = new HashMap<>();
    /**
     * Fade keys touched by the current upload; beginFrame keeps only these entries in fades.
     */
    private final HashSet<Long> fadesSeen = new HashSet<>();
    /**
     * Frame delta in seconds used to ease the fades; beginFrame clamps it to be non-negative.
     */
    private double dtSeconds = 0.0;

    /**
     * Scratch arrays for slot grouping, reused by every uploadWidgetInfo call to avoid per-frame
     * allocation.
     */
    private final int[]   layerStarts = new int[MAX_LAYERS];
    private final int[]   layerCounts = new int[MAX_LAYERS];
    private final float[] layerValues = new float[MAX_LAYERS];
    private final int[]   distinctRadii = new int[MAX_BLUR_LEVELS - 1];

    /**
     * Alpha below which a shadow counts as invisible; shadowReach solves for the distance at which
     * the shadow drops to this value.
     */
    private static final float INVISIBLE = 0.0001f;

    /**
     * Eased hover and focus values in [0,1] for one widget, carried from frame to frame through
     * fades.
     */
    private static final class FadeState {
        float hover, focus;
    }

    /**
     * Creates every GPU buffer once: the SamplerInfo and BgConfig buffers, plus one CustomUniforms
     * and one WidgetInfo buffer per slot. Their sizes must match the writes made later.
     */
    public LiquidGlassUniforms() {
        samplerInfo = WLRenderSystem.uniformBuffer("walksylib SamplerInfo", 16);

        // CustomUniforms (std140), mirroring the writes in uploadSharedUniforms().
        Std140Size calc = new Std140Size();
        // The Std140Size calls must follow the exact order and alignment of the writer calls in
        // uploadSharedUniforms. Any mismatch shifts every later field the shader reads.
        calc.putFloat();     // Time
        calc.align(16);
        calc.putVec4();      // cursor
        calc.putFloat();
        calc.align(16);
        calc.putVec3();      // rim light direction
        calc.align(16);
        calc.putVec4();      // rim light colour + intensity
        calc.putFloat();
        calc.putFloat();     // DebugStep
        calc.putFloat();
        calc.putFloat();     // PixelatedGrid
        calc.putFloat();     // HoverScale
        calc.putFloat();     // FocusScale
        calc.putFloat();     // FocusBorderWidth
        calc.putFloat();     // FocusBorderIntensity
        calc.putFloat();     // FocusBorderSpeed
        calc.putFloat();     // PopoverContentBoundary
        calc.putFloat();     // SlotIndex
        calc.putFloat();     // TextAtStart
        calc.putFloat();     // ContentAtStart
        calc.putFloat();     // PopoverAtStart
        calc.putFloat();     // TextAtEnd
        calc.putFloat();
        calc.putFloat();
        calc.putFloat();     // text composite skipped
        calc.putFloat();     // content composite skipped
        calc.putFloat();     // popover composite skipped
        // One size is shared by all MAX_LAYERS CustomUniforms buffers, since each slot writes the
        // same layout.
        int customUniformsSize = calc.get();
        for (int i = 0; i < MAX_LAYERS; ++i)
            customUniforms[i] = WLRenderSystem.uniformBuffer("walksylib CustomUniforms slot " + i, customUniformsSize);

        // WidgetInfo: count (padded to 16), one vec4 per slot, then 16 vec4[MAX_WIDGETS] arrays.
        int widgetInfoSize = 16784;
        for (int i = 0; i < MAX_LAYERS; ++i)
            widgetInfoBySlot[i] = WLRenderSystem.uniformBuffer("walksylib WidgetInfo slot " + i, widgetInfoSize);

        // BgConfig: shadowExpand, shadowFactor, shadow offset (vec2).
        Std140Size bcalc = new Std140Size();
        // BgConfig layout: two floats then a vec2, written in the same order at the end of
        // uploadSharedUniforms.
        bcalc.putFloat();
        bcalc.putFloat();
        bcalc.putVec2();
        int bgConfigSize = bcalc.get();
        bgConfig = WLRenderSystem.uniformBuffer("walksylib BgConfig", bgConfigSize);
    }

    /**
     * Starts a new frame: prunes stale fades, resets the main pass, clears the top widgets and
     * stores the frame delta.
     */
    public void beginFrame(double dtSeconds) {
        // Drop fade-state for widgets that no longer exist, so the map stays bounded.
        if (this.uploaded) {
            // Pruning is skipped when the previous frame never uploaded. In that case fadesSeen
            // may be incomplete, and fades would otherwise be dropped for widgets that still
            // exist.
            this.fades.keySet().retainAll(this.fadesSeen);
            this.fadesSeen.clear();
        }
        beginMainPass();
        topWidgets.clear();
        topWidgetsPerLayer.clear();
        // A negative delta is clamped to 0, so smoothToward never eases backward.
        this.dtSeconds = Math.max(0.0, dtSeconds);
    }

    /** Resets the main-pass widgets and slot state; top widgets are untouched. */
    public void beginMainPass() {
        this.widgets.clear();
        this.widgetsPerLayer.clear();
        this.blurPassRequested = false;
        this.vanillaBlurWanted = false;
        for (List<Integer> radii : this.blurRadiiBySlot)
            radii.clear();
        this.slotCount = 0;
        this.mainSlotCount = 0;
        // Clearing this flag lets the next upload() write the buffers again.
        this.uploaded = false;
    }

    /** Uploads the widget batches and the shared uniforms; repeated calls are a no-op until the next reset. */
    public void upload() {
        // uploadWidgetInfo must come first: it sets slotCount, mainSlotCount and
        // layerValuesBySlot, and scheduleOverlays inside uploadSharedUniforms reads all three.
        if (this.uploaded) return;
        this.uploaded = true;
        this.uploadWidgetInfo();
        this.uploadSharedUniforms();
    }

    /**
     * Writes SamplerInfo once, then one CustomUniforms buffer per filled slot, then BgConfig. The
     * slots differ only in slot index and in the overlay flags set by scheduleOverlays.
     */
    public void uploadSharedUniforms() {
        AppearanceConfig appearance = WalksyLib.getInstance().getAppearancePage();
        LiquidGlassAnim anim = WLRenderSystem.glassAnim();
        class_310 mc = class_310.method_1551();

        int outW = WLRenderSystem.targetWidth();
        int outH = WLRenderSystem.targetHeight();

        // Two sampler sizes, both the output target size.
        try (WLMapping map = this.samplerInfo.map()) {
            Std140Writer writer = map.writer();
            // Both sampler sizes are the output target size.
            writer.putVec2(outW, outH); writer.putVec2(outW, outH);
        }

        // Cursor in device pixels, GL coordinates (bottom-left origin).
        double cursorX = mc.field_1729.method_1603();
        double cursorY = mc.field_1729.method_1604();
        float scaleX = DevicePixels.perLogicalX();
        float scaleY = DevicePixels.perLogicalY();
        int fbH = outH;

        float time = (System.nanoTime() - START_NANOS) / NANOS_PER_SECOND;

        float popoverBoundary = WLRenderSystem.contentStratum().popoverContentBoundary();
        // Must run before the slot loop, because the loop writes the per-slot flags that
        // scheduleOverlays fills.
        this.scheduleOverlays(popoverBoundary);

        // Only slots below slotCount are written; buffers of unused slots keep their previous
        // contents.
        for (int slot = 0; slot < this.slotCount; ++slot) {
            try (WLMapping map = this.customUniforms[slot].map()) {
                Std140Writer writer = map.writer();
                writer.putFloat(time);
                writer.align(16);
                writer.putVec4((float)(cursorX * scaleX), fbH - (float)(cursorY * scaleY), 0.0f, 0.0f);
                writer.putFloat(0.0f);
                writer.align(16);
                Vector2f dir = LiquidGlassConstants.RIM_LIGHT.direction();
                writer.putVec3(dir.x, dir.y, 0.0f);
                writer.align(16);
                int rimRgb = LiquidGlassConstants.RIM_LIGHT.color();
                writer.putVec4(red(rimRgb), green(rimRgb), blue(rimRgb), LiquidGlassConstants.RIM_LIGHT.intensity());
                writer.putFloat(2.0f);
                writer.putFloat(anim.debugStep());
                writer.putFloat(0.0f);
                writer.putFloat(anim.pixelatedGridSize());
                writer.putFloat(anim.hoverScalePx());
                writer.putFloat(anim.focusScalePx());
                writer.putFloat(anim.focusBorderWidthPx());
                // Turning off the focus ring in appearance settings sends an intensity of 0 to the
                // shader.
                writer.putFloat(appearance.focusRing() ? anim.focusBorderIntensity() : 0.0f);
                writer.putFloat(anim.focusBorderSpeed());
                writer.putFloat(popoverBoundary);
                // The slot index is passed as a float so the shader can index the per-slot vec4
                // header in WidgetInfo.
                writer.putFloat(slot);
                writer.putFloat(this.textAtStart[slot] ? 1.0f : 0.0f);
                writer.putFloat(this.contentAtStart[slot] ? 1.0f : 0.0f);
                writer.putFloat(this.popoverAtStart[slot] ? 1.0f : 0.0f);
                writer.putFloat(this.textAtEnd[slot] ? 1.0f : 0.0f);
                writer.putFloat(0.0f);
                writer.putFloat(0.0f);
                // Top slots, and main slots past a stratum's composite pass, get 1.
                boolean top = slot >= this.mainSlotCount;
                // Main slots up to and including the composite pass get 0; later main slots and
                // all top slots get 1. With textCompositePass 3 and mainSlotCount 5, slots 0 to 3
                // get 0 and slot 4 gets 1. With no main slots the pass is -1, and every slot is
                // top.
                writer.putFloat(!top && (this.textCompositePass < 0 || slot <= this.textCompositePass) ? 0.0f : 1.0f);
                writer.putFloat(!top && (this.contentCompositePass < 0 || slot <= this.contentCompositePass) ? 0.0f : 1.0f);
                writer.putFloat(!top && (this.popoverCompositePass < 0 || slot <= this.popoverCompositePass) ? 0.0f : 1.0f);
            }
        }

        // Written once, not per slot; the shadow offset is scaled to device pixels per axis.
        try (WLMapping map = this.bgConfig.map()) {
            Std140Writer writer = map.writer();
            writer.putFloat(anim.shadowExpand());
            writer.putFloat(anim.shadowFactor());
            writer.putVec2(anim.shadowOffsetX() * scaleX,
                    anim.shadowOffsetY() * scaleY);
        }
    }

    /**
     * Clears all six flag arrays, then sets exactly one start or end flag per stratum when main
     * slots exist. The text and content boundaries are fixed layers; the popover boundary comes
     * from the content stratum.
     */
    private void scheduleOverlays(float popoverBoundary) {
        Arrays.fill(this.textAtStart, false);
        Arrays.fill(this.textAtEnd, false);
        Arrays.fill(this.contentAtStart, false);
        Arrays.fill(this.contentAtEnd, false);
        Arrays.fill(this.popoverAtStart, false);
        Arrays.fill(this.popoverAtEnd, false);
        this.textCompositePass = this.scheduleOverlay(EARLY_TEXT_LAYER, this.textAtStart, this.textAtEnd);
        this.contentCompositePass = this.scheduleOverlay(CONTENT_LAYER, this.contentAtStart, this.contentAtEnd);
        this.popoverCompositePass = this.scheduleOverlay(popoverBoundary, this.popoverAtStart, this.popoverAtEnd);
    }

    /**
     * Marks the slot a stratum composite belongs to: slot 0 as a start when it already lies above the
     * boundary, otherwise the last main slot at or below the boundary as an end.
     *
     * @return that slot, or -1 when there are no main slots
     */
    private int scheduleOverlay(float boundary, boolean[] atStart, boolean[] atEnd) {
        // Returns -1 when there are no main slots; top slots are never considered.
        if (this.mainSlotCount <= 0) return -1;

        // The 0.5 tolerance compares integer layers held as floats. With boundary 15, layer 16 (>
        // 15.5) counts as above it and layer 15 does not.
        if (this.layerValuesBySlot[0] > boundary + 0.5f) {
            atStart[0] = true;
            return 0;
        }

        // Main slots are in ascending layer order, so this keeps the highest main slot not above
        // the boundary. For main layers [10, 15, 18, 22] and boundary 20 it picks slot 2 (layer
        // 18). Slot 0 always qualifies here, so last is valid.
        int last = 0;
        for (int i = 0; i < this.mainSlotCount; ++i)
            if (!(this.layerValuesBySlot[i] > boundary + 0.5f)) last = i;
        atEnd[last] = true;
        return last;
    }

    /**
     * Marks the vanilla screen blur as wanted and also requests the glass pass.
     */
    public void requestScreenBlur(WLGraphics2D graphics) {
        this.vanillaBlurWanted = true;
        requestGlassPass(graphics);
    }

    public boolean wantsVanillaBlur() {
        return this.vanillaBlurWanted;
    }

    /**
     * Repeated calls in one main pass request blurBeforeThisStratum only once; beginMainPass
     * re-arms it.
     */
    public void requestGlassPass(WLGraphics2D graphics) {
        if (!this.blurPassRequested) {
            graphics.blurBeforeThisStratum();
            this.blurPassRequested = true;
        }
    }

    public void addWidget(LiquidGlassGuiElementRenderState element) {
        add(element, this.widgets, this.widgetsPerLayer);
    }

    public void addTopWidget(LiquidGlassGuiElementRenderState element) {
        add(element, this.topWidgets, this.topWidgetsPerLayer);
    }

    /** Appends the widget unless its layer already holds {@link #MAX_WIDGETS} widgets. */
    private static void add(LiquidGlassGuiElementRenderState element, List<LiquidGlassGuiElementRenderState> into,
            HashMap<Integer, Integer> perLayer) {
        // The cap counts per layer within the given list, so main and top widgets on the same
        // layer have separate budgets.
        int layer = element.style().getLayer();
        int onLayer = perLayer.getOrDefault(layer, 0);
        if (onLayer >= MAX_WIDGETS) {
            // An overflowing widget is dropped silently apart from the first warning; it is not
            // added to the list or to the count.
            warnWidgetOverflow(element, into);
            return;
        }
        perLayer.put(layer, onLayer + 1);
        into.add(element);
    }

    private static void warnWidgetOverflow(LiquidGlassGuiElementRenderState dropped,
            List<LiquidGlassGuiElementRenderState> accepted) {
        // Only the first overflow in the process builds and logs the per-layer tally.
        if (!REPORTED_WIDGET_OVERFLOW.compareAndSet(false, true)) return;
        TreeMap<Integer, Integer> byLayer = new TreeMap<>();
        for (LiquidGlassGuiElementRenderState w : accepted) {
            byLayer.merge(w.style().getLayer(), 1, Integer::sum);
        }
        WalksyLib.getLogger()
                .err("glass widget budget EXHAUSTED on LAYER " + dropped.style().getLayer()
                + ": more than 64 glass shapes on one layer. That shape, and everything after it on that layer, is invisible this frame. Shapes accepted, by layer: "
                + byLayer
                + ". The budget is per layer (one WidgetInfo UBO per layer slot), so the fix is to emit fewer shapes on that ONE layer, or to spread them over two - not to grow the UBO, which is at 15760 of the 16384 bytes GL guarantees.");
    }

    /** FNV-1a style hash of the rounded rect corners, used as a fade key when the style has none. */
    private static long rectKey(float x1, float y1, float x2, float y2) {
        // Rounds each corner to whole units and packs x into the low 32 bits and y into the high
        // 32 bits. Rects that round to the same corners share one fade key.
        long a = Math.round(x1) & 0xffffffffL | (Math.round(y1) & 0xffffffffL) << 32;
        long b = Math.round(x2) & 0xffffffffL | (Math.round(y2) & 0xffffffffL) << 32;
        long h = 1469598103934665603L;
        h ^= a;
        h *= 1099511628211L;
        h ^= b;
        h *= 1099511628211L;
        return h;
    }

    /** Exponential approach toward {@code target} with time constant {@code tau}, snapping when close. */
    private float smoothToward(float current, float target, double dt, float tau) {
        // A time constant near zero jumps straight to the target.
        if (tau <= 1e-05f) return target;
        // a = 1 - e^(-dt/tau). With dt 0.016 and tau 0.12, a ≈ 1 - 0.875 = 0.125, so each 16 ms
        // frame closes about 12.5% of the remaining gap.
        float a = (float) (1.0 - Math.exp(-Math.max(0.0, dt) / Math.max(0.0001, tau)));
        float v = current + (target - current) * a;
        // Snaps within 0.0001, so values settle exactly on 0 or 1 instead of approaching forever.
        if (Math.abs(v - target) < 0.0001f) return target;
        return v;
    }

    private static void warnLayerOverflow(int droppedLayer, float[] keptLayers) {
        // Returns early when this layer was already reported.
        if (!REPORTED_LAYER_OVERFLOW.add(droppedLayer)) return;
        StringBuilder kept = new StringBuilder();
        // Prints all MAX_LAYERS entries; at overflow every slot has been filled, so these are the
        // rendered layers.
        for (int i = 0; i < MAX_LAYERS; ++i) {
            kept.append(i == 0 ? "" : ", ").append((int) keptLayers[i]);
        }
        WalksyLib.getLogger()
                .err("glass layer " + droppedLayer
                + " and everything above it was DROPPED: more than 24 distinct glass layers on screen at once. Rendered: ["
                + kept
                + "]. Those widgets will be invisible. Either give something a layer it can share, or raise MAX_LAYERS here AND LayerRanges in liquid_glass_gui.fsh (each layer costs one full render pass).");
    }

    /** Groups the pending widgets into layer slots and writes each slot's WidgetInfo UBO. */
    public void uploadWidgetInfo() {
        // Sorts and concatenates the widgets, opens slots, collects blur radii, then for each slot
        // computes bounds and writes the header and the 16 per-widget arrays in the order the
        // shader layout expects.
        AppearanceConfig appearance = WalksyLib.getInstance().getAppearancePage();
        int outW = WLRenderSystem.targetWidth();
        int fbH = WLRenderSystem.targetHeight();
        float scaleX = DevicePixels.perLogicalX();
        float scaleY = DevicePixels.perLogicalY();

        // List.sort is stable, so widgets on the same layer keep their submission order.
        this.widgets.sort((a, b) -> Integer.compare(a.style().getLayer(), b.style().getLayer()));
        this.topWidgets.sort((a, b) -> Integer.compare(a.style().getLayer(), b.style().getLayer()));
        List<LiquidGlassGuiElementRenderState> renderWidgets = this.ordered;
        renderWidgets.clear();
        renderWidgets.addAll(this.widgets);
        renderWidgets.addAll(this.topWidgets);
        // Index in ordered where the top widgets begin; reaching it always opens a new slot.
        int firstTop = this.widgets.size();

        int[] layerStarts = this.layerStarts;
        int[] layerCounts = this.layerCounts;
        float[] layerValues = this.layerValues;
        // Starts of -1 mark unopened slots; later loops treat them as 0 and rely on their count of
        // 0.
        Arrays.fill(layerStarts, -1);
        Arrays.fill(layerCounts, 0);
        Arrays.fill(layerValues, 0.0f);

        // A new slot opens at every layer change and at the start of the top widgets.
        int slot = -1;
        int prevLayer = Integer.MIN_VALUE;
        int droppedLayer = Integer.MIN_VALUE;
        int mainSlots = -1;
        for (int i = 0; i < renderWidgets.size(); ++i) {
            LiquidGlassGuiElementRenderState w = renderWidgets.get(i);
            int layer = w.style().getLayer();
            // Records how many slots the main widgets used. It stays -1 when there are no top
            // widgets or the loop stops before reaching them; mainSlotCount then equals slotCount.
            if (i == firstTop) {
                mainSlots = slot + 1;
            }
            // For main layers [5, 5, 10] and top layers [10]: slot 0 holds layer 5 with 2 widgets
            // and slot 1 holds layer 10 with 1. The top layer-10 widget opens slot 2 even though
            // its layer matches, giving slotCount 3 and mainSlotCount 2.
            if (layer != prevLayer || i == firstTop) {
                // Once all MAX_LAYERS slots are open, the next new layer stops grouping. That
                // widget and every widget after it, including higher layers and any top widgets,
                // are not rendered.
                if (slot + 1 >= MAX_LAYERS) {
                    droppedLayer = layer;
                    break;
                }
                ++slot;
                layerStarts[slot] = i;
                layerValues[slot] = layer;
                prevLayer = layer;
            }
            layerCounts[slot]++;
        }
        if (droppedLayer != Integer.MIN_VALUE) {
            warnLayerOverflow(droppedLayer, layerValues);
        }
        this.slotCount = slot + 1;
        this.mainSlotCount = mainSlots < 0 ? this.slotCount : mainSlots;
        // Copies all entries; those past slotCount are the zeros written by the earlier fill.
        System.arraycopy(layerValues, 0, this.layerValuesBySlot, 0, MAX_LAYERS);

        // Collect each slot's distinct blur radii.
        for (int s = 0; s < this.slotCount; ++s) {
            int distinctCount = 0;
            int from = layerStarts[s] < 0 ? 0 : layerStarts[s];
            for (int i = from; i < from + layerCounts[s] && i < renderWidgets.size(); ++i) {
                GlassStyle bs = renderWidgets.get(i).style();
                // The effective radius comes from the appearance config, given the non-negative
                // style radius and the layer; 0 means the widget does not blur.
                int radius = appearance.blurRadius(Math.max(0, bs.getBlurRadius()), bs.getLayer());
                if (radius > 0) {
                    distinctCount = insertRadius(this.distinctRadii, distinctCount, radius);
                }
            }
            // blurRadiiForSlot grows blurRadiiBySlot as needed, so the index s exists before the
            // list is refilled.
            List<Integer> slotRadii = blurRadiiForSlot(s);
            slotRadii.clear();
            for (int i = 0; i < distinctCount; ++i) {
                slotRadii.add(this.distinctRadii[i]);
            }
        }

        for (int slotIdx = 0; slotIdx < this.slotCount; ++slotIdx) {
            int from = layerStarts[slotIdx] < 0 ? 0 : layerStarts[slotIdx];
            // Clamps the count so subList never runs past the end of ordered.
            int count = Math.min(layerCounts[slotIdx], Math.max(0, renderWidgets.size() - from));
            List<LiquidGlassGuiElementRenderState> slotWidgets = renderWidgets.subList(from, from + count);
            int slotSize = slotWidgets.size();
            // Runs before the blur-index loop below updates the fades, so the bounds see the eased
            // focus values from the previous upload.
            accumulateSlotBounds(slotIdx, slotWidgets, scaleX, scaleY, outW, fbH);

            try (WLMapping map = this.widgetInfoBySlot[slotIdx].map()) {
                ByteBuffer raw = map.data();
                Std140Writer writer = Std140Writer.into(raw);
                // Each per-widget array below has exactly MAX_WIDGETS entries, so the shader finds
                // array k at a fixed offset in every slot buffer.
                writer.putFloat(slotWidgets.size());
                writer.align(16);
                // Header of MAX_LAYERS vec4s, one per slot: z is that slot's layer, while y
                // (widget count) and w (slotFlags) are filled only for this buffer's own slot.
                for (int i = 0; i < MAX_LAYERS; ++i) {
                    boolean mine = i == slotIdx;
                    writer.putVec4(0.0f, mine ? count : 0.0f, layerValues[i], mine ? slotFlags(slotWidgets) : 0.0f);
                }

                // Each per-widget array is vec4[MAX_WIDGETS]; unused entries are skipped.
                // Rect (x, y, w, h), device px, bottom-left origin.
                for (int i = 0; i < slotSize; ++i) {
                    LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
                    Matrix3x2f p = w.pose();
                    // Both corners go through the pose's affine transform; x2/y2 is treated as the
                    // opposite corner of an axis-aligned box.
                    float sx1 = p.m00() * w.x1() + p.m10() * w.y1() + p.m20();
                    float sy1 = p.m01() * w.x1() + p.m11() * w.y1() + p.m21();
                    float sx2 = p.m00() * w.x2() + p.m10() * w.y2() + p.m20();
                    float sy2 = p.m01() * w.x2() + p.m11() * w.y2() + p.m21();
                    float px = sx1 * scaleX;
                    float pyTop = sy1 * scaleY;
                    float pW = (sx2 - sx1) * scaleX;
                    float pH = (sy2 - sy1) * scaleY;
                    float cx = px + 0.5f * pW;
                    float cyTop = pyTop + 0.5f * pH;
                    // Flips to a bottom-left origin: with pyTop 100, pH 40 and fbH 1080, cyTop is
                    // 120, cyFB is 960 and rectY is 940, the rect's lower edge.
                    float cyFB = fbH - cyTop;
                    float rectX = cx - 0.5f * pW;
                    float rectY = cyFB - 0.5f * pH;
                    writer.putVec4(rectX, rectY, pW, pH);
                }
                // Moves the buffer position past the unused entries, so the next array starts 64 *
                // 16 = 1024 bytes after the start of this one.
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Corner radii.
                for (int i = 0; i < slotSize; ++i) {
                    LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
                    // The corner radius is scaled by the vertical factor only and repeated in all
                    // four components.
                    float rad = w.cornerRadius() * scaleY;
                    writer.putVec4(rad, rad, rad, rad);
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Tint colour.
                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle style = slotWidgets.get(i).style();
                    int c = style.getTintColor();
                    writer.putVec4(red(c), green(c), blue(c), style.getTintAlpha());
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Refraction.
                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle s = slotWidgets.get(i).style();
                    // Thickness and fresnel range are lengths and are scaled to device pixels; the
                    // factor and dispersion are unitless and written as they are.
                    writer.putVec4(s.getRefThickness() * scaleY, s.getRefFactor(), s.getRefDispersion(),
                            s.getRefFresnelRange() * scaleY);
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Fresnel and glare.
                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle s = slotWidgets.get(i).style();
                    writer.putVec4(s.getRefFresnelHardness(), s.getRefFresnelFactor(), s.getGlareRange() * scaleY,
                            s.getGlareHardness());
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Edge darken (amount, colour rgb).
                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle s = slotWidgets.get(i).style();
                    int ec = s.getEdgeDarkenColor();
                    writer.putVec4(s.getEdgeDarken(), red(ec), green(ec), blue(ec));
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle s = slotWidgets.get(i).style();
                    // A negative smoothing value here also sets bit 1 of slotFlags and widens the
                    // bounds through kSum in accumulateSlotBounds.
                    writer.putVec4(s.getSmoothing(), s.getRefStrength(), s.getChroma(), s.getOpacity());
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Scissor area [min, max] in framebuffer px; the whole target when unclipped.
                for (int i = 0; i < slotSize; ++i) {
                    LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
                    WLRect sc = w.scissorArea();
                    if (sc != null) {
                        float sL = sc.left() * scaleX;
                        float sR = sc.right() * scaleX;
                        float sT = sc.top() * scaleY;
                        float sB = sc.bottom() * scaleY;
                        // Top and bottom swap when flipped: the minimum y is fbH - bottom and the
                        // maximum is fbH - top.
                        writer.putVec4(sL, fbH - sB, sR, fbH - sT);
                    } else {
                        writer.putVec4(0.0f, 0.0f, outW, fbH);
                    }
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Shadow config; a negative expand selects outline mode.
                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle s = slotWidgets.get(i).style();
                    float sx = s.getShadowOffsetX() * scaleX;
                    float sy = s.getShadowOffsetY() * scaleY;
                    float expand = s.getShadowExpand();
                    // In outline mode (negative expand) the expand value is written unscaled, and
                    // z carries shadowOffsetX scaled by the vertical factor instead of the
                    // horizontal one. accumulateSlotBounds reads this same value as the soft
                    // expand.
                    float z = expand < 0.0f ? s.getShadowOffsetX() * scaleY : sx;
                    writer.putVec4(expand < 0.0f ? expand : expand * scaleY, s.getShadowFactor(), z, sy);
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Shadow colour.
                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle s = slotWidgets.get(i).style();
                    int col = s.getShadowColor();
                    writer.putVec4(red(col), green(col), blue(col), s.getShadowColorAlpha());
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Blur index, eased hover/focus, refraction shift.
                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle s = slotWidgets.get(i).style();
                    int radius = appearance.blurRadius(Math.max(0, s.getBlurRadius()), s.getLayer());
                    int idx = -1;
                    int wSlot = slotIdx;
                    // The blur index is the radius's position in this slot's ascending list. It
                    // stays -1 when the widget does not blur or its radius was not kept among the
                    // four distinct radii.
                    if (radius > 0 && wSlot >= 0 && wSlot < this.blurRadiiBySlot.size()) {
                        idx = this.blurRadiiBySlot.get(wSlot).indexOf(radius);
                    }
                    LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
                    // The style's fade key keeps the animation tied to one widget across frames;
                    // without it, the rounded rect corners serve as the key.
                    long key = s.hasFadeKey() ? s.getFadeKey() : rectKey(w.x1(), w.y1(), w.x2(), w.y2());
                    this.fadesSeen.add(key);
                    FadeState fs = this.fades.computeIfAbsent(key, k -> new FadeState());
                    // Targets are clamped to [0,1]; hover eases with a 0.12 s time constant and
                    // focus with 0.18 s.
                    fs.hover = smoothToward(fs.hover, Math.max(0.0f, Math.min(1.0f, w.hover())), this.dtSeconds, 0.12f);
                    fs.focus = smoothToward(fs.focus, Math.max(0.0f, Math.min(1.0f, w.focus())), this.dtSeconds, 0.18f);
                    // With falloff, index 1 becomes 9. An index of -1 stays -1 even with falloff,
                    // so no-blur stays distinguishable.
                    float blurCode = idx >= 0 && s.hasBlurFalloff() ? idx + BLUR_FALLOFF_BIAS : idx;
                    writer.putVec4(blurCode, fs.hover, fs.focus, s.getRefractionShift() * scaleY);
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Rim light colour and intensity.
                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle s = slotWidgets.get(i).style();
                    int rl = s.getRimLightColor();
                    writer.putVec4(red(rl), green(rl), blue(rl), s.getRimLightIntensity());
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Directional glare.
                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle s = slotWidgets.get(i).style();
                    // Without directional glare, the factor is sent as 0 while the angle and other
                    // fields are still written.
                    float dirFactor = s.hasDirectionalGlare() ? s.getGlareFactor() : 0.0f;
                    writer.putVec4(s.getGlareAngleRad(), s.getGlareConvergence(), s.getGlareOppositeFactor(), dirFactor);
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Bevel, refraction reach, bright edge.
                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle s = slotWidgets.get(i).style();
                    // Bevel height is scaled to device pixels; the fourth component is a fixed 0.4
                    // scaled by the vertical factor.
                    writer.putVec4(s.getBevelHeight() * scaleY, s.getRefractionReach(), s.getBrightEdge(), 0.4f * scaleY);
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Inner shadow, packed lens fold (negated when the widget does not bake text), tone range.
                for (int i = 0; i < slotSize; ++i) {
                    GlassStyle s = slotWidgets.get(i).style();
                    // Only widgets in main slots can bake text; top-slot widgets are always
                    // encoded as not baking.
                    boolean bakes = s.getBakesText() && slotIdx < this.mainSlotCount;
                    float foldCode = s.getLensFold() + (s.isSoftLens() ? SOFT_LENS_FLAG : 0.0f);
                    // For lens fold 0.5 with soft lens, foldCode is 2.5: baking writes 2.5 and not
                    // baking writes -3.5. The +1 keeps fold 0 distinct, since not baking then
                    // gives -1, not -0.
                    float fold = bakes ? foldCode : -(foldCode + 1.0f);
                    writer.putVec4(s.getInnerShadow(), fold, s.getToneFloor(), s.getToneCeiling());
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);

                // Text scale, text refraction, stretch in device px.
                for (int i = 0; i < slotSize; ++i) {
                    LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
                    GlassStyle s = w.style();
                    // The stretch vector is mapped through the pose and into device pixels by the
                    // two helpers below.
                    writer.putVec4(s.getTextScale(), s.getTextRefract(), stretchDeviceX(w, scaleX),
                            stretchDeviceY(w, scaleY));
                }
                skipVec4s(raw, MAX_WIDGETS - slotSize);
            }
        }
    }

    /**
     * Uses only the linear part of the pose (m00, m10), since a stretch is a direction, not a
     * position.
     */
    private static float stretchDeviceX(LiquidGlassGuiElementRenderState w, float scaleX) {
        Matrix3x2f p = w.pose();
        return (p.m00() * w.stretchX() + p.m10() * w.stretchY()) * scaleX;
    }

    /** Negated because device Y runs bottom-up. */
    private static float stretchDeviceY(LiquidGlassGuiElementRenderState w, float scaleY) {
        Matrix3x2f p = w.pose();
        return -(p.m01() * w.stretchX() + p.m11() * w.stretchY()) * scaleY;
    }

    /**
     * Zero or negative counts leave the position unchanged.
     */
    private static void skipVec4s(ByteBuffer buf, int count) {
        if (count > 0) {
            buf.position(buf.position() + count * 16);
        }
    }

    /** Distance at which an exponential shadow of the given peak falls below {@link #INVISIBLE}. */
    private static float shadowReach(float expand, float peak) {
        // Solves peak * e^(-d / expand) = INVISIBLE for d. With expand 10 and peak 0.6, ln(6000) ≈
        // 8.70, so the reach is about 87 px. It returns 0 when expand is not positive or the peak
        // is already invisible.
        if (!(expand <= 0.0f) && !(peak <= INVISIBLE)) {
            return expand * (float) Math.log(peak / INVISIBLE);
        }
        return 0.0f;
    }

    /** Upper bound, in device px, on how far outside its body a widget's refraction samples the backdrop. */
    private static float maxBackdropReachPx(GlassStyle s, float scaleY, float widgetW, float widgetH, int fbH,
            boolean ownNormals) {
        // grazing = sqrt(n^2 - 1), which is 0 for a refraction factor at or below 1. For n = 1.5
        // it is about 1.118.
        float n = s.getRefFactor();
        float grazing = (float) Math.sqrt(Math.max(n * n - 1.0f, 0.0f));
        float thickPx = Math.max(s.getRefThickness() * scaleY, 0.0001f);
        float bevelPx = s.getBevelHeight() * scaleY;
        float reachFrac = s.getRefractionReach();
        float base;
        boolean inward;
        // Picks one of three cases: a bevel, whose inward reach scales with refraction strength
        // clamped to [0,4]; a reach fraction, whose outward reach is capped by thickness; or a
        // fallback of 8% of the framebuffer height times grazing.
        if (bevelPx > 0.0001f) {
            base = grazing * bevelPx * Math.max(0.0f, Math.min(4.0f, s.getRefStrength()));
            inward = true;
        } else if (Math.abs(reachFrac) > 0.0001f) {
            // The cap runs from 0.75 to 3 times the thickness as lens fold goes from 0 to 1.
            float peakCap = 0.75f + 2.25f * Math.max(0.0f, Math.min(1.0f, s.getLensFold()));
            base = Math.min(Math.abs(reachFrac) * Math.min(widgetW, widgetH), peakCap * thickPx);
            inward = false;
        } else {
            base = grazing * 0.08f * fbH;
            inward = true;
        }
        // Dispersion widens the spread, with a floor of 1.35.
        float spread = Math.max(1.0f + 0.015f * Math.abs(s.getRefDispersion()), 1.35f);
        float ray = base * spread;
        // Inward rays from a widget using only its own normals can stay inside its body, so half
        // the smaller side is subtracted; other cases keep the full ray.
        float escapes = inward && ownNormals ? Math.max(0.0f, ray - 0.5f * Math.min(widgetW, widgetH)) : ray;
        float snap = 0.0f;
        float loose = Math.abs(s.getRefractionShift() * scaleY) * spread + 1.5f * spread + snap;
        // Adds a 25% margin and a flat 16 px to the estimate.
        return (escapes + loose) * 1.25f + 16.0f;
    }

    /** Bit 1: some widget has negative smoothing. Bit 2: some widget draws a shadow or outline. */
    private static float slotFlags(List<LiquidGlassGuiElementRenderState> slotWidgets) {
        int flags = 0;
        for (int i = 0; i < slotWidgets.size(); ++i) {
            GlassStyle s = slotWidgets.get(i).style();
            if (s.getSmoothing() < 0.0f) {
                flags |= 1;
            }
            boolean outlineMode = s.getShadowExpand() < 0.0f;
            // A shadow counts only when colour alpha and opacity are positive and either outline
            // mode is on or the shadow factor is non-zero.
            if (s.getShadowColorAlpha() > 0.0f && s.getOpacity() > 0.0f && (outlineMode || s.getShadowFactor() != 0.0f)) {
                flags |= 2;
            }
            if (flags == 3) {
                break;
            }
        }
        return flags;
    }

    /** Computes {@link #slotBounds}, {@link #slotBlurRegion} and the per-widget bounds for one slot. */
    private void accumulateSlotBounds(int slotIdx, List<LiquidGlassGuiElementRenderState> slotWidgets, float scaleX,
            float scaleY, int fbW, int fbH) {
        AppearanceConfig appearance = WalksyLib.getInstance().getAppearancePage();
        this.slotBoundsEmpty[slotIdx] = true;
        this.slotBlurRegionEmpty[slotIdx] = true;
        // An empty slot keeps both empty flags set and leaves its stored bounds untouched.
        if (slotWidgets.isEmpty()) return;

        float qx0 = Float.MAX_VALUE;
        float qy0 = Float.MAX_VALUE;
        float qx1 = -Float.MAX_VALUE;
        float qy1 = -Float.MAX_VALUE;
        // Hover and focus scaling can grow a widget, so both maximums are added as slack.
        float inflate = Math.max(0.0f, WLRenderSystem.glassAnim().hoverScalePx())
                + Math.max(0.0f, WLRenderSystem.glassAnim().focusScalePx());

        float kSum = 0.0f;
        int positives = 0;
        boolean repulsion = false;
        float maxSmoothing = 0.0f;
        for (int i = 0; i < slotWidgets.size(); ++i) {
            float k = slotWidgets.get(i).style().getSmoothing();
            kSum += Math.abs(k);
            if (k < 0.0f) {
                repulsion = true;
            } else {
                positives++;
                maxSmoothing = Math.max(maxSmoothing, k);
            }
        }
        // Widgets use only their own normals when no smoothing is negative and at most one widget
        // has positive smoothing, or the largest positive value is 0. This case lets
        // maxBackdropReachPx shrink inward reach.
        boolean ownNormals = !repulsion && (positives <= 1 || maxSmoothing == 0.0f);
        // Two widgets with smoothing 0.02, fbH 1080 and inflate 4 give 4 + 0.04 * 0.25 * 1080 + 2
        // = 16.8 px of slack.
        float smoothSlack = inflate + kSum * 0.25f * fbH + 2.0f;

        float bx0 = Float.MAX_VALUE;
        float by0 = Float.MAX_VALUE;
        float bx1 = -Float.MAX_VALUE;
        float by1 = -Float.MAX_VALUE;
        // Each slot's per-widget box array is allocated once and reused.
        if (this.slotWidgetBounds[slotIdx] == null) {
            this.slotWidgetBounds[slotIdx] = new float[MAX_WIDGETS * 4];
        }
        this.slotWidgetBoundsCount[slotIdx] = 0;

        for (int i = 0; i < slotWidgets.size(); ++i) {
            LiquidGlassGuiElementRenderState w = slotWidgets.get(i);
            GlassStyle s = w.style();
            float wx0 = Float.MAX_VALUE;
            float wy0 = Float.MAX_VALUE;
            float wx1 = -Float.MAX_VALUE;
            float wy1 = -Float.MAX_VALUE;
            // A widget with zero opacity adds no body, shadow, blur region or per-widget box.
            if (s.getOpacity() <= 0.0f) continue;

            Matrix3x2f p = w.pose();
            float sx1 = p.m00() * w.x1() + p.m10() * w.y1() + p.m20();
            float sy1 = p.m01() * w.x1() + p.m11() * w.y1() + p.m21();
            float sx2 = p.m00() * w.x2() + p.m10() * w.y2() + p.m20();
            float sy2 = p.m01() * w.x2() + p.m11() * w.y2() + p.m21();
            // The stretch length grows every side equally, whatever its direction.
            float stretchReach = (float) Math.hypot(stretchDeviceX(w, scaleX), stretchDeviceY(w, scaleY));
            float rx0 = Math.min(sx1, sx2) * scaleX - stretchReach;
            float rx1 = Math.max(sx1, sx2) * scaleX + stretchReach;
            float rTop = Math.min(sy1, sy2) * scaleY - stretchReach;
            float rBot = Math.max(sy1, sy2) * scaleY + stretchReach;
            // Flips to a bottom-left origin: the bottom edge in top-left space becomes ry0.
            float ry0 = fbH - rBot;
            float ry1 = fbH - rTop;

            float scX0 = 0.0f;
            float scY0 = 0.0f;
            float scX1 = fbW;
            float scY1 = fbH;
            WLRect sc = w.scissorArea();
            if (sc != null) {
                scX0 = sc.left() * scaleX;
                scX1 = sc.right() * scaleX;
                scY0 = fbH - sc.bottom() * scaleY;
                scY1 = fbH - sc.top() * scaleY;
            }

            // Body, grown for smoothing and a focus ring, clipped to the scissor.
            long fadeKey = s.hasFadeKey() ? s.getFadeKey() : rectKey(w.x1(), w.y1(), w.x2(), w.y2());
            FadeState fade = this.fades.get(fadeKey);
            // Uses either the raw focus or the previous eased focus, so a fading focus ring still
            // gets the wider slack.
            boolean ringed = w.focus() > 0.0f || fade != null && fade.focus > 0.0f;
            // A ringed widget gets 1% of fbH (10.8 px at 1080) plus smoothSlack; otherwise 0.1%.
            float bodySlack = (ringed ? 0.01f : 0.001f) * fbH + smoothSlack;
            float bodyX0 = Math.max(rx0 - bodySlack, scX0);
            float bodyY0 = Math.max(ry0 - bodySlack, scY0);
            float bodyX1 = Math.min(rx1 + bodySlack, scX1);
            float bodyY1 = Math.min(ry1 + bodySlack, scY1);
            // A body clipped away by its scissor adds nothing to the bounds and also adds no blur
            // region.
            if (bodyX1 > bodyX0 && bodyY1 > bodyY0) {
                bx0 = Math.min(bx0, bodyX0);
                by0 = Math.min(by0, bodyY0);
                bx1 = Math.max(bx1, bodyX1);
                by1 = Math.max(by1, bodyY1);
                wx0 = Math.min(wx0, bodyX0);
                wy0 = Math.min(wy0, bodyY0);
                wx1 = Math.max(wx1, bodyX1);
                wy1 = Math.max(wy1, bodyY1);
                this.slotBoundsEmpty[slotIdx] = false;
                // Only widgets with an effective blur radius widen the blur region, by their
                // estimated backdrop reach on each side.
                if (appearance.blurRadius(Math.max(0, s.getBlurRadius()), s.getLayer()) > 0) {
                    float backdropReach = maxBackdropReachPx(s, scaleY, rx1 - rx0, ry1 - ry0, fbH, ownNormals);
                    qx0 = Math.min(qx0, bodyX0 - backdropReach);
                    qy0 = Math.min(qy0, bodyY0 - backdropReach);
                    qx1 = Math.max(qx1, bodyX1 + backdropReach);
                    qy1 = Math.max(qy1, bodyY1 + backdropReach);
                    this.slotBlurRegionEmpty[slotIdx] = false;
                }
            }

            // Shadow or outline reach.
            float rawExpand = s.getShadowExpand();
            boolean outlineMode = rawExpand < 0.0f;
            // Outline mode keeps the raw negative expand, ignores the horizontal offset and takes
            // the soft expand from shadowOffsetX scaled vertically. This matches the shadow config
            // written to WidgetInfo.
            float expandPx = outlineMode ? rawExpand : rawExpand * scaleY;
            float offX = outlineMode ? 0.0f : s.getShadowOffsetX() * scaleX;
            float offY = s.getShadowOffsetY() * scaleY;
            float softExpand = Math.max(outlineMode ? s.getShadowOffsetX() * scaleY : expandPx, 0.0f);
            float factor = Math.abs(s.getShadowFactor());
            float peak = Math.max(0.0f, s.getShadowColorAlpha()) * 0.6f * factor
                    * Math.max(0.0f, Math.min(1.0f, s.getOpacity()));
            // A visible shadow reaches at least 1 px.
            float reach = peak > INVISIBLE ? Math.max(shadowReach(softExpand, peak), 1.0f) : 0.0f;
            if (outlineMode) {
                // An outline reaches at least its width plus 1.5 px; for expand -3 that is 4.5 px.
                reach = Math.max(reach, -expandPx + 1.5f);
            }
            if (reach > 0.0f || outlineMode) {
                float grow = reach + inflate + Math.abs(offX) + Math.abs(offY) + 1.0f;
                // The body counts as clipped when it extends more than half a pixel past its
                // scissor on any side.
                boolean bodyClipped = rx0 < scX0 - 0.5f || ry0 < scY0 - 0.5f || rx1 > scX1 + 0.5f
                        || ry1 > scY1 + 0.5f;
                // When the body is unclipped, the shadow box may extend past the scissor by three
                // soft expands plus the larger offset. When the body is clipped, the shadow is
                // held to the scissor.
                float bleed = bodyClipped ? 0.0f : softExpand * 3.0f + Math.max(Math.abs(offX), Math.abs(offY));
                float shX0 = Math.max(rx0 - grow, scX0 - bleed);
                float shY0 = Math.max(ry0 - grow, scY0 - bleed);
                float shX1 = Math.min(rx1 + grow, scX1 + bleed);
                float shY1 = Math.min(ry1 + grow, scY1 + bleed);
                if (shX1 > shX0 && shY1 > shY0) {
                    bx0 = Math.min(bx0, shX0);
                    by0 = Math.min(by0, shY0);
                    bx1 = Math.max(bx1, shX1);
                    by1 = Math.max(by1, shY1);
                    wx0 = Math.min(wx0, shX0);
                    wy0 = Math.min(wy0, shY0);
                    wx1 = Math.max(wx1, shX1);
                    wy1 = Math.max(wy1, shY1);
                    this.slotBoundsEmpty[slotIdx] = false;
                }
            }

            // Per-widget boxes are kept only when non-empty and at most MAX_WIDGETS per slot.
            if (wx1 > wx0 && wy1 > wy0 && this.slotWidgetBoundsCount[slotIdx] < MAX_WIDGETS) {
                int wb = this.slotWidgetBoundsCount[slotIdx]++ * 4;
                this.slotWidgetBounds[slotIdx][wb] = wx0;
                this.slotWidgetBounds[slotIdx][wb + 1] = wy0;
                this.slotWidgetBounds[slotIdx][wb + 2] = wx1;
                this.slotWidgetBounds[slotIdx][wb + 3] = wy1;
            }
        }

        // Values are stored even when nothing was added, leaving the MAX_VALUE sentinels; callers
        // must check slotBoundsEmpty and slotBlurRegionEmpty first.
        int base = slotIdx * 4;
        this.slotBounds[base] = bx0;
        this.slotBounds[base + 1] = by0;
        this.slotBounds[base + 2] = bx1;
        this.slotBounds[base + 3] = by1;
        this.slotBlurRegion[base] = qx0;
        this.slotBlurRegion[base + 1] = qy0;
        this.slotBlurRegion[base + 2] = qx1;
        this.slotBlurRegion[base + 3] = qy1;
    }

    /**
     * Blur region of a slot as {x, y, w, h}: null when it covers the whole target, all zeros when
     * nothing blurs.
     */
    public int[] getBlurRegion(int slot, int fbW, int fbH) {
        // Out-of-range slots and slots where nothing blurs both give all zeros.
        if (slot >= 0 && slot < this.slotCount && !this.slotBlurRegionEmpty[slot]) {
            int base = slot * 4;
            // Rounds outward and clamps to the target. A region from -20.3 to 300.2 in x and 50.7
            // to 400 in y, on a 1920-wide target, becomes {0, 50, 301, 350}.
            int ix0 = Math.max(0, (int) Math.floor(this.slotBlurRegion[base]));
            int iy0 = Math.max(0, (int) Math.floor(this.slotBlurRegion[base + 1]));
            int ix1 = Math.min(fbW, (int) Math.ceil(this.slotBlurRegion[base + 2]));
            int iy1 = Math.min(fbH, (int) Math.ceil(this.slotBlurRegion[base + 3]));
            if (ix1 > ix0 && iy1 > iy0) {
                if (ix0 == 0 && iy0 == 0 && ix1 == fbW && iy1 == fbH) {
                    return null;
                }
                return new int[]{ix0, iy0, ix1 - ix0, iy1 - iy0};
            }
            return new int[]{0, 0, 0, 0};
        }
        return new int[]{0, 0, 0, 0};
    }

    /**
     * The arrays are stored as given and read later as [x0, y0, x1, y1]; passing null leaves a
     * stratum out of the scissors.
     */
    public void setStratumBounds(float[] text, float[] content, float[] popover) {
        this.textStratumBounds = text;
        this.contentStratumBounds = content;
        this.popoverStratumBounds = popover;
    }

    /**
     * Scissor for a slot's pass as {x, y, w, h}: the slot bounds united with any stratum composited
     * in it. Null when it covers the whole target, all zeros when empty.
     */
    public int[] getPassScissor(int slot, int fbW, int fbH) {
        // Starts from the slot bounds when the slot is non-empty; otherwise the first stratum box
        // found replaces the sentinel values.
        if (slot >= 0 && slot < this.slotCount) {
            int base = slot * 4;
            float x0 = this.slotBounds[base];
            float y0 = this.slotBounds[base + 1];
            float x1 = this.slotBounds[base + 2];
            float y1 = this.slotBounds[base + 3];
            boolean any = !this.slotBoundsEmpty[slot];
            for (int which = 0; which < 3; ++which) {
                float[] stratum;
                switch (which) {
                    case 0:
                        // The text stratum widens the scissor at both its start and its end slot.
                        // Content and popover widen it only at their start slot; their end slots
                        // are reported by contentCompositesAfter and popoverCompositesAfter.
                        stratum = !this.textAtStart[slot] && !this.textAtEnd[slot] ? null : this.textStratumBounds;
                        break;
                    case 1:
                        stratum = this.contentAtStart[slot] ? this.contentStratumBounds : null;
                        break;
                    default:
                        stratum = this.popoverAtStart[slot] ? this.popoverStratumBounds : null;
                        break;
                }
                if (stratum != null) {
                    if (!any) {
                        x0 = stratum[0];
                        y0 = stratum[1];
                        x1 = stratum[2];
                        y1 = stratum[3];
                        any = true;
                    } else {
                        x0 = Math.min(x0, stratum[0]);
                        y0 = Math.min(y0, stratum[1]);
                        x1 = Math.max(x1, stratum[2]);
                        y1 = Math.max(y1, stratum[3]);
                    }
                }
            }
            if (!any) {
                return new int[]{0, 0, 0, 0};
            }
            // Rounded outward and clamped like getBlurRegion; a result covering the full target
            // becomes null.
            int ix0 = Math.max(0, (int) Math.floor(x0));
            int iy0 = Math.max(0, (int) Math.floor(y0));
            int ix1 = Math.min(fbW, (int) Math.ceil(x1));
            int iy1 = Math.min(fbH, (int) Math.ceil(y1));
            if (ix1 > ix0 && iy1 > iy0) {
                if (ix0 == 0 && iy0 == 0 && ix1 == fbW && iy1 == fbH) {
                    return null;
                }
                return new int[]{ix0, iy0, ix1 - ix0, iy1 - iy0};
            }
            return new int[]{0, 0, 0, 0};
        }
        return new int[]{0, 0, 0, 0};
    }

    /**
     * The pass scissor split into per-widget and per-stratum boxes, merging any pair whose union is no
     * larger than the two together. Falls back to the single union when splitting saves nothing;
     * null means the whole target.
     */
    public int[][] getPassScissors(int slot, int fbW, int fbH) {
        // The union both bounds the result and supplies the fallback answer.
        int[] union = getPassScissor(slot, fbW, fbH);
        if (union == null) {
            return null;
        }
        // An empty union gives an empty array, not a single zero box.
        if (union[2] > 0 && union[3] > 0) {
            if (slot >= 0 && slot < this.slotCount && this.slotWidgetBounds[slot] != null) {
                List<int[]> boxes = new ArrayList<>();
                int count = this.slotWidgetBoundsCount[slot];
                for (int i = 0; i < count; ++i) {
                    int wb = i * 4;
                    // Adds one clamped box per recorded widget, then one per stratum composited
                    // here, using the same stratum rules as getPassScissor.
                    int[] box = clampBox(this.slotWidgetBounds[slot][wb], this.slotWidgetBounds[slot][wb + 1],
                            this.slotWidgetBounds[slot][wb + 2], this.slotWidgetBounds[slot][wb + 3], fbW, fbH);
                    if (box != null) {
                        boxes.add(box);
                    }
                }
                for (int which = 0; which < 3; ++which) {
                    float[] stratum;
                    switch (which) {
                        case 0:
                            stratum = !this.textAtStart[slot] && !this.textAtEnd[slot] ? null : this.textStratumBounds;
                            break;
                        case 1:
                            stratum = this.contentAtStart[slot] ? this.contentStratumBounds : null;
                            break;
                        default:
                            stratum = this.popoverAtStart[slot] ? this.popoverStratumBounds : null;
                            break;
                    }
                    if (stratum != null) {
                        int[] box = clampBox(stratum[0], stratum[1], stratum[2], stratum[3], fbW, fbH);
                        if (box != null) {
                            boxes.add(box);
                        }
                    }
                }
                if (boxes.isEmpty()) {
                    return new int[][]{union};
                }
                boolean merged = true;
                mergeLoop:
                while (merged && boxes.size() > 1) {
                    merged = false;
                    for (int i = 0; i < boxes.size(); ++i) {
                        for (int j = i + 1; j < boxes.size(); ++j) {
                            int[] first = boxes.get(i);
                            int[] second = boxes.get(j);
                            int x0 = Math.min(first[0], second[0]);
                            int y0 = Math.min(first[1], second[1]);
                            int x1 = Math.max(first[0] + first[2], second[0] + second[2]);
                            int y1 = Math.max(first[1] + first[3], second[1] + second[3]);
                            // Two boxes merge when their union's area is at most the sum of their
                            // areas. Two 10x10 boxes at x 0 and x 5 merge, since 150 ≤ 200; boxes
                            // at (0,0) and (100,100) do not, since 12100 > 200. Long arithmetic
                            // avoids int overflow.
                            if ((long) (x1 - x0) * (y1 - y0) <= (long) first[2] * first[3] + (long) second[2] * second[3]) {
                                boxes.set(i, new int[]{x0, y0, x1 - x0, y1 - y0});
                                boxes.remove(j);
                                merged = true;
                                // After each merge the scan restarts, because the new, larger box
                                // may now merge with boxes already passed.
                                continue mergeLoop;
                            }
                        }
                    }
                }
                long sum = 0L;
                for (int[] box : boxes) {
                    sum += (long) box[2] * box[3];
                }
                // Overlapping boxes can together cover more area than the union; in that case the
                // single union is returned.
                if (sum >= (long) union[2] * union[3]) {
                    return new int[][]{union};
                }
                return boxes.toArray(new int[0][]);
            }
            return new int[][]{union};
        }
        return new int[0][];
    }

    /**
     * Same outward rounding and clamping as the other scissor helpers, but returns null for an
     * empty box and never maps the full target to null.
     */
    private static int[] clampBox(float x0, float y0, float x1, float y1, int fbW, int fbH) {
        int ix0 = Math.max(0, (int) Math.floor(x0));
        int iy0 = Math.max(0, (int) Math.floor(y0));
        int ix1 = Math.min(fbW, (int) Math.ceil(x1));
        int iy1 = Math.min(fbH, (int) Math.ceil(y1));
        if (ix1 > ix0 && iy1 > iy0) {
            return new int[]{ix0, iy0, ix1 - ix0, iy1 - iy0};
        }
        return null;
    }

    /**
     * True when the content composite was scheduled after this slot, meaning no main slot starts
     * above the content layer boundary.
     */
    public boolean contentCompositesAfter(int slot) {
        return slot >= 0 && slot < this.slotCount && this.contentAtEnd[slot];
    }

    public boolean popoverCompositesAfter(int slot) {
        return slot >= 0 && slot < this.slotCount && this.popoverAtEnd[slot];
    }

    /**
     * Uses the content or popover stratum bounds alone; null bounds give zeros, and a box covering
     * the full target gives null.
     */
    public int[] getOverlayCompositeScissor(boolean content, int fbW, int fbH) {
        float[] bounds = content ? this.contentStratumBounds : this.popoverStratumBounds;
        if (bounds == null) {
            return new int[]{0, 0, 0, 0};
        }
        int ix0 = Math.max(0, (int) Math.floor(bounds[0]));
        int iy0 = Math.max(0, (int) Math.floor(bounds[1]));
        int ix1 = Math.min(fbW, (int) Math.ceil(bounds[2]));
        int iy1 = Math.min(fbH, (int) Math.ceil(bounds[3]));
        if (ix1 > ix0 && iy1 > iy0) {
            if (ix0 == 0 && iy0 == 0 && ix1 == fbW && iy1 == fbH) {
                return null;
            }
            return new int[]{ix0, iy0, ix1 - ix0, iy1 - iy0};
        }
        return new int[]{0, 0, 0, 0};
    }

    /**
     * Looks at main slots only and uses the same 0.5 tolerance as scheduleOverlay; it reads the
     * slot state from the last uploadWidgetInfo.
     */
    public boolean anySlotAbove(float boundary) {
        for (int i = 0; i < this.mainSlotCount; ++i) {
            if (this.layerValuesBySlot[i] > boundary + 0.5f) {
                return true;
            }
        }
        return false;
    }

    public boolean blurredTextIsRead() {
        return anySlotAbove(EARLY_TEXT_LAYER);
    }

    public boolean blurredContentIsRead() {
        return anySlotAbove(CONTENT_LAYER);
    }

    public boolean blurredPopoverIsRead() {
        return anySlotAbove(WLRenderSystem.contentStratum().popoverContentBoundary());
    }

    /**
     * Counts only accepted main widgets; widgets dropped for the per-layer cap are not included.
     */
    public int getCount() {
        return this.widgets.size();
    }

    public int getTopCount() {
        return this.topWidgets.size();
    }

    public int getSlotCount() { return this.slotCount; }

    public int getMainSlotCount() {
        return this.mainSlotCount;
    }

    public WLUniformBuffer getSamplerInfoBuffer() {
        return this.samplerInfo;
    }

    /**
     * An out-of-range slot is clamped to the first or last buffer.
     */
    public WLUniformBuffer getCustomUniformsBuffer(int slot) {
        return this.customUniforms[Math.max(0, Math.min(MAX_LAYERS - 1, slot))];
    }

    public WLUniformBuffer getWidgetInfoBuffer(int slot) {
        return this.widgetInfoBySlot[slot];
    }

    public WLUniformBuffer getBgConfigBuffer() {
        return this.bgConfig;
    }

    /**
     * Returns the slot's live list, or an immutable empty list for slots that are not filled.
     */
    public List<Integer> getBlurRadiiForSlot(int slot) {
        if (slot >= 0 && slot < this.slotCount && slot < this.blurRadiiBySlot.size()) {
            return this.blurRadiiBySlot.get(slot);
        }
        return List.of();
    }

    /**
     * Appends empty lists until index slot exists, so lists created for earlier uploads are kept
     * and reused.
     */
    private List<Integer> blurRadiiForSlot(int slot) {
        while (this.blurRadiiBySlot.size() <= slot) {
            this.blurRadiiBySlot.add(new ArrayList<>(4));
        }
        return this.blurRadiiBySlot.get(slot);
    }

    /** Inserts {@code radius} into the ascending, duplicate-free prefix of {@code into}; returns the new count. */
    private static int insertRadius(int[] into, int count, int radius) {
        int at;
        // at is the first position whose value is not below radius.
        for (at = 0; at < count && into[at] < radius; ++at) {}
        if (at < count && into[at] == radius) {
            return count;
        }
        // When the list is full and radius exceeds every entry, it is not inserted.
        if (at >= into.length) {
            return count;
        }
        // Shifts entries right from at. When the array is full, the last entry is overwritten, so
        // the largest radius is evicted. For [3, 8] with count 2, inserting 5 gives [3, 5, 8] and
        // returns 3.
        for (int i = Math.min(count, into.length - 1); i > at; --i) {
            into[i] = into[i - 1];
        }
        into[at] = radius;
        return Math.min(count + 1, into.length);
    }
}
