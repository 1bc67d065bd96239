package main.walksy.lib.core.utils;

import java.util.Locale;

/** Display names of enum constants. */
public final class EnumNames {
    private EnumNames() {
    }

    /** The constant's own {@code toString()} when it overrides it, else {@code SOME_NAME} as "Some Name". */
    public static String pretty(Enum<?> value) {
        String text = value.toString();
        if (!text.equals(value.name())) {
            return text;
        }
        StringBuilder pretty = new StringBuilder();
        for (String word : value.name().split("_")) {
            if (!pretty.isEmpty()) {
                pretty.append(' ');
            }
            pretty.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return pretty.toString();
    }
}
