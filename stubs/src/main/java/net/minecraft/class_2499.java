// Stand-in for Minecraft's class_2499 (NbtList): only the members WalksyLib calls.
// A list tag; also holds the typed arrays ([B;..], [I;..], [L;..]).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public final class class_2499 extends class_2483<class_2520> {
    private final List<class_2520> value = new ArrayList<>();
    // 'B', 'I' or 'L' for a typed array, 0 for a plain list.
    private final char arrayType;

    public class_2499() {
        this((char) 0);
    }

    class_2499(char arrayType) {
        this.arrayType = arrayType;
    }

    // get
    public class_2520 method_10534(int index) {
        return this.value.get(index);
    }

    @Override
    public class_2520 get(int index) {
        return this.value.get(index);
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        return this.value.set(index, element);
    }

    @Override
    public void add(int index, class_2520 element) {
        this.value.add(index, element);
    }

    @Override
    public class_2520 remove(int index) {
        return this.value.remove(index);
    }

    @Override
    public int size() {
        return this.value.size();
    }

    @Override
    public class_2499 method_10707() {
        class_2499 copy = new class_2499(this.arrayType);
        for (class_2520 element : this.value) {
            copy.add(element.method_10707());
        }
        return copy;
    }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", this.arrayType == 0 ? "[" : "[" + this.arrayType + ";", "]");
        for (class_2520 element : this.value) {
            out.add(element.toString());
        }
        return out.toString();
    }
}
