package main.walksy.lib.core.render.gpu;

import org.jetbrains.annotations.Nullable;

/** Records the scissor vanilla last set, so a walksylib draw can put it back (see {@link VulkanModRenderer#restoreScissor}). */
public final class VanillaScissor {
    private static final int[] BOX = new int[4];
    private static boolean enabled;

    private VanillaScissor() {}

    public static void enable(int x, int y, int width, int height) {
        BOX[0] = x;
        BOX[1] = y;
        BOX[2] = width;
        BOX[3] = height;
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    static int @Nullable [] box() {
        return enabled ? BOX : null;
    }
}
