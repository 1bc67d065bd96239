package example.walksylib;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.value.CroppedTexture;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.network.ServerOptOut;
import main.walksy.lib.core.render.WLGraphics2D;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

import org.lwjgl.glfw.GLFW;

/**
 * A mod using WalksyLib: a box on the HUD that a key toggles, and one option of each kind WalksyLib saves.
 * fabric.mod.json hands {@link Settings} and {@link ServerSwitches} to WalksyLib under the {@code walksylib} entrypoint.
 */
public final class ExampleMod implements ClientModInitializer {

    public enum Shape { SQUARE, WIDE }

    // The feature a server may switch off on its own (the whole mod can be switched off too).
    static final String BOX_FEATURE = "box";
    static final ServerOptOut OPT_OUT = new ServerOptOut(true, List.of(BOX_FEATURE));

    // Local: WalksyLib reads the key itself, only while no screen is open. The player rebinds it in the panel.
    static final WLKeyMapping TOGGLE_BOX = WLKeyMapping.createLocal("Toggle Box", GLFW.GLFW_KEY_B, "WalksyLib Example");

    // The values live in the mod; the options read and write them through their getters and setters.
    static boolean showBox = true;
    static int boxSize = 8;
    static String label = "Hello";
    static List<String> friends = List.of("Steve");
    static List<String> tools = List.of("pickaxe");
    static WLColor boxColor = new WLColor(255, 170, 0);
    static Shape shape = Shape.SQUARE;
    static class_2960 icon = class_2960.method_60655("minecraft", "textures/item/apple.png");
    static CroppedTexture banner = CroppedTexture.NONE;
    static ItemInventory kit = new ItemInventory();
    static PixelGridAnimation badge = new PixelGridAnimation();
    static String mode = "Plain";
    static int outline = 1;
    static List<String> presets = List.of();
    static Map<String, Integer> presetSizes = new HashMap<>();

    static final HudElement BOX = new HudElement() {
        @Override
        public void render(WLGraphics2D graphics, float x, float y, float scale, boolean editing) {
            graphics.fill(x, y, x + width(scale), y + height(scale), boxColor.getRGB(), null);
        }

        @Override
        public float width(float scale) {
            return (shape == Shape.WIDE ? 2 : 1) * boxSize * scale;
        }

        @Override
        public float height(float scale) {
            return boxSize * scale;
        }

        @Override
        public boolean visible() {
            return showBox && !OPT_OUT.isModDisabled() && !OPT_OUT.isFeatureDisabled(BOX_FEATURE);
        }
    };

    static final Config CONFIG = Config.builder()
            .path(FabricLoader.getInstance().getConfigDir().resolve("walksylib_example.json"))
            // A Modrinth project page: WalksyLib checks it at start and offers the update in its panel.
            .updateUrl("https://modrinth.com/mod/walksylib_example")
            .category(Category.builder("General")
                    .option(Options.ofBoolean("Show Box", () -> showBox, true, value -> showBox = value).build())
                    .option(Options.ofNumber("Box Size", () -> boxSize, 8, value -> boxSize = value).range(4, 32).build())
                    .option(Options.ofString("Label", () -> label, "Hello", value -> label = value).build())
                    .option(Options.ofStringList("Friends", () -> friends, List.of("Steve"), value -> friends = value).build())
                    .option(Options.ofSelectionList("Tools", () -> tools, List.of("pickaxe"), value -> tools = value,
                            ListEntries.of(List.of("pickaxe", "axe", "shovel"))).build())
                    .option(Options.ofColor("Box Color", () -> boxColor, new WLColor(255, 170, 0), value -> boxColor = value).build())
                    .option(Options.ofEnum("Shape", () -> shape, Shape.SQUARE, value -> shape = value, Shape.class).build())
                    .option(Options.ofTexture("Icon", () -> icon, class_2960.method_60655("minecraft", "textures/item/apple.png"),
                            value -> icon = value).build())
                    .option(Options.ofCroppedTexture("Banner", () -> banner, CroppedTexture.NONE, value -> banner = value).build())
                    .option(Options.ofInventory("Kit", () -> kit, new ItemInventory(), value -> kit = value).build())
                    .option(Options.ofPixelGridAnimation("Badge", () -> badge, new PixelGridAnimation(), value -> badge = value).build())
                    .option(Options.ofKeybind(TOGGLE_BOX).build())
                    // Where the box sits and how big it is: the player drags it in the HUD editor.
                    .option(Options.ofHudSpace("Box", BOX).build())
                    // The selected page's options show below the selector.
                    .option(Options.ofPage("Mode", () -> mode, "Plain", value -> mode = value)
                            .page("Plain", List.of())
                            .page("Outlined", List.of(Options.ofNumber("Outline", () -> outline, 1, value -> outline = value)
                                    .range(1, 4).build()))
                            .build())
                    // Each named entry opens its own page, built from its name.
                    .option(Options.ofPageList("Presets", () -> presets, List.of(), value -> presets = value)
                            .options(name -> List.of(Options.ofNumber("Size", () -> presetSizes.getOrDefault(name, 8), 8,
                                    value -> presetSizes.put(name, value)).range(4, 32).build()))
                            .build())
                    .build())
            .build();

    @Override
    public void onInitializeClient() {
        WalksyLibEvents.END_CLIENT_TICK.register(client -> {
            while (TOGGLE_BOX.consumeClick()) showBox = !showBox;
        });
    }

    public static final class Settings implements Supplier<Config> {
        @Override
        public Config get() {
            return CONFIG;
        }
    }

    public static final class ServerSwitches implements Supplier<ServerOptOut> {
        @Override
        public ServerOptOut get() {
            return OPT_OUT;
        }
    }
}
