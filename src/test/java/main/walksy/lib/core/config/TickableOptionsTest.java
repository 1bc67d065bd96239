/*
 * Checks that TickableOptions, given a supplier of a Config, reaches a colour option nested inside
 * a category and a group and advances its rainbow on tick. The same WLColor is the option's live
 * value and the object inspected, so a different RGB after one tick means the tick reached it.
 */
package main.walksy.lib.core.config;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.value.WLColor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

class TickableOptionsTest {

    @Test
    void aTickAdvancesTheRainbowOfAColourOption() {
        WLColor color = new WLColor(255, 0, 0);
        color.setRainbow(true);
        color.setRainbowSpeed(100);
        Config config = Config.builder().category(Category.builder("Main")
                .group(OptionGroup.builder("Look").option(Options.ofColor("Tint", () -> color, color.copy(), v -> {}).build()).build())
                .build()).build();
        TickableOptions tickable = new TickableOptions();
        tickable.add(() -> config);
        int before = color.getRGB();
        tickable.tick();
        assertNotEquals(before, color.getRGB());
    }
}
