// Stand-in for Minecraft's class_6861 (LifecycledResourceManagerImpl): looks a file up in its packs, last pack first.
package net.minecraft;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

public class class_6861 implements class_6860 {
    private final class_3264 type;
    private final List<class_3262> packs;

    public class_6861(class_3264 type, List<class_3262> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            class_7367<InputStream> opener = packs.get(i).method_14405(type, id);
            if (opener != null) {
                return Optional.of(new class_3298(opener));
            }
        }
        return Optional.empty();
    }

    @Override
    public void close() {
        // Class-path packs hold nothing open.
    }
}
