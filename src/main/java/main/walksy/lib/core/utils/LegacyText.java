package main.walksy.lib.core.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

/**
 * Converts between legacy formatting-code strings ({@code §a}/{@code &a}) and a
 * structured {@link class_2561}, and maps the 16 chat colors to ARGB.
 */
public final class LegacyText {
    /** The formatting-code prefix. */
    public static final char SECTION = '§';
    /** The alternate {@code &} formatting-code prefix accepted alongside {@link #SECTION}. */
    public static final char AMPERSAND = '&';
    /** Every formatting code character in the standard order (color then style codes). */
    public static final String CODE_CHARS = "0123456789abcdefklmnor";

    private static final Map<class_124, Character> CODES = new HashMap<>();

    static {
        for (int i = 0; i < CODE_CHARS.length(); i++) {
            char code = CODE_CHARS.charAt(i);
            class_124 formatting = class_124.method_544(code);
            if (formatting != null) {
                CODES.putIfAbsent(formatting, code);
            }
        }
    }

    private LegacyText() {
    }

    /**
     * Parses a legacy {@code §}/{@code &} formatted string into styled components.
     * Style codes accumulate and {@link class_124#field_1070} (RESET) clears them.
     * Returns {@code null} for null or empty input.
     */
    public static class_2561 toComponent(String legacy) {
        if (legacy == null || legacy.isEmpty()) {
            return null;
        }
        class_5250 root = class_2561.method_43473().method_27696(class_2583.field_24360.method_10978(false));
        class_2583 style = class_2583.field_24360;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < legacy.length(); i++) {
            char c = legacy.charAt(i);
            class_124 formatting = (c == SECTION || c == AMPERSAND) && i + 1 < legacy.length()
                    ? class_124.method_544(legacy.charAt(i + 1))
                    : null;
            if (formatting == null) {
                run.append(c);
                continue;
            }
            if (run.length() > 0) {
                root.method_10852(class_2561.method_43470(run.toString()).method_27696(style));
                run.setLength(0);
            }
            style = formatting == class_124.field_1070 ? class_2583.field_24360 : style.method_27706(formatting);
            i++;
        }
        if (run.length() > 0) {
            root.method_10852(class_2561.method_43470(run.toString()).method_27696(style));
        }
        return root;
    }

    /**
     * Serializes a component back to a legacy {@code §}-coded string, emitting each run's
     * formatting with {@code §r} (reset) first so codes do not leak between runs.
     * Inverse of {@link #toComponent(String)} for text built from these codes.
     */
    public static String fromComponent(class_2561 component) {
        if (component == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        component.method_27658((style, text) -> {
            if (!text.isEmpty()) {
                out.append(codesFor(style)).append(text);
            }
            return Optional.empty();
        }, class_2583.field_24360);
        return out.toString();
    }

    private static String codesFor(class_2583 style) {
        StringBuilder codes = new StringBuilder();
        append(codes, class_124.field_1070);
        if (style.method_10973() != null) {
            for (class_124 formatting : class_124.values()) {
                if (style.method_10973().equals(class_5251.method_27718(formatting))) {
                    append(codes, formatting);
                    break;
                }
            }
        }
        if (style.method_10984()) {
            append(codes, class_124.field_1067);
        }
        if (style.method_10966()) {
            append(codes, class_124.field_1056);
        }
        if (style.method_10965()) {
            append(codes, class_124.field_1073);
        }
        if (style.method_10986()) {
            append(codes, class_124.field_1055);
        }
        if (style.method_10987()) {
            append(codes, class_124.field_1051);
        }
        return codes.toString();
    }

    private static void append(StringBuilder out, class_124 formatting) {
        Character code = CODES.get(formatting);
        if (code != null) {
            out.append(SECTION).append((char) code);
        }
    }

    /** Strips every {@code §x} / {@code &x} sequence, leaving plain text. */
    public static String strip(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c == SECTION || c == AMPERSAND) && i + 1 < text.length() && class_124.method_544(text.charAt(i + 1)) != null) {
                i++;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Resolves the colour a run of legacy text resolves to (the last colour code before
     * the end, with {@code §r} reverting to {@code fallback}). A string with no colour
     * code resolves to {@code fallback}.
     */
    public static int colorOf(String legacy, int fallback) {
        if (legacy == null) {
            return fallback;
        }
        int color = fallback;
        for (int i = 0; i + 1 < legacy.length(); i++) {
            char c = legacy.charAt(i);
            if (c == SECTION || c == AMPERSAND) {
                class_124 formatting = class_124.method_544(legacy.charAt(i + 1));
                if (formatting != null) {
                    i++;
                    if (formatting == class_124.field_1070) {
                        color = fallback;
                    } else {
                        class_5251 text = class_5251.method_27718(formatting);
                        if (text != null) {
                            color = 0xFF000000 | text.method_27716();
                        }
                    }
                }
            }
        }
        return color;
    }

    /** The chat colours as ARGB swatches in code order; style codes are excluded as they are not colours. */
    public static List<Swatch> colorSwatches() {
        List<Swatch> swatches = new ArrayList<>();
        for (int i = 0; i < CODE_CHARS.length(); i++) {
            char code = CODE_CHARS.charAt(i);
            class_124 formatting = class_124.method_544(code);
            if (formatting == null) {
                continue;
            }
            class_5251 color = class_5251.method_27718(formatting);
            if (color != null) {
                swatches.add(new Swatch(code, 0xFF000000 | color.method_27716()));
            }
        }
        return List.copyOf(swatches);
    }

    /** A chat colour as its format code character and its opaque ARGB value. */
    public record Swatch(char code, int argb) {
    }
}
