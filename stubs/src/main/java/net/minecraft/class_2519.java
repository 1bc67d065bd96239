// Stand-in for Minecraft's class_2519 (NbtString): only the members WalksyLib calls.
// A string tag.
package net.minecraft;

public final class class_2519 implements class_2520 {
    private final String value;

    public class_2519(String value) {
        this.value = value;
    }

    // asString
    public String method_10714() {
        return this.value;
    }

    // escape: quotes with " unless the text holds one and no ', backslash-escaping the quote.
    public static String method_10706(String value) {
        char quote = value.indexOf('"') >= 0 && value.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder out = new StringBuilder().append(quote);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == quote) {
                out.append('\\');
            }
            out.append(c);
        }
        return out.append(quote).toString();
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2519 string && this.value.equals(string.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public String toString() {
        return method_10706(this.value);
    }
}
