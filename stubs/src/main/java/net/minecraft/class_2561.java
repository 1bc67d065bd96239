// Stand-in for Minecraft's class_2561 (Text): only the members WalksyLib calls.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message, class_5348 {
    // literal
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    // translatable: no language files in the stand-in, so the key shows as vanilla shows a missing translation.
    static class_5250 method_43471(String key) {
        return new class_5250(key);
    }

    // empty
    static class_5250 method_43473() {
        return new class_5250("");
    }
}
