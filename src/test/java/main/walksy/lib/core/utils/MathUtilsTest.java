/*
 * Checks that MathUtils.approach eases exponentially: two 0.01 steps equal one 0.02 step and 1 −
 * e^(−14·0.02), 0.99995 snaps to exactly 1, and a zero step leaves 0.5 unchanged.
 */
package main.walksy.lib.core.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MathUtilsTest {

    @Test
    void easeDoesNotDependOnTheFrameRate() {
        float twoFrames = MathUtils.approach(MathUtils.approach(0, 1, 14, 0.01F), 1, 14, 0.01F);
        assertEquals(MathUtils.approach(0, 1, 14, 0.02F), twoFrames, 1e-5);
        assertEquals(1 - Math.exp(-14 * 0.02), twoFrames, 1e-5);
    }

    @Test
    void snapsOnceClose() {
        assertEquals(1F, MathUtils.approach(0.99995F, 1, 14, 0.001F));
        assertEquals(0.5F, MathUtils.approach(0.5F, 1, 14, 0));
    }
}
