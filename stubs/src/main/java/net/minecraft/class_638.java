// Stand-in for Minecraft's class_638 (ClientWorld): only the members WalksyLib calls.
// The client's world and the entities in it.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class class_638 extends class_1937 {
    private final class_634 networkHandler;
    private final Map<Integer, class_1297> entities = new LinkedHashMap<>();

    public class_638(class_634 networkHandler) {
        this.networkHandler = networkHandler;
    }

    // addEntity
    public void method_53875(class_1297 entity) {
        this.entities.put(entity.method_5628(), entity);
    }

    @Override
    @Nullable
    public class_1297 method_8469(int id) {
        return this.entities.get(id);
    }

    @Override
    public List<class_742> method_18456() {
        // Unlike Minecraft, which returns the world's live player list, this stub builds a fresh
        // list each call by scanning entities.
        List<class_742> players = new ArrayList<>();
        for (class_1297 entity : this.entities.values()) {
            if (entity instanceof class_742 player) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public class_5455 method_30349() {
        return this.networkHandler.method_29091();
    }
}
