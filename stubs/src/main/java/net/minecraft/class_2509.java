// Stand-in for Minecraft's class_2509 (NbtOps): only the members WalksyLib calls.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509(); // INSTANCE

    protected class_2509() {
    }

    // getNumberValue
    public DataResult<Number> method_10645(class_2520 element) {
        return element instanceof class_2514 number ? DataResult.success(number.method_10702())
                : DataResult.error(() -> "Not a number");
    }
}
