// Stand-in for the Mixin runtime, part of the stand-in game: no mixin is applied here, so the stand-in host calls
// these where WalksyLib's mixins inject, and each does what its handler does by calling the same mod code by name
// (stubs/ cannot see the mod at compile time). They run only while the walksylib mod is loaded, as its mixins would.
package net.minecraft.client.main;

import com.terraformersmc.modmenu.gui.widget.ModListWidget;
import com.terraformersmc.modmenu.gui.widget.entries.ModListEntry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2678;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_374;
import net.minecraft.class_425;
import net.minecraft.class_746;
import net.minecraft.class_9779;

public final class Mixins {
    private static final String LIB = "main.walksy.lib.core.WalksyLib";
    private static final String EVENTS = "main.walksy.lib.api.event.WalksyLibEvents";
    private static final String GUI = "main.walksy.lib.core.render.GuiContext";
    private static final String RENDER = "main.walksy.lib.core.render.WLRenderSystem";
    private static final String SCISSOR = "main.walksy.lib.core.render.gpu.VanillaScissor";
    private static final boolean APPLIED = FabricLoader.getInstance().isModLoaded("walksylib");
    private static final String CLIENT = "main.walksy.lib.core.platform.WLClient";
    private static final String EXTRACTOR = "main.walksy.lib.core.render.ModListEntryContentExtractor";
    private static final String PANEL = "main.walksy.lib.core.gui.WalksyLibPanelScreen";
    private static final Set<String> SKIPPED = new HashSet<>();
    // ModListEntryMixin's @Unique fields, per Mod Menu row.
    private static final Map<ModListEntry, Row> ROWS = new WeakHashMap<>();

    private Mixins() {
    }

    // MinecraftMixin: onFinishedLoading TAIL.
    public static void clientReady(class_310 client) {
        run("MinecraftMixin.onClientReady", () -> {
            call(lib(), "onClientReady");
            fire("CLIENT_READY", client);
            return null;
        });
    }

    // MinecraftMixin: tick HEAD.
    public static void clientTickStart(class_310 client) {
        run("MinecraftMixin.onStartTick", () -> fire("START_CLIENT_TICK", client));
    }

    // MinecraftMixin: tick TAIL.
    public static void clientTickEnd(class_310 client) {
        run("MinecraftMixin.onEndTick", () -> {
            call(lib(), "onClientTickEnd", client);
            fire("END_CLIENT_TICK", client);
            return null;
        });
    }

    // MinecraftMixin: close HEAD.
    public static void clientStopping() {
        run("MinecraftMixin.onClientStopping", () -> call(lib(), "onClientStopping"));
    }

    // LocalPlayerMixin: the player's tick HEAD and TAIL (the stand-in player has no vanilla tick in between).
    public static void localPlayerTick(class_746 player) {
        run("LocalPlayerMixin", () -> {
            fire("START_LOCAL_PLAYER_TICK", player);
            call(lib(), "onLocalPlayerTick");
            fire("END_LOCAL_PLAYER_TICK", player);
            return null;
        });
    }

    // MainRenderTargetMixin: getFramebuffer HEAD, returning the preview target while one is redirected.
    public static class_276 redirectFramebuffer() {
        return (class_276) run("MainRenderTargetMixin", () -> {
            Object entityTarget = call(call(lib(), "getPreviewEntities"), "redirectedTarget");
            return entityTarget != null ? entityTarget : call(type("main.walksy.lib.core.render.preview.PreviewItems"), "redirectedTarget");
        });
    }

    // LiquidGlassGameRendererMixin: GameRenderer.render HEAD.
    public static void renderStart() {
        run("LiquidGlassGameRendererMixin.beginGuiFrame", () -> {
            call(type("main.walksy.lib.core.render.gpu.WLGpu"), "beginFrame");
            call(type(RENDER), "beginFrame");
            return null;
        });
    }

    // LiquidGlassGameRendererMixin: after the second DrawContext.draw() of GameRenderer.render.
    public static void guiDrawn() {
        run("LiquidGlassGameRendererMixin.endGuiFrame", () -> {
            call(type(GUI), "resolveAll");
            call(type(RENDER), "flushText");
            call(type(RENDER), "renderGlassTop");
            call(type(RENDER), "flushDev");
            return call(type("main.walksy.lib.core.render.perf.OffscreenPanelWarmup"), "runIfPending");
        });
    }

    // LoadingOverlayWarmupMixin: SplashOverlay.render HEAD; once fading, the warm-up's time is added to the fade's start.
    public static void loadingOverlayStart(class_425 overlay) {
        run("LoadingOverlayWarmupMixin.holdForWarmup", () -> {
            Field completed = reloadCompleteTime();
            if (completed.getLong(overlay) == -1L) return null;
            completed.setLong(overlay, completed.getLong(overlay) + (long) call(call(lib(), "getPanelWarmup"), "takeDeferredDelay"));
            return null;
        });
    }

