// Stand-in for Minecraft's class_2487 (NbtCompound): only the members WalksyLib calls.
// A tag mapping names to tags, in insertion order.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public final class class_2487 implements class_2520 {
    // Keys printed without quotes.
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    // getKeys
    public Set<String> method_10541() {
        return this.entries.keySet();
    }

    // contains
    public boolean method_10545(String key) {
        return this.entries.containsKey(key);
    }

    // remove
    public void method_10551(String key) {
        this.entries.remove(key);
    }

    // copy
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        this.entries.forEach((key, value) -> copy.entries.put(key, value.method_10707()));
        return copy;
    }

    @Override
    public class_2520 method_10707() {
        return this.method_10553();
    }

    // getCompound: the compound under the key, or a new empty one.
    public class_2487 method_10562(String key) {
        return this.entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    // put: returns the previous tag.
    @Nullable
    public class_2520 method_10566(String key, class_2520 element) {
        return this.entries.put(key, element);
    }

    // putInt
    public void method_10569(String key, int value) {
        this.entries.put(key, new class_2514(value));
    }

    // get
    @Nullable
    public class_2520 method_10580(String key) {
        return this.entries.get(key);
    }

    // isEmpty
    public boolean method_33133() {
        return this.entries.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2487 compound && this.entries.equals(compound.entries);
    }

    @Override
    public int hashCode() {
        return this.entries.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", "{", "}");
        this.entries.forEach((key, value) -> out.add(
                (SIMPLE_KEY.matcher(key).matches() ? key : class_2519.method_10706(key)) + ":" + value));
        return out.toString();
    }
}
