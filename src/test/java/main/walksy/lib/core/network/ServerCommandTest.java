/*
 * Runs the client command walksylib server through the test's own Brigadier dispatcher and checks
 * the listing it prints at three points. It is checked before any payload, after a control payload
 * switches off the test mod and zoom, and after zoom is lifted. Registration happens once for the
 * class, and each test ends with onLeftServer so switched-off state does not carry over.
 */
package main.walksy.lib.core.network;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.commands.WalksyLibCommands;
import main.walksy.lib.core.mods.ModEntryPointList;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServerCommandTest {

    /**
     * Owned by the test, so the commands are registered into it directly instead of into a running
     * client.
     */
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();
    private static ServerControlNetworking network;

    @BeforeAll
    static void registerTheCommandsAndTheMods() {
        // The library's opt-out registry is shared; another test class in the same JVM may already
        // have registered the mods, and the find check keeps wltestmod from being registered
        // twice.
        ServerOptOuts optOuts = WalksyLib.getInstance().getServerOptOuts();
        if (optOuts.find("wltestmod") == null) {
            ModEntryPointList mods = new ModEntryPointList();
            mods.retrieve();
            mods.getMods().forEach(optOuts::register);
        }
        network = new ServerControlNetworking(optOuts);
        WalksyLibCommands.register();
        // Fires the Fabric registration event directly into the test dispatcher, with null for the
        // command registry access argument.
        ClientCommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, null);
    }

    @AfterEach
    void leave() {
        network.onLeftServer();
    }

    // Runs "/walksylib server" and returns the lines it printed, without the "WalksyLib | " prefix.
    private static List<String> serverCommand() throws Exception {
        List<String> lines = new ArrayList<>();
        // Only feedback and errors are overridden; every printed line is collected in order.
        DISPATCHER.execute("walksylib server", new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                // Drops a leading WalksyLib | so the assertions compare only the message text.
                lines.add(message.getString().replaceFirst("^WalksyLib \\| ", ""));
            }

            @Override
            public void sendError(class_2561 message) {
                // Errors are kept in the same list with a marker, so an unexpected error shows up
                // when an assertion fails.
                lines.add("[error] " + message.getString());
            }
        });
        return lines;
    }

    @Test
    void theServerCommandShowsWhatAControlPayloadSwitchedOff() throws Exception {
        List<String> before = serverCommand();
        // The mod row follows the Servers can switch off: heading, and its feature rows are
        // indented two more spaces below it.
        assertEquals("  WalksyLib Test Mod [whole mod: on]", before.get(before.indexOf("Servers can switch off:") + 1));
        assertEquals("    zoom on", before.get(before.indexOf("  WalksyLib Test Mod [whole mod: on]") + 1));

        // Handed to receive without going through the codec; tick is what applies it.
        network.receive(new ServerControlPayload(true, List.of(new ServerControlPayload.Entry("wltestmod", true,
                "No mods in ranked", List.of(new ServerControlPayload.Feature("zoom", "zoom is unfair")))), List.of()));
        network.tick();
        List<String> after = serverCommand();
        // The reason follows the row after a dash; row is reused below because lifting zoom
        // changes that line's text but not the number of lines.
        int row = after.indexOf("  WalksyLib Test Mod [whole mod: off (server)] - No mods in ranked");
        assertEquals("    zoom off (server) - zoom is unfair", after.get(row + 1));
        assertEquals("    autoclicker on", after.get(row + 2));

        // A Lifted entry naming zoom with an empty reason restores only that feature, while the
        // whole mod stays off.
        network.receive(new ServerControlPayload(true, List.of(),
                List.of(new ServerControlPayload.Lifted("wltestmod", "zoom", ""))));
        network.tick();
        assertEquals("    zoom on", serverCommand().get(row + 1));
    }
}
