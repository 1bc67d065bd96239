/*
 * Sends a list of mods, each with an id, a display name, a whole-mod flag and feature ids, as a
 * custom payload. It uses the same layout and helpers as ServerControlPayload: protocol number, a
 * bounded count, then one length-prefixed record per mod with a nested record per feature. Unlike
 * the control payload, decoding reads the wire directly, ignores the protocol number and lets
 * malformed input throw.
 */
package main.walksy.lib.core.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record ServerHelloPayload(List<ServerHelloPayload.Entry> mods) implements class_8710 {
    public static final class_8710.class_9154<ServerHelloPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("walksylib", "hello"));
    public static final class_9139<class_2540, ServerHelloPayload> CODEC =
            class_9139.method_56438((value, buf) -> value.write(buf), wire -> read(wire));

    public ServerHelloPayload {
        // Copies into an unmodifiable list; a null list or element is rejected.
        mods = List.copyOf(mods);
    }

    @Override
    public class_8710.class_9154<ServerHelloPayload> method_56479() {
        return TYPE;
    }

    private void write(class_2540 buf) {
        buf.method_10804(ServerControlPayload.PROTOCOL);
        buf.method_10804(this.mods.size());
        for (Entry entry : this.mods) {
            ServerControlPayload.writeRecord(buf, body -> {
                body.method_10814(entry.modId());
                body.method_10814(entry.displayName());
                body.method_52964(entry.wholeMod());
                body.method_10804(entry.features().size());
                for (String feature : entry.features()) {
                    ServerControlPayload.writeRecord(body, inner -> inner.method_10814(feature));
                }
            });
        }
    }

    private static ServerHelloPayload read(class_2540 buf) {
        // Protocol version, not checked here.
        buf.method_10816();
        // Out-of-range counts or record lengths throw IllegalArgumentException here, with no
        // fallback instance.
        int count = ServerControlPayload.boundedCount(buf);
        List<Entry> mods = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            class_2540 mod = ServerControlPayload.readRecord(buf);
            String modId = mod.method_10800(ServerControlPayload.MAX_ID_LENGTH);
            // The display name is capped at the reason length, not the id length.
            String displayName = mod.method_10800(ServerControlPayload.MAX_REASON_LENGTH);
            boolean wholeMod = mod.readBoolean();
            int featureCount = ServerControlPayload.boundedCount(mod);
            List<String> features = new ArrayList<>(featureCount);
            for (int j = 0; j < featureCount; j++) {
                // Each feature is a record holding a single string.
                features.add(ServerControlPayload.readRecord(mod).method_10800(ServerControlPayload.MAX_ID_LENGTH));
            }
            mods.add(new Entry(modId, displayName, wholeMod, features));
        }
        // Skips whatever follows the last mod record, so no bytes are left unread on the wire.
        buf.method_52994(buf.readableBytes());
        return new ServerHelloPayload(mods);
    }

    public record Entry(String modId, String displayName, boolean wholeMod, List<String> features) {
        public Entry {
            features = List.copyOf(features);
        }
    }
}
