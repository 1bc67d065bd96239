// Stand-in for Minecraft's class_2514 (AbstractNbtNumber): only the members WalksyLib calls.
// One numeric tag (byte, short, int, long, float or double).
package net.minecraft;

public final class class_2514 implements class_2520 {
    private final Number value;
    // SNBT type suffix: b, s, L, f, d; none for int.
    private final String suffix;

    public class_2514(Number value) {
        this.value = value;
        this.suffix = switch (value) {
            case Byte b -> "b";
            case Short s -> "s";
            case Long l -> "L";
            case Float f -> "f";
            case Double d -> "d";
            default -> "";
        };
    }

    // numberValue
    public Number method_10702() {
        return this.value;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2514 number && this.value.equals(number.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public String toString() {
        return this.value + this.suffix;
    }
}
