// Stand-in for Minecraft's class_2522 (StringNbtReader): only the members WalksyLib calls.
// Parses SNBT as vanilla does.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.regex.Pattern;

public class class_2522 {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT =
            Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE =
            Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_IMPLICIT =
            Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String input;
    private int cursor;

    private class_2522(String input) {
        this.input = input;
    }

    // parse: the whole string must be one compound.
    public static class_2487 method_10718(String snbt) throws CommandSyntaxException {
        class_2522 reader = new class_2522(snbt);
        class_2487 compound = reader.readCompound();
        reader.skipWhitespace();
        if (reader.cursor < snbt.length()) {
            throw reader.error("Unexpected trailing data");
        }
        return compound;
    }

    private class_2520 readElement() throws CommandSyntaxException {
        this.skipWhitespace();
        if (this.cursor >= this.input.length()) {
            throw this.error("Expected value");
        }
        char c = this.input.charAt(this.cursor);
        if (c == '{') {
            return this.readCompound();
        }
        return c == '[' ? this.readList() : this.readPrimitive();
    }

    private class_2487 readCompound() throws CommandSyntaxException {
        this.expect('{');
        class_2487 compound = new class_2487();
        this.skipWhitespace();
        while (this.peek() != '}') {
            String key = this.readString();
            if (key.isEmpty()) {
                throw this.error("Expected key");
            }
            this.expect(':');
            compound.method_10566(key, this.readElement());
            if (!this.separator()) {
                break;
            }
        }
        this.expect('}');
        return compound;
    }

    private class_2499 readList() throws CommandSyntaxException {
        this.expect('[');
        char type = 0;
        if (this.cursor + 2 < this.input.length() && this.input.charAt(this.cursor + 1) == ';'
                && "BIL".indexOf(this.input.charAt(this.cursor)) >= 0) {
            type = this.input.charAt(this.cursor);
            this.cursor += 2;
        }
        class_2499 list = new class_2499(type);
        this.skipWhitespace();
        while (this.peek() != ']') {
            class_2520 element = this.readElement();
            // Typed arrays only check that each element is numeric, so [B;1b,2L] parses here,
            // while vanilla rejects an element whose type differs from the array's. Plain lists
            // get no type check at all, whereas vanilla 1.21.3 rejects a list that mixes element
            // types.
            if (type != 0 && !(element instanceof class_2514)) {
                throw this.error("Invalid array element");
            }
            list.add(element);
            if (!this.separator()) {
                break;
            }
        }
        this.expect(']');
        return list;
    }

    private class_2520 readPrimitive() throws CommandSyntaxException {
        this.skipWhitespace();
        char c = this.peek();
        if (c == '"' || c == '\'') {
            return new class_2519(this.readString());
        }
        String token = this.readString();
        if (token.isEmpty()) {
            throw this.error("Expected value");
        }
        return parseToken(token);
    }

    // Unquoted values: typed numbers by suffix, true/false as bytes, anything else a string.
    private static class_2520 parseToken(String token) {
        String digits = token.substring(0, token.length() - 1);
        try {
            if (FLOAT.matcher(token).matches()) {
                return new class_2514(Float.parseFloat(digits));
            }
            if (BYTE.matcher(token).matches()) {
                return new class_2514(Byte.parseByte(digits));
            }
            if (LONG.matcher(token).matches()) {
                return new class_2514(Long.parseLong(digits));
            }
            if (SHORT.matcher(token).matches()) {
                return new class_2514(Short.parseShort(digits));
            }
            if (INT.matcher(token).matches()) {
                return new class_2514(Integer.parseInt(token));
            }
            if (DOUBLE.matcher(token).matches()) {
                return new class_2514(Double.parseDouble(digits));
            }
            if (DOUBLE_IMPLICIT.matcher(token).matches()) {
                return new class_2514(Double.parseDouble(token));
            }
        } catch (NumberFormatException outOfRange) {
            // Falls through to a string, as vanilla does.
        }
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            return new class_2514((byte) (token.equalsIgnoreCase("true") ? 1 : 0));
        }
        return new class_2519(token);
    }

    // A quoted string with \ escapes, or a run of unquoted-safe characters.
    private String readString() throws CommandSyntaxException {
        this.skipWhitespace();
        char quote = this.peek();
        if (quote != '"' && quote != '\'') {
            int start = this.cursor;
            while (this.cursor < this.input.length() && isUnquoted(this.input.charAt(this.cursor))) {
                this.cursor++;
            }
            return this.input.substring(start, this.cursor);
        }
        this.cursor++;
        StringBuilder out = new StringBuilder();
        while (this.cursor < this.input.length()) {
            char c = this.input.charAt(this.cursor++);
            if (c == '\\' && this.cursor < this.input.length()) {
                char escaped = this.input.charAt(this.cursor++);
                if (escaped != '\\' && escaped != quote) {
                    throw this.error("Invalid escape sequence '\\" + escaped + "' in quoted string");
                }
                out.append(escaped);
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw this.error("Unclosed quoted string");
    }

    private static boolean isUnquoted(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || "_-.+".indexOf(c) >= 0;
    }

    // Consumes a ',' if there is one; false when the container should end here.
    private boolean separator() {
        this.skipWhitespace();
        if (this.peek() == ',') {
            this.cursor++;
            this.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        this.skipWhitespace();
        if (this.peek() != c) {
            throw this.error("Expected '" + c + "'");
        }
        this.cursor++;
    }

    private char peek() {
        return this.cursor < this.input.length() ? this.input.charAt(this.cursor) : '\0';
    }

    private void skipWhitespace() {
        while (this.cursor < this.input.length() && Character.isWhitespace(this.input.charAt(this.cursor))) {
            this.cursor++;
        }
    }

    // Brigadier-style message: what went wrong, then the input up to the cursor.
    private CommandSyntaxException error(String message) {
        int from = Math.max(0, this.cursor - 10);
        return new CommandSyntaxException(message + " at position " + this.cursor + ": "
                + (from > 0 ? "..." : "") + this.input.substring(from, Math.min(this.cursor, this.input.length()))
                + "<--[HERE]");
    }
}
