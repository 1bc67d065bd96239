package main.walksy.lib.core.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.platform.WLNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * The client half of server control: on join it tells the server what it may switch off
 * ({@code walksylib:hello}); the server answers with {@code walksylib:control} payloads that switch
 * opt-outs off or lift them again. Leaving the server switches everything back on.
 */
public final class ServerControlNetworking {

    private final ServerOptOuts optOuts;
    // Filled by the network receiver, applied on the client thread at the end of a tick.
    private final Queue<ServerControlPayload> received = new ConcurrentLinkedQueue<>();
    private boolean helloPending;

    public ServerControlNetworking(ServerOptOuts optOuts) {
        this.optOuts = optOuts;
    }

    public void register() {
        WLNetworking.registerServerbound(ServerHelloPayload.TYPE, ServerHelloPayload.CODEC);
        WLNetworking.registerClientbound(ServerControlPayload.TYPE, ServerControlPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ServerControlPayload.TYPE, (payload, context) -> receive(payload));
    }

    // Network thread: queue it for the next tick.
    void receive(ServerControlPayload payload) {
        received.add(payload);
    }

    public void onJoinedServer() {
        this.helloPending = true;
    }

    public void onLeftServer() {
        this.helloPending = false;
        received.clear();
        for (ServerOptOuts.Row row : optOuts.all()) row.optOut().clear();
    }

    public void tick() {
        if (helloPending) {
            helloPending = false;
            List<ServerHelloPayload.Entry> entries = new ArrayList<>();
            for (ServerOptOuts.Row row : optOuts.all()) {
                entries.add(new ServerHelloPayload.Entry(row.modId(), row.displayName(),
                        row.optOut().allowsWholeMod(), row.optOut().features()));
            }
            ClientPlayNetworking.send(new ServerHelloPayload(entries));
        }
        for (ServerControlPayload payload; (payload = received.poll()) != null; ) apply(payload);
    }

    private void apply(ServerControlPayload payload) {
        if (!payload.readable()) {
            WalksyLib.getLogger().err("Ignored a walksylib:control payload that is not protocol "
                    + ServerControlPayload.PROTOCOL + " or is malformed");
            return;
        }
        for (ServerControlPayload.Entry entry : payload.entries()) {
            ServerOptOuts.Row row = optOuts.find(entry.modId());
            if (row == null) continue;
            if (entry.disableMod()) row.optOut().disableMod(entry.reason());
            for (ServerControlPayload.Feature feature : entry.features()) {
                row.optOut().disableFeature(feature.id(), feature.reason());
            }
        }
        for (ServerControlPayload.Lifted lifted : payload.lifted()) {
            ServerOptOuts.Row row = optOuts.find(lifted.modId());
            if (row != null) row.optOut().lift(lifted.feature());
        }
    }
}
