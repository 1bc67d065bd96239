package main.walksy.lib.core.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import main.walksy.lib.core.WalksyLib;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public final class WalksyLibClientCommands {

    private static final List<Registration> REGISTRY = new ArrayList<>();
    // Every command name and alias claimed so far, so a second registration of the same
    // name (whose tree would be merged into the first) gets reported.
    private static final Set<String> CLAIMED = new LinkedHashSet<>();
    private static boolean listenerRegistered;

    private WalksyLibClientCommands() {
    }

    public static void register(String name, Consumer<LiteralArgumentBuilder<FabricClientCommandSource>> body) {
        register(name, List.of(), body);
    }

    public static void register(String name, List<String> aliases, Consumer<LiteralArgumentBuilder<FabricClientCommandSource>> body) {
        REGISTRY.add(new Registration(name, List.copyOf(aliases), body));
        claim(name);
        for (String alias : aliases) {
            claim(alias);
        }
        ensureListener();
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name,
                                                                                     ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    private static void claim(String name) {
        if (!CLAIMED.add(name)) {
            WalksyLib.getLogger().err("Client command /" + name + " is registered twice (the two trees will be merged)");
        }
    }

    private static void ensureListener() {
        if (listenerRegistered) {
            return;
        }
        listenerRegistered = true;
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            for (Registration registration : REGISTRY) {
                registration.addTo(dispatcher);
            }
        });
    }

    private record Registration(String name, List<String> aliases,
                                Consumer<LiteralArgumentBuilder<FabricClientCommandSource>> body) {

        private void addTo(CommandDispatcher<FabricClientCommandSource> dispatcher) {
            LiteralArgumentBuilder<FabricClientCommandSource> root = WalksyLibClientCommands.literal(name);
            body.accept(root);

            // Register the real tree once and point the aliases at its node, so an alias
            // runs through the same tree as the main name.
            LiteralCommandNode<FabricClientCommandSource> node = dispatcher.register(root);
            for (String alias : aliases) {
                LiteralArgumentBuilder<FabricClientCommandSource> redirect = WalksyLibClientCommands.literal(alias)
                        .redirect(node);
                // The redirect node copies its target's children but not its executor, so
                // /alias alone would report an unknown command instead of doing the thing.
                if (node.getCommand() != null) {
                    redirect.executes(node.getCommand());
                }
                dispatcher.register(redirect);
            }
        }
    }
}
