// Stand-in for Minecraft's class_2583 (Style): only the members WalksyLib calls.
package net.minecraft;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null); // EMPTY

    @Nullable
    private final class_5251 color;
    @Nullable
    private final Boolean bold;
    @Nullable
    private final Boolean italic;
    @Nullable
    private final Boolean underlined;
    @Nullable
    private final Boolean strikethrough;
    @Nullable
    private final Boolean obfuscated;

    private class_2583(@Nullable class_5251 color, @Nullable Boolean bold, @Nullable Boolean italic,
                       @Nullable Boolean underlined, @Nullable Boolean strikethrough, @Nullable Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    // getColor
    @Nullable
    public class_5251 method_10973() {
        return this.color;
    }

    // isBold
    public boolean method_10984() {
        return this.bold == Boolean.TRUE;
    }

    // isItalic
    public boolean method_10966() {
        return this.italic == Boolean.TRUE;
    }

    // isUnderlined
    public boolean method_10965() {
        return this.underlined == Boolean.TRUE;
    }

    // isStrikethrough
    public boolean method_10986() {
        return this.strikethrough == Boolean.TRUE;
    }

    // isObfuscated
    public boolean method_10987() {
        return this.obfuscated == Boolean.TRUE;
    }

    // withColor
    public class_2583 method_27703(@Nullable class_5251 color) {
        return new class_2583(color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    // withBold
    public class_2583 method_10982(@Nullable Boolean bold) {
        return new class_2583(this.color, bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    // withItalic
    public class_2583 method_10978(@Nullable Boolean italic) {
        return new class_2583(this.color, this.bold, italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    // withFormatting: a style code sets its flag, a colour code the colour, RESET clears everything.
    public class_2583 method_27706(class_124 formatting) {
        return switch (formatting) {
            case field_1051 ->
                    new class_2583(this.color, this.bold, this.italic, this.underlined, this.strikethrough, true);
            case field_1067 -> this.method_10982(true);
            case field_1055 ->
                    new class_2583(this.color, this.bold, this.italic, this.underlined, true, this.obfuscated);
            case field_1073 ->
                    new class_2583(this.color, this.bold, this.italic, true, this.strikethrough, this.obfuscated);
            case field_1056 -> this.method_10978(true);
            case field_1070 -> field_24360;
            default -> this.method_27703(class_5251.method_27718(formatting));
        };
    }

    /**
     * Equality and hashing cover only the colour and the five format flags, since this stub has
     * none of vanilla's click event, hover event, insertion or font.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof class_2583 style && Objects.equals(this.color, style.color)
                && Objects.equals(this.bold, style.bold) && Objects.equals(this.italic, style.italic)
                && Objects.equals(this.underlined, style.underlined)
                && Objects.equals(this.strikethrough, style.strikethrough)
                && Objects.equals(this.obfuscated, style.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }
}
