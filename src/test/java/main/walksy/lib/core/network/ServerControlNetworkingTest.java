/*
 * Tests ServerControlNetworking with its own ServerOptOuts. Payloads pass through the real codec,
 * are queued by receive and applied only on tick, are lifted per mod or per feature, and are
 * cleared by onLeftServer. It also checks the hello sent after joining the test server, and that a
 * payload with an unknown protocol changes nothing. The registered mods come from the classpath,
 * so the state checked is the static TestMod.OPT_OUT.
 */
package main.walksy.lib.core.network;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import main.walksy.lib.StandInClient;
import main.walksy.lib.core.mods.ModEntryPointList;
import main.walksy.lib.core.mods.TestMod;

import net.minecraft.class_2540;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerControlNetworkingTest {

    /**
     * Separate from the library instance's registry, but because it registers the same mods it
     * drives the same TestMod.OPT_OUT object.
     */
    private static final ServerOptOuts OPT_OUTS = new ServerOptOuts();
    private static final ServerControlNetworking NETWORK = new ServerControlNetworking(OPT_OUTS);

    @BeforeAll
    static void registerTheMods() {
        // Registers every mod found, so the test mod's opt-out can be found under the id
        // wltestmod.
        ModEntryPointList mods = new ModEntryPointList();
        mods.retrieve();
        mods.getMods().forEach(OPT_OUTS::register);
    }

    @AfterEach
    void leave() {
        NETWORK.onLeftServer();
    }

    /**
     * Builds a wltestmod entry with one reason per feature, for example zoom gets zoom is unfair.
     */
    private static ServerControlPayload.Entry switchOff(boolean wholeMod, String... features) {
        return new ServerControlPayload.Entry("wltestmod", wholeMod, "No mods in ranked",
                Arrays.stream(features).map(f -> new ServerControlPayload.Feature(f, f + " is unfair")).toList());
    }

    // Over the wire as the server sends it, into the receiver.
    private static void fromServer(ServerControlPayload payload) {
        // Encoding into a buffer and decoding from it checks that the codec round-trips before the
        // payload reaches receive.
        class_2540 buf = new class_2540(Unpooled.buffer());
        ServerControlPayload.CODEC.encode(buf, payload);
        NETWORK.receive(ServerControlPayload.CODEC.decode(buf));
    }

    @Test
    void aServerSwitchesOffLiftsAndLeavingClears() {
        ServerOptOut optOut = TestMod.OPT_OUT;
        fromServer(new ServerControlPayload(true, List.of(switchOff(true, "zoom", "undeclared")), List.of()));
        assertFalse(optOut.isModDisabled(), "applied on the client tick, not on the network thread");

        NETWORK.tick();
        assertTrue(optOut.isModDisabled());
        assertEquals("No mods in ranked", optOut.modReason());
        assertTrue(optOut.isFeatureDisabled("zoom"));
        assertEquals("zoom is unfair", optOut.featureReason("zoom"));
        assertFalse(optOut.isFeatureDisabled("autoclicker"));
        // undeclared is not in OPT_OUT's feature list, so naming it has no effect.
        assertFalse(optOut.isFeatureDisabled("undeclared"));

        // An empty feature name lifts only the whole-mod switch; zoom stays off.
        fromServer(new ServerControlPayload(true, List.of(),
                List.of(new ServerControlPayload.Lifted("wltestmod", "", "ranked is over"))));
        NETWORK.tick();
        assertFalse(optOut.isModDisabled());
        assertTrue(optOut.isFeatureDisabled("zoom"));

        // Leaving clears the remaining features and their reasons, so zoom's reason becomes empty.
        NETWORK.onLeftServer();
        assertFalse(optOut.isFeatureDisabled("zoom"));
        assertEquals("", optOut.featureReason("zoom"));
    }

    @Test
    void joiningSendsTheHelloOnTheNextTick() throws Exception {
        class_310 client = StandInClient.get();
        // Captures stdout, where the server prints what it receives; the finally block restores
        // stdout and disconnects even if joining fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            client.join();
            // The hello is expected on the first tick after joining, not during join itself.
            client.method_1574();
        } finally {
            System.setOut(out);
            client.disconnect();
        }
        // The stand-in server prints what it received: the test mod with the features it lets servers switch off.
        assertTrue(printed.toString().contains("[server] received walksylib:hello"), printed.toString());
        // The feature name appears in the output as hex of its bytes, so the expected text is
        // hex-encoded the same way.
        assertTrue(printed.toString().contains(HexFormat.of().formatHex("autoclicker".getBytes())), printed.toString());
    }

    @Test
    void anUnreadableControlPayloadChangesNothing() {
        class_2540 buf = new class_2540(Unpooled.buffer());
        // Writes a protocol number one past ServerControlPayload.PROTOCOL, followed by a 0, so the
        // codec meets a version it does not support.
        buf.method_10804(ServerControlPayload.PROTOCOL + 1);
        buf.method_10804(0);
        ServerControlPayload unreadable = ServerControlPayload.CODEC.decode(buf);
        // Decoding yields a payload marked unreadable instead of throwing.
        assertFalse(unreadable.readable());

        NETWORK.receive(unreadable);
        NETWORK.tick();
        // After receive and tick the test mod is still on, so the unreadable payload changed
        // nothing.
        assertFalse(TestMod.OPT_OUT.isModDisabled());
    }
}