    // LoadingOverlayWarmupMixin: SplashOverlay.render RETURN, once fading: the warm-up is asked for.
    public static void loadingOverlayEnd(class_425 overlay) {
        run("LoadingOverlayWarmupMixin.requestWarmup", () -> reloadCompleteTime().getLong(overlay) == -1L ? null
                : call(call(lib(), "getPanelWarmup"), "request"));
    }

    // ScreenRenderMixin: Screen.applyBlur HEAD.
    public static void screenBlur() {
        run("ScreenRenderMixin", () -> {
            Object graphics = call(type(GUI), "current");
            return graphics == null ? null : call(call(type(RENDER), "glassUniforms"), "requestScreenBlur", graphics);
        });
    }

    // HudMixin: InGameHud.render HEAD.
    public static void renderHud(class_332 context, class_9779 tickCounter) {
        run("HudMixin", () -> {
            call(type(GUI), "beginFrame", context);
            try {
                Object graphics = call(type(GUI), "graphics", context);
                fire("RENDER_HUD", graphics, tickCounter);
                return call(call(lib(), "getHudSpaces"), "renderAll", graphics);
            } finally {
                call(type(GUI), "endFrame");
            }
        });
    }

    // ToastManagerMixin: ToastManager.draw HEAD, below the rows vanilla toasts take (its @Shadow field_39931).
    public static void renderToasts(class_374 manager, class_332 context) {
        run("ToastManagerMixin", () -> {
            Field occupied = class_374.class.getDeclaredField("field_39931");
            occupied.setAccessible(true);
            Object graphics = call(type(GUI), "graphics", context);
            return call(type("main.walksy.lib.core.toast.ToastRenderer"), "render", graphics, ((BitSet) occupied.get(manager)).length() * 32.0F);
        });
    }

    // KeyboardHandlerMixin: Keyboard.onKey at InactivityFpsLimiter.onInput.
    public static void keyInput(int key, int scancode, int action, int modifiers) {
        run("KeyboardHandlerMixin", () -> {
            call(lib(), "onKeyInput", key, action, scancode);
            fire("KEY_INPUT", key, action, scancode, modifiers);
            return null;
        });
    }

    // MouseHandlerMixin: Mouse.onMouseButton at InactivityFpsLimiter.onInput.
    public static void mouseButton(int button, int action, int modifiers) {
        run("MouseHandlerMixin.onButton", () -> {
            call(type("main.walksy.lib.core.platform.WLInput"), "mouseButton", button, action, modifiers);
            call(call(lib(), "getMouseHandler"), "onButton", button, action);
            return fire("MOUSE_BUTTON_INPUT", button, action, modifiers);
        });
    }

    // MouseHandlerMixin: Mouse.onMouseScroll at InactivityFpsLimiter.onInput.
    public static void mouseScroll(double horizontal, double vertical) {
        run("MouseHandlerMixin.onScroll", () -> fire("MOUSE_SCROLL_INPUT", horizontal, vertical));
    }

    // MouseHandlerMixin: Mouse.onFilesDropped HEAD.
    public static void filesDropped(List<Path> files, int failedFiles) {
        run("MouseHandlerMixin.onDropFile", () -> {
            call(lib(), "onFileDrop", files);
            fire("FILE_DROP", files, failedFiles);
            return null;
        });
    }

    // ClientPlayNetworkMixin: onGameJoin TAIL.
    public static void joinedServer(class_2678 packet) {
        run("ClientPlayNetworkMixin.onJoinedServer", () -> {
            fire("CLIENT_JOIN_SERVER", packet);
            call(lib(), "onJoinedServer");
            return null;
        });
    }

    // ClientPlayNetworkMixin: unloadWorld HEAD.
    public static void leftServer(class_310 client) {
        run("ClientPlayNetworkMixin.onLeftServer", () -> {
            fire("CLIENT_LEFT_SERVER");
            client.execute(() -> run("ClientPlayNetworkMixin.onLeftServer", () -> call(lib(), "onLeftServer")));
            return null;
        });
    }

    // VanillaScissorMixin: RenderSystem.enableScissor HEAD.
    public static void enableScissor(int x, int y, int width, int height) {
        run("VanillaScissorMixin", () -> call(type(SCISSOR), "enable", x, y, width, height));
    }

    // VanillaScissorMixin: RenderSystem.disableScissor HEAD.
    public static void disableScissor() {
        run("VanillaScissorMixin", () -> call(type(SCISSOR), "disable"));
    }

    // ModListEntryMixin: the ModListEntry constructor TAIL.
    public static void modListEntryCreated(ModListEntry entry, ModListWidget list) {
        run("ModListEntryMixin.init", () -> {
            Row row = new Row();
            row.list = list;
            row.isLibrary = "walksylib".equals(entry.mod.getId());
            row.depends = walksyLibMod(entry.mod.getId());
            row.extractor = create(EXTRACTOR, entry.mod, list);
            return ROWS.put(entry, row);
        });
    }

