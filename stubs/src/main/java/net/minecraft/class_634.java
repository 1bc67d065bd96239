// Stand-in for Minecraft's class_634 (ClientPlayNetworkHandler): only the members WalksyLib calls.
package net.minecraft;

import java.util.Collection;
import java.util.List;

public class class_634 implements class_2602 {
    private final class_5455.class_6890 registryManager;
    private final List<class_640> playerList;

    // The stand-in game passes what the join handshake would have delivered.
    public class_634(class_5455.class_6890 registryManager, Collection<class_640> playerList) {
        this.registryManager = registryManager;
        this.playerList = List.copyOf(playerList);
    }

    // getPlayerList
    public Collection<class_640> method_2880() {
        return this.playerList;
    }

    // getRegistryManager
    public class_5455.class_6890 method_29091() {
        return this.registryManager;
    }

    // unloadWorld: the stand-in game owns the world's lifetime.
    public void method_47658() {
    }

    // The stand-in game makes the calls this packet would trigger itself; vanilla's world updates are not modelled.
    @Override
    public void method_11120(class_2678 packet) {
    }
}
