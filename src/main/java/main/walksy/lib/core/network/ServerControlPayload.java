/*
 * Carries per-mod control entries and lifted entries from the server as a custom payload. Writing
 * emits the protocol number, then a count and one length-prefixed record per entry, then the same
 * for lifted entries. Decoding copies the remaining bytes, checks the protocol, bounds every
 * count, string and record length, and turns any failure into the shared unreadable instance. The
 * static count and record helpers are also used by ServerHelloPayload.
 */
package main.walksy.lib.core.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record ServerControlPayload(
        boolean readable,
        List<ServerControlPayload.Entry> entries,
        List<ServerControlPayload.Lifted> lifted
) implements class_8710 {
    /**
     * Written first by both payloads; a control payload whose first number differs decodes as
     * unreadable.
     */
    public static final int PROTOCOL = 4;
    public static final class_8710.class_9154<ServerControlPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("walksylib", "control"));
    public static final class_9139<class_2540, ServerControlPayload> CODEC =
            class_9139.method_56438((value, buf) -> value.write(buf), wire -> read(wire));

    /**
     * Upper bound for every count read through boundedCount, whether entries, features or lifted
     * items.
     */
    static final int MAX_ENTRIES = 512;
    static final int MAX_ID_LENGTH = 128;
    static final int MAX_REASON_LENGTH = 512;

    /**
     * Returned by read for a protocol mismatch or any malformed input; readable is false and both
     * lists are empty.
     */
    private static final ServerControlPayload UNREADABLE = new ServerControlPayload(false, List.of(), List.of());

    public ServerControlPayload {
        // List.copyOf makes the lists unmodifiable and rejects a null list or null elements.
        entries = List.copyOf(entries);
        lifted = List.copyOf(lifted);
    }

    @Override
    public class_8710.class_9154<ServerControlPayload> method_56479() {
        return TYPE;
    }

    private void write(class_2540 buf) {
        buf.method_10804(PROTOCOL);
        buf.method_10804(this.entries.size());
        for (Entry entry : this.entries) {
            // Each entry is its own length-prefixed record, and each feature is a record nested
            // inside it, so the reader can slice exactly one entry at a time.
            writeRecord(buf, body -> {
                body.method_10814(entry.modId());
                body.method_52964(entry.disableMod());
                body.method_10814(entry.reason());
                body.method_10804(entry.features().size());
                for (Feature feature : entry.features()) {
                    writeRecord(body, inner -> {
                        inner.method_10814(feature.id());
                        inner.method_10814(feature.reason());
                    });
                }
            });
        }
        buf.method_10804(this.lifted.size());
        for (Lifted lifted : this.lifted) {
            writeRecord(buf, body -> {
                body.method_10814(lifted.modId());
                body.method_10814(lifted.feature());
                body.method_10814(lifted.reason());
            });
        }
    }

    private static ServerControlPayload read(class_2540 wire) {
        // Drain the whole payload first so a malformed one never leaves bytes behind on the wire.
        byte[] bytes = new byte[wire.readableBytes()];
        wire.method_52979(bytes);
        // Decoding works on this copy, so the wire buffer is fully consumed whether or not parsing
        // succeeds.
        class_2540 buf = new class_2540(Unpooled.wrappedBuffer(bytes));
        try {
            if (buf.method_10816() != PROTOCOL) {
                return UNREADABLE;
            }
            int count = boundedCount(buf);
            List<Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // The record slice bounds the reads below; any extra bytes at the end of a record
                // are skipped because buf has already moved past the whole declared length.
                class_2540 mod = readRecord(buf);
                String modId = mod.method_10800(MAX_ID_LENGTH);
                boolean disableMod = mod.readBoolean();
                String reason = mod.method_10800(MAX_REASON_LENGTH);
                int featureCount = boundedCount(mod);
                List<Feature> features = new ArrayList<>(featureCount);
                for (int j = 0; j < featureCount; j++) {
                    class_2540 feature = readRecord(mod);
                    features.add(new Feature(feature.method_10800(MAX_ID_LENGTH), feature.method_10800(MAX_REASON_LENGTH)));
                }
                entries.add(new Entry(modId, disableMod, reason, features));
            }
            List<Lifted> lifted = new ArrayList<>();
            // The lifted section is optional: a payload that ends right after the entries decodes
            // with an empty lifted list.
            if (buf.isReadable()) {
                int liftedCount = boundedCount(buf);
                for (int i = 0; i < liftedCount; i++) {
                    class_2540 entry = readRecord(buf);
                    lifted.add(new Lifted(entry.method_10800(MAX_ID_LENGTH), entry.method_10800(MAX_ID_LENGTH), entry.method_10800(MAX_REASON_LENGTH)));
                }
            }
            return new ServerControlPayload(true, entries, lifted);
        } catch (RuntimeException malformed) {
            return UNREADABLE;
        } finally {
            // Releases the copied buffer; record slices share its memory but are no longer used,
            // and the decoded records hold only strings and booleans.
            buf.release();
        }
    }

    static int boundedCount(class_2540 buf) {
        int count = buf.method_10816();
        // Example: a count of 600 throws, so list capacities and loop lengths stay at 512 or less.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("count " + count + " out of range");
        }
        return count;
    }

    static class_2540 readRecord(class_2540 buf) {
        int length = buf.method_10816();
        // Example: a declared length of 10 with only 6 bytes left throws instead of reading past
        // the end. The returned slice shares memory with buf.
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalArgumentException("record length " + length + " out of range");
        }
        return new class_2540(buf.readSlice(length));
    }

    // Writes the body as a length-prefixed record.
    static void writeRecord(class_2540 buf, Consumer<class_2540> writer) {
        // The body goes to a temporary buffer first because its size must be known before the
        // length prefix is written; nested calls finish inner lengths first.
        class_2540 body = new class_2540(Unpooled.buffer());
        try {
            writer.accept(body);
            buf.method_10804(body.readableBytes());
            buf.method_52975(body);
        } finally {
            // Released even when the writer throws.
            body.release();
        }
    }

    public record Entry(String modId, boolean disableMod, String reason, List<Feature> features) {
        public Entry {
            features = List.copyOf(features);
        }
    }

    public record Feature(String id, String reason) {
    }

    public record Lifted(String modId, String feature, String reason) {
    }
}
