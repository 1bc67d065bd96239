// Stand-in for Fabric API's ClientPlayNetworking: receivers for server payloads and sending to the server. The
// stand-in server prints what it receives, and can hand the client a payload (the stand-in game's "control" word).
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static void send(class_8710 payload) {
        if (class_310.method_1551().method_1562() == null) throw new IllegalStateException("Cannot send packets when not in game!");
        class_2540 buf = encode(PayloadTypeRegistry.playC2S(), payload);
        System.out.println("[server] received " + payload.method_56479().comp_2242() + " (" + buf.readableBytes() + " bytes) " + ByteBufUtil.hexDump(buf));
        buf.release();
    }

    // Stand-in only: the server sends a payload; the client decodes it with its codec and hands it to the receiver.
    @SuppressWarnings("unchecked")
    public static void deliver(class_8710 payload) {
        class_310 client = class_310.method_1551();
        if (client.method_1562() == null) throw new IllegalStateException("Not connected to a server");
        class_2540 buf = encode(PayloadTypeRegistry.playS2C(), payload);
        System.out.println("[server] sent " + payload.method_56479().comp_2242() + " (" + buf.readableBytes() + " bytes)");
        class_8710 received = PayloadTypeRegistry.playS2C().codec(payload.method_56479()).decode(buf);
        buf.release();
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (handler == null) {
            System.out.println("[client] no receiver for " + payload.method_56479().comp_2242());
            return;
        }
        handler.receive(received, () -> client);
    }

    private static class_2540 encode(PayloadTypeRegistry<class_2540> registry, class_8710 payload) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        registry.codec(payload.method_56479()).encode(buf, payload);
        return buf;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
