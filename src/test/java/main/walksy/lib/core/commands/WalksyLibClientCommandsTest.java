/*
 * Checks that a command registered through WalksyLibClientCommands.register with an alias list
 * answers under both its own name and the alias, subcommands included. The test registers first
 * and only then builds a dispatcher and fires the Fabric registration callback on it, so the
 * command can reach the dispatcher only through that callback. Each branch appends to the shared
 * ran list and returns its own number, which shows which branch ran.
 */
package main.walksy.lib.core.commands;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WalksyLibClientCommandsTest {

    /**
     * A source whose feedback and error calls do nothing, so commands can run with no game client
     * behind them.
     */
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(class_2561 message) {
        }

        @Override
        public void sendError(class_2561 message) {
        }
    };

    private final List<String> ran = new ArrayList<>();

    // Fabric's part: a fresh dispatcher handed to the registration callback, as on joining a world.
    private static CommandDispatcher<FabricClientCommandSource> dispatcher() {
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        return dispatcher;
    }

    @Test
    void anAliasRunsTheSameCommand() throws Exception {
        WalksyLibClientCommands.register("wltestcount", List.of("wltc"), root -> root
                .executes(context -> ran.add("count") ? 1 : 0)
                .then(WalksyLibClientCommands.literal("reset").executes(context -> ran.add("reset") ? 2 : 0)));
        CommandDispatcher<FabricClientCommandSource> dispatcher = dispatcher();

        assertEquals(1, dispatcher.execute("wltc", SOURCE));
        assertEquals(2, dispatcher.execute("wltc reset", SOURCE));
        dispatcher.execute("wltestcount", SOURCE);
        dispatcher.execute("wltestcount reset", SOURCE);
        assertEquals(List.of("count", "reset", "count", "reset"), ran);
    }

}