    // ModListEntryMixin: ModListEntry.render HEAD, the glass highlight behind a WalksyLib-based mod's row.
    public static void renderModListEntry(ModListEntry entry, class_332 context, int y, int x, int rowWidth, int rowHeight,
                                          boolean hovered, float delta) {
        run("ModListEntryMixin.renderIconGlass", () -> {
            Row row = ROWS.get(entry);
            row.left = x + entry.getXOffset();
            row.top = y;
            row.right = x + entry.getXOffset() + rowWidth;
            row.bottom = y + rowHeight + 2;
            if (!row.depends || type(PANEL).isInstance(call(type(CLIENT), "screen"))) return null;
            return call(row.extractor, "extract", call(type(GUI), "graphics", context), row.left, row.top, row.right,
                    row.bottom, hovered, row.list.method_25334() == entry, delta);
        });
    }

    // ModListEntryMixin: ModListEntry.openConfig HEAD; true when it opened the panel (ci.cancel(): Mod Menu's is skipped).
    public static boolean openModConfig(ModListEntry entry) {
        return run("ModListEntryMixin.openWalksyConfigOnClick", () -> {
            Row row = ROWS.get(entry);
            if (!row.depends) return false;
            Object origin = call(type(EXTRACTOR), "highlightRect", row.left, row.top, row.right, row.bottom);
            Object screen = create(PANEL, call(type(CLIENT), "screen"), entry.mod.getName(), origin, type(EXTRACTOR).getField("STYLE").get(null));
            call(type(CLIENT), "setScreen", row.isLibrary ? call(screen, "openOnAllMods") : call(screen, "preselect", entry.mod.getId()));
            return true;
        }) == Boolean.TRUE;
    }

    // ModListWidgetMixin: redirects renderList's isSelectedEntry; a WalksyLib-based mod's row gets no selection box.
    public static boolean modListSelected(String selectedModId, boolean selected) {
        Object redirected = run("ModListWidgetMixin", () -> !walksyLibMod(selectedModId) && selected);
        return redirected == null ? selected : (boolean) redirected;
    }

    // ModsScreenMixin: overwrites ModsScreen.renderBackground with vanilla's (class_437's); true while it applies.
    public static boolean modsScreenBackground() {
        return run("ModsScreenMixin", () -> true) != null;
    }

    private static final class Row {
        private ModListWidget list;
        private Object extractor;
        private boolean depends;
        private boolean isLibrary;
        private int left, top, right, bottom;
    }

    // WalksyLib itself or a mod with a walksylib entrypoint, as both Mod Menu mixins test it.
    private static boolean walksyLibMod(String modId) throws ReflectiveOperationException {
        return "walksylib".equals(modId) || (boolean) call(call(lib(), "getModEntryPointList"), "contains", modId);
    }

    // LoadingOverlayWarmupMixin's @Shadow field_17771 (reloadCompleteTime), -1 until the fade starts.
    private static Field reloadCompleteTime() throws NoSuchFieldException {
        Field field = class_425.class.getDeclaredField("field_17771");
        field.setAccessible(true);
        return field;
    }

    private interface Body {
        Object run() throws Exception;
    }

    // A failing handler is printed and the game goes on; one whose mod classes are missing is reported once.
    private static Object run(String mixin, Body body) {
        if (!APPLIED || SKIPPED.contains(mixin)) return null;
        try {
            return body.run();
        } catch (InvocationTargetException e) {
            System.err.println("[mixin] " + mixin + " failed:");
            e.getCause().printStackTrace();
        } catch (ReflectiveOperationException e) {
            SKIPPED.add(mixin);
            System.err.println("[mixin] " + mixin + " is skipped: " + e);
        } catch (Exception e) {
            System.err.println("[mixin] " + mixin + " failed:");
            e.printStackTrace();
        }
        return null;
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    private static Object lib() throws ReflectiveOperationException {
        return call(type(LIB), "getInstance");
    }

    // Calls the event's invoker, the single abstract method of its listener interface.
    private static Object fire(String event, Object... args) throws ReflectiveOperationException {
        Object invoker = ((Event<?>) type(EVENTS).getField(event).get(null)).invoker();
        for (Method method : invoker.getClass().getInterfaces()[0].getMethods()) {
            if (Modifier.isAbstract(method.getModifiers())) return method.invoke(invoker, args);
        }
        throw new NoSuchMethodException(event + " listener");
    }

    // A public constructor, found by its number of arguments.
    private static Object create(String name, Object... args) throws ReflectiveOperationException {
        for (Constructor<?> constructor : type(name).getConstructors()) {
            if (constructor.getParameterCount() == args.length) return constructor.newInstance(args);
        }
        throw new NoSuchMethodException(name + ".<init>");
    }

    // A static method when target is a Class, else an instance method; found by name and arguments.
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        search:
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            for (int i = 0; i < args.length; i++) {
                Class<?> param = method.getParameterTypes()[i];
                if (!param.isPrimitive() && args[i] != null && !param.isInstance(args[i])) continue search;
            }
            method.setAccessible(true);
            return method.invoke(target instanceof Class<?> ? null : target, args);
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
