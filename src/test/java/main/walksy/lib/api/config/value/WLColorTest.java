/*
 * Tests WLColor: the rainbow hue advancing per tick, copies being independent, and hue kept
 * through a fully grey colour.
 */
package main.walksy.lib.api.config.value;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class WLColorTest {

    @Test
    void rainbowTurnsTheHueEachTickAndKeepsAlpha() {
        WLColor color = new WLColor(255, 0, 0, 128);
        color.setRainbow(true);
        // At speed 100 the hue moves 0.05 per tick, so five ticks from red reach 0.25. Only the
        // low 24 bits are compared, since HSBtoRGB sets full alpha while 128 is kept.
        color.setRainbowSpeed(100);
        for (int i = 0; i < 5; i++) color.tick();
        assertEquals(0.25F, color.getHue(), 1e-4);
        assertEquals(Color.HSBtoRGB(0.25F, 1, 1) & 0xFFFFFF, color.getRGB() & 0xFFFFFF);
        assertEquals(128, color.getAlpha());
    }

    @Test
    void editingACopyLeavesTheOriginal() {
        WLColor original = new WLColor(10, 20, 30);
        WLColor edited = original.copy();
        edited.setRainbow(true);
        edited.setHue(0.5F);
        edited.syncValueFromHsb();
        assertFalse(original.isRainbow());
        // 0xFF0A141E is 10, 20, 30 at full alpha, unchanged by the copy's edits.
        assertEquals(0xFF0A141E, original.getRGB());
        assertNotEquals(original, edited);
    }

    @Test
    void hueSurvivesAGreyColour() {
        WLColor color = new WLColor(255, 0, 0);
        color.setHue(0.6F);
        // Saturation 0 is grey, whose RGB carries no hue; hue 0.6 is kept apart from it, so
        // saturation 1 brings the same hue back.
        color.setSaturation(0);
        color.syncValueFromHsb();
        color.setSaturation(1);
        color.syncValueFromHsb();
        assertEquals(Color.HSBtoRGB(0.6F, 1, 1), color.getRGB());
    }
}
