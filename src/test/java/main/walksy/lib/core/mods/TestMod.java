/*
 * Defines the test mod wltestmod. Static fields hold the live option values, and the Config built
 * once in CONFIG reads and writes them through getter and setter lambdas. The nested Settings and
 * ServerSwitches suppliers return the shared CONFIG and OPT_OUT, so tests can compare what the
 * library received with these fields by identity. All state is static, so a value changed by one
 * test stays visible to later tests in the same JVM.
 */
package main.walksy.lib.core.mods;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.network.ServerOptOut;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.teams.TeamOption;

import net.minecraft.class_2960;

/**
 * The mod "wltestmod" of the tests' fabric.mod.json: a mod that uses WalksyLib through its
 * {@code walksylib} entrypoints (a config with a HUD element and server opt-outs).
 */
public final class TestMod {

    /**
     * Backs the Enabled option; ModEntryPointListTest flips it between a save and a load to see
     * the saved value come back.
     */
    public static boolean enabled;
    // Values of the options the panel tests drive.
    public static String nickname = "";
    /**
     * Starts equal to the default list passed to ofStringList below.
     */
    public static List<String> friends = List.of("Alex", "Steve");
    public static WLColor accent = new WLColor(255, 0, 0);
    /**
     * Serves as both the starting banner value and the Banner option's default.
     */
    public static final class_2960 DEFAULT_BANNER = class_2960.method_60655("wltestmod", "textures/banner.png");
    public static class_2960 banner = DEFAULT_BANNER;

    /**
     * Draws nothing but reports a size that grows linearly with scale, for example 40 by 10 at
     * scale 1 and 80 by 20 at scale 2.
     */
    public static final HudElement CLOCK = new HudElement() {
        @Override
        public void render(WLGraphics2D graphics, float x, float y, float scale, boolean editing) {
        }

        @Override
        public float width(float scale) {
            return 40f * scale;
        }

        @Override
        public float height(float scale) {
            return 10f * scale;
        }
    };

    /**
     * Declares zoom and autoclicker as the features a server may switch off; the networking tests
     * rely on a name outside this list, such as undeclared, having no effect.
     */
    public static final ServerOptOut OPT_OUT = new ServerOptOut(true, List.of("zoom", "autoclicker"));

    // One setting per global team; it follows the team through renames on the Teams page.
    public static final TeamOption<Integer> TEAM_SIZE = new TeamOption<>(team -> {
        // A one-element array gives the lambdas a mutable holder, since a captured local must be
        // effectively final; each call of this factory makes its own array, so teams do not share
        // a size.
        int[] size = {1};
        return Options.ofNumber("Size", () -> size[0], 1, value -> size[0] = value).build();
    });

    /**
     * Built during class initialization, so the temp directory is made the first time TestMod is
     * used and the same file serves the whole run.
     */
    public static final Config CONFIG = Config.builder()
            .path(configFile())
            .updateUrl("https://modrinth.com/mod/wltestmod")
            .category(Category.builder("General")
                    .option(Options.ofBoolean("Enabled", () -> enabled, false, value -> enabled = value).build())
                    .option(Options.ofHudSpace("Clock", CLOCK).build())
                    .option(Options.ofString("Nickname", () -> nickname, "", value -> nickname = value).build())
                    .option(Options.ofStringList("Friends", () -> friends, List.of("Alex", "Steve"), value -> friends = value).build())
                    .option(Options.ofColor("Accent", () -> accent, new WLColor(255, 0, 0), value -> accent = value).build())
                    .option(Options.ofTexture("Banner", () -> banner, DEFAULT_BANNER, value -> banner = value).build())
                    .option(Options.ofTeams(TEAM_SIZE).build())
                    .option(Options.ofPixelGridAnimation("Badge", PixelGridAnimation::new, new PixelGridAnimation(), value -> { }).build())
                    .build())
            .build();

    /**
     * Holds only static members and is never instantiated.
     */
    private TestMod() {
    }

    // Kept out of any game folder, which the tests change.
    private static Path configFile() {
        try {
            // Creates a new uniquely named temp directory and only resolves the JSON path inside
            // it; the file itself is not created here.
            return Files.createTempDirectory("wltestmod").resolve("wltestmod.json");
        } catch (IOException e) {
            // Rethrown unchecked because this runs inside a static field initializer, which cannot
            // throw a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Entrypoint supplier that returns the one shared CONFIG on every call, so the library and the
     * tests see the same object.
     */
    public static final class Settings implements Supplier<Config> {
        @Override
        public Config get() {
            return CONFIG;
        }
    }

    /**
     * Entrypoint supplier that returns the one shared OPT_OUT, which the networking tests then
     * inspect directly.
     */
    public static final class ServerSwitches implements Supplier<ServerOptOut> {
        @Override
        public ServerOptOut get() {
            return OPT_OUT;
        }
    }
}
