/*
 * Tests PixelGridAnimation's frame timing by ticks, and that resizing a PixelGrid keeps its art
 * centred.
 */
package main.walksy.lib.api.config.value;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class PixelGridAnimationTest {

    @Test
    void framesAdvanceEvery21MinusSpeedTicks() {
        PixelGridAnimation animation = new PixelGridAnimation();
        animation.addFrame(PixelGrid.create(PixelGrid.DEFAULT_RESOLUTION).build());
        // Speed 18 gives 21 - 18 = 3 ticks per frame: two ticks stay on frame 0, and the third
        // moves to frame 1.
        animation.setAnimationSpeed(18);
        PixelGrid first = animation.getFrame(0);
        animation.tick();
        animation.tick();
        assertSame(first, animation.getCurrentFrame());
        animation.tick();
        assertSame(animation.getFrame(1), animation.getCurrentFrame());
    }

    @Test
    void resizingKeepsTheArtCentred() {
        PixelGrid small = PixelGrid.create(PixelGrid.Resolution.X8).build();
        small.setColor(0, 0, 0xFFFF0000);
        // Going from 8 to 16 pads (16 - 8) / 2 = 4 on each side, so pixel (0,0) lands on (4,4);
        // shrinking back returns it to (0,0).
        PixelGrid large = small.resizedTo(PixelGrid.Resolution.X16);
        assertEquals(0xFFFF0000, large.getColor(4, 4));
        assertEquals(0xFFFF0000, large.resizedTo(PixelGrid.Resolution.X8).getColor(0, 0));
    }
}
