/*
 * Checks that ScrollGlide.step, called 120 times at 1/60 s with a target of 100 and 18 as its
 * third argument, rises monotonically, never passes 100 and ends exactly on it.
 */
package main.walksy.lib.core.gui.widget;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScrollGlideTest {

    @Test
    void glidesToTheTargetWithoutOvershoot() {
        ScrollGlide glide = new ScrollGlide();
        float y = 0f;
        float previous = 0f;
        for (int frame = 0; frame < 120; frame++) {
            y = glide.step(y, 100f, 18f, 1f / 60f);
            assertTrue(y >= previous && y <= 100f, "monotonic, never past the target");
            previous = y;
        }
        assertEquals(100f, y);
    }

}
