/*
 * Checks that EnumNames.pretty turns constant names into capitalised words split at underscores,
 * and that a constant overriding toString keeps its own label.
 */
package main.walksy.lib.core.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EnumNamesTest {

    private enum Sample {
        TOP_LEFT,
        CUSTOM {
            @Override
            public String toString() {
                return "Own Label";
            }
        }
    }

    @Test
    void constantNamesReadAsWords() {
        assertEquals("Top Left", EnumNames.pretty(Sample.TOP_LEFT));
        assertEquals("Own Label", EnumNames.pretty(Sample.CUSTOM));
    }
}
