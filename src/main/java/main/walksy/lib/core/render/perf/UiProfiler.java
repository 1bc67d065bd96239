package main.walksy.lib.core.render.perf;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * The UI frame profiler behind the Performance Monitor: per-frame render-thread time of the library's
 * sections, GPU work counters, frame time with a sparkline, and switches that turn sections off.
 * Figures are those of the last finished frame; nothing is recorded while it is off.
 */
public final class UiProfiler {
    private static final int SPARKLINE = 120;

    public enum Section {
        GLASS("Liquid glass"),
        SHAPES("Shapes and blits"),
        TEXT("Text");

        private final String label;

        Section(String label) {
            this.label = label;
        }

        public String label() {
            return this.label;
        }
    }

    public enum Counter {
        RENDER_PASSES, COMPOSITE_PASSES, COMPOSITE_PIXELS, BLUR_PASSES, BLUR_PIXELS, BLUR_TAPS,
        CAPTURE_PIXELS, OVERLAY_PIXELS, GLASS_SHAPES, GLASS_LAYERS, STRATUM_SHAPES, GLYPHS
    }

    public enum Bypass {
        GLASS("Liquid glass"),
        BLUR("Backdrop blur"),
        TEXT("Text");

        private final String label;

        Bypass(String label) {
            this.label = label;
        }

        public String label() {
            return this.label;
        }
    }

    private static final Map<Section, Double> SECTIONS = new EnumMap<>(Section.class);
    private static final Map<Section, Double> LAST_SECTIONS = new EnumMap<>(Section.class);
    private static final Map<Counter, Double> COUNTERS = new EnumMap<>(Counter.class);
    private static final Map<Counter, Double> LAST_COUNTERS = new EnumMap<>(Counter.class);
    private static final boolean[] BYPASSED = new boolean[Bypass.values().length];
    private static final float[] SPARK = new float[SPARKLINE];

    private static boolean enabled;
    private static long lastFrameNanos = -1L;
    private static double frameMs;
    private static double peakMs;
    private static int sparkCount;
    private static int sparkHead;
    private static double baselineMs = Double.NaN;

    private UiProfiler() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        lastFrameNanos = -1L;
        sparkCount = 0;
        peakMs = 0.0;
    }

    /** Adds to a counter of the frame in progress. */
    public static void count(Counter counter, double amount) {
        if (enabled) COUNTERS.merge(counter, amount, Double::sum);
    }

    /** Adds the time since {@code startNanos} to a section of the frame in progress. */
    public static void time(Section section, long startNanos) {
        if (enabled) SECTIONS.merge(section, (System.nanoTime() - startNanos) / 1.0e6, Double::sum);
    }

    /** Closes the frame: its figures become the ones shown. */
    public static void endFrame() {
        if (!enabled) return;
        long now = System.nanoTime();
        if (lastFrameNanos >= 0L) {
            frameMs = (now - lastFrameNanos) / 1.0e6;
            peakMs = Math.max(peakMs, frameMs);
            SPARK[sparkHead] = (float) frameMs;
            sparkHead = (sparkHead + 1) % SPARKLINE;
            sparkCount = Math.min(SPARKLINE, sparkCount + 1);
        }
        lastFrameNanos = now;
        LAST_SECTIONS.clear();
        LAST_SECTIONS.putAll(SECTIONS);
        SECTIONS.clear();
        LAST_COUNTERS.clear();
        LAST_COUNTERS.putAll(COUNTERS);
        COUNTERS.clear();
    }

    public static double frameMs() {
        return frameMs;
    }

    public static double fps() {
        return frameMs > 0.0 ? 1000.0 / frameMs : 0.0;
    }

    public static double peakMs() {
        return peakMs;
    }

    public static double sectionMs(Section section) {
        return LAST_SECTIONS.getOrDefault(section, 0.0);
    }

    public static double libraryCpuMs() {
        double sum = 0.0;
        for (double ms : LAST_SECTIONS.values()) sum += ms;
        return sum;
    }

    public static double unattributedMs() {
        return Math.max(0.0, frameMs - libraryCpuMs());
    }

    public static double counter(Counter counter) {
        return LAST_COUNTERS.getOrDefault(counter, 0.0);
    }

    public static boolean bypassFlipped(Bypass bypass) {
        return BYPASSED[bypass.ordinal()];
    }

    public static boolean anyBypassed() {
        for (boolean b : BYPASSED) if (b) return true;
        return false;
    }

    public static void flipBypass(Bypass bypass) {
        BYPASSED[bypass.ordinal()] = !BYPASSED[bypass.ordinal()];
    }

    public static void clearBypasses() {
        Arrays.fill(BYPASSED, false);
    }

    public static boolean hasBaseline() {
        return !Double.isNaN(baselineMs);
    }

    public static double baselineMs() {
        return baselineMs;
    }

    /** The current frame time becomes the baseline that later frames are compared with. */
    public static void markBaseline() {
        baselineMs = frameMs;
    }

    public static void clearBaseline() {
        baselineMs = Double.NaN;
    }

    public static int sparklineCount() {
        return sparkCount;
    }

    /** The i-th frame time of the sparkline, oldest first. */
    public static float sparklineAt(int i) {
        return SPARK[(sparkHead - sparkCount + i + SPARKLINE * 2) % SPARKLINE];
    }
}
