/*
 * Registers the client command "walksylib" and implements its three forms. The bare command opens
 * the panel screen, "hud" opens the HUD editor when there is something to move, and "server"
 * prints the server opt-out rows: for each mod, whether the whole mod and each listed feature is
 * on or switched off by the server, with any reason. Screens are opened through WLClient.schedule
 * rather than directly. Every chat line goes through send, which puts the styled TITLE prefix in
 * front.
 */
package main.walksy.lib.core.commands;

import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.hud.HudEditScreen;
import main.walksy.lib.core.network.ServerOptOut;
import main.walksy.lib.core.network.ServerOptOuts;
import main.walksy.lib.core.platform.WLClient;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

public final class WalksyLibCommands {

    private static final String TITLE = "WalksyLib";
    /**
     * Style value applied to the TITLE text in prefix; it is built once and reused for every
     * message.
     */
    private static final class_5251 PASTEL_PINK = class_5251.method_27717(0xFFB6C1);

    private WalksyLibCommands() {
    }

    public static void register() {
        // In the Brigadier tree, "/walksylib" runs openPanel, "/walksylib hud" runs openHud and
        // "/walksylib server" runs listServerOptOuts. None of them takes arguments.
        WalksyLibClientCommands.register("walksylib", root -> root
                .executes(WalksyLibCommands::openPanel)
                .then(WalksyLibClientCommands.literal("hud").executes(WalksyLibCommands::openHud))
                .then(WalksyLibClientCommands.literal("server")
                        .executes(WalksyLibCommands::listServerOptOuts)));
    }

    private static int listServerOptOuts(CommandContext<FabricClientCommandSource> context) {
        List<ServerOptOuts.Row> rows = WalksyLib.getInstance().getServerOptOuts().all();
        // With an empty registry a single notice is sent and 1 is still returned, so the command
        // counts as successful, unlike the empty case in openHud, which returns 0.
        if (rows.isEmpty()) {
            send(context, class_2561.method_43470("No installed mod lets servers switch it off")
                    .method_27692(class_124.field_1068));
            return 1;
        }

        send(context, class_2561.method_43470("Servers can switch off:")
                .method_27692(class_124.field_1080));
        for (ServerOptOuts.Row row : rows) {
            ServerOptOut optOut = row.optOut();

            class_5250 line = class_2561.method_43470("  " + row.displayName())
                    .method_27692(class_124.field_1068);
            // The whole-mod segment appears only for mods that allow it, e.g. "  <name> [whole
            // mod: off (server)] - <reason>". Otherwise the line is just the indented display
            // name.
            if (optOut.allowsWholeMod()) {
                line.method_10852(class_2561.method_43470(" [whole mod: ").method_27692(class_124.field_1063))
                        .method_10852(stateLabel(optOut.isModDisabled()))
                        .method_10852(class_2561.method_43470("]").method_27692(class_124.field_1063))
                        .method_10852(reasonLabel(optOut.modReason()));
            }
            send(context, line);

            // Each feature gets its own line, indented four spaces against the mod's two, with its
            // state and optional reason appended.
            for (String feature : optOut.features()) {
                send(context, class_2561.method_43470("    " + feature + " ")
                        .method_27692(class_124.field_1080)
                        .method_10852(stateLabel(optOut.isFeatureDisabled(feature)))
                        .method_10852(reasonLabel(optOut.featureReason(feature))));
            }
        }
        return 1;
    }

    private static class_2561 reasonLabel(String reason) {
        // A blank reason, whether empty or whitespace only, yields an empty component, so callers
        // can append it unconditionally without leaving a dangling " - ".
        if (reason.isBlank()) {
            return class_2561.method_43473();
        }
        return class_2561.method_43470(" - " + reason).method_27692(class_124.field_1063);
    }

    /**
     * true means the server switched the mod or feature off and shows "off (server)"; false shows
     * "on".
     */
    private static class_2561 stateLabel(boolean disabled) {
        return disabled
                ? class_2561.method_43470("off (server)").method_27692(class_124.field_1061)
                : class_2561.method_43470("on").method_27692(class_124.field_1060);
    }

    private static int openPanel(CommandContext<FabricClientCommandSource> context) {
        // Commands fire from the chat box. Opening the screen on the next client tick
        // avoids fighting the screen that is closing.
        WLClient.schedule(() -> {
            // The current screen is read inside the scheduled task, so the parent is whatever is
            // showing when the task runs, not when the command was typed.
            class_437 parent = WLClient.screen();
            WalksyLibPanelScreen panel = new WalksyLibPanelScreen(parent, TITLE);
            // Called before setScreen, so the panel is already on its all-mods view when it is
            // first shown.
            panel.openOnAllMods();
            WLClient.setScreen(panel);
        });
        return 1;
    }

    private static int openHud(CommandContext<FabricClientCommandSource> context) {
        // Checked right away rather than inside the scheduled task. With nothing to move, the
        // player gets a notice, no screen is scheduled and 0 is returned.
        if (!HudEditScreen.hasAnything()) {
            send(context, class_2561.method_43470("No mod has registered a HUD element to move.")
                    .method_27692(class_124.field_1068));
            return 0;
        }
        // Uses the same deferred pattern as openPanel: the parent screen is read when the task
        // runs.
        WLClient.schedule(() -> WLClient.setScreen(new HudEditScreen(WLClient.screen())));
        return 1;
    }

    private static void send(CommandContext<FabricClientCommandSource> context, class_2561 message) {
        // Every message is the prefix followed by the message, sent through the Fabric client
        // command source's feedback, which shows in the client's own chat.
        context.getSource().sendFeedback(prefix().method_10852(message));
    }

    /**
     * Builds a fresh empty root holding TITLE styled with PASTEL_PINK and then a " | " separator,
     * so a line reads like "WalksyLib | No mod has registered a HUD element to move."
     */
    private static class_5250 prefix() {
        return class_2561.method_43473()
                .method_10852(class_2561.method_43470(TITLE)
                        .method_27696(class_2583.field_24360.method_27703(PASTEL_PINK).method_10982(true)))
                .method_10852(class_2561.method_43470(" | ").method_27692(class_124.field_1068));
    }
}
