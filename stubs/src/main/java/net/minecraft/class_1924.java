// Stand-in for Minecraft's class_1924 (EntityView): only the members WalksyLib calls.
package net.minecraft;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface class_1924 {
    // getPlayers
    List<? extends class_1657> method_18456();

    // getPlayerByUuid
    @Nullable
    default class_1657 method_18470(UUID uuid) {
        for (class_1657 player : this.method_18456()) {
            if (uuid.equals(player.method_5667())) {
                return player;
            }
        }
        return null;
    }
}
