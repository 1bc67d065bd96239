// Stand-in for Minecraft's class_310 (MinecraftClient): the client the stand-in game runs. Its constructor does
// Fabric's part (the mods' client entrypoints) and then opens the window; tick, frame, screens, join and close make
// the calls vanilla makes, WalksyLib's mixin hooks included (client.main.Mixins).
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.main.Mixins;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

public class class_310 extends class_4093<Runnable> implements AutoCloseable {
    private static class_310 instance;

    @Nullable
    public class_638 field_1687;
    public final class_315 field_1690;
    public final class_329 field_1705 = new class_329();
    @Nullable
    public class_746 field_1724;
    public final class_312 field_1729 = new class_312(this);
    @Nullable
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309(this);
    final class_9919 inactivityFpsLimiter = new class_9919();
    final class_374 toastManager = new class_374();
    private final class_1041 window;
    private final class_276 framebuffer;
    private final class_1060 textureManager = new class_1060();
    private final class_3300 resourceManager = new class_6861(class_3264.field_14188, List.of(class_3286.method_45287()));
    private final class_4599 bufferBuilders = new class_4599();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_757 gameRenderer = new class_757(this);
    private final class_9779 renderTickCounter = ignoreFreeze -> 1.0F;
    @Nullable
    private class_634 networkHandler;
    @Nullable
    private class_4071 overlay;

    public class_310() {
        instance = this;
        // Fabric's part: its loader runs the client entrypoints here, before the options and the window exist.
        for (EntrypointContainer<ClientModInitializer> entry : FabricLoader.getInstance().getEntrypointContainers("client", ClientModInitializer.class)) {
            ClientModInitializer initializer;
            try {
                initializer = entry.getEntrypoint();
            } catch (IllegalStateException e) {
                System.out.println("[fabric] " + e.getMessage());
                continue;
            }
            initializer.onInitializeClient();
            System.out.println("[fabric] " + entry.getProvider().getMetadata().getId() + ": ran client entrypoint " + initializer.getClass().getName());
        }
        this.field_1690 = new class_315(FabricLoader.getInstance().getGameDir());
        this.window = new class_1041(854, 480, "Minecraft* 1.21.3");
        this.framebuffer = new class_6367(this.window.method_4489(), this.window.method_4506(), true);
        System.out.println("[game] window " + this.window.method_4489() + "x" + this.window.method_4506() + ", GUI scale "
                + this.window.method_4495() + ", " + GL11.glGetString(GL11.GL_RENDERER) + ", OpenGL " + GL11.glGetString(GL11.GL_VERSION));
    }

    public static class_310 method_1551() {
        return instance;
    }

    // onFinishedLoading: the resources are loaded and the client is ready.
    public void method_53465(@Nullable class_8764 loadingContext) {
        Mixins.clientReady(this);
    }

    // tick
    public void method_1574() {
        Mixins.clientTickStart(this);
        if (this.field_1755 != null) this.field_1755.method_25393();
        if (this.field_1724 != null) Mixins.localPlayerTick(this.field_1724);
        Mixins.clientTickEnd(this);
    }

    // render: one frame into the main framebuffer. The window is hidden, so the frame stays there (screenshots read it).
    public void method_1523(boolean tick) {
        this.framebuffer.method_1236(0.0F, 0.0F, 0.0F, 1.0F);
        this.framebuffer.method_1230();
        this.framebuffer.method_1235(true);
        this.gameRenderer.method_3192(this.renderTickCounter, tick);
        this.framebuffer.method_1240();
    }

    // setScreen
    public void method_1507(@Nullable class_437 screen) {
        if (this.field_1755 != null) this.field_1755.method_25432();
        this.field_1755 = screen;
        if (screen != null) screen.method_25423(this, this.window.method_4486(), this.window.method_4502());
        System.out.println("[game] screen: " + (screen == null ? "none" : screen.getClass().getName()));
    }

    // Stand-in only: what joining a server sets up on the client (connection, world, local player), then onGameJoin.
    public void join() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        this.networkHandler = new class_634(class_5455.method_40302(class_7923.field_41167), List.of(new class_640(profile)));
        this.field_1687 = new class_638(this.networkHandler);
        this.field_1724 = new class_746(this.field_1687, profile);
        this.field_1687.method_53875(this.field_1724);
        class_2678 packet = new class_2678();
        this.networkHandler.method_11120(packet);
        Mixins.joinedServer(packet);
    }

    // Stand-in only: leaving the server unloads the world (ClientPlayNetworkHandler.unloadWorld).
    public void disconnect() {
        if (this.networkHandler == null) return;
        Mixins.leftServer(this);
        this.networkHandler.method_47658();
        this.networkHandler = null;
        this.field_1687 = null;
        this.field_1724 = null;
    }

    @Override
    public void close() {
        Mixins.clientStopping();
        this.framebuffer.method_1238();
        this.window.close();
    }

    public class_3300 method_1478() {
        return this.resourceManager;
    }

    public class_276 method_1522() {
        class_276 redirected = Mixins.redirectFramebuffer();
        return redirected != null ? redirected : this.framebuffer;
    }

    public class_1060 method_1531() {
        return this.textureManager;
    }

    // getSpriteAtlas: no vanilla atlas is stitched, so every sprite spans its whole atlas texture.
    public Function<class_2960, class_1058> method_1549(class_2960 atlas) {
        return id -> new class_1058(atlas, new class_7764(id), 0.0F, 0.0F, 1.0F, 1.0F);
    }

    // getBakedModelManager: no vanilla models are baked.
    @Nullable
    public class_1092 method_1554() {
        return null;
    }

    public class_898 method_1561() {
        return this.entityRenderDispatcher;
    }

    @Nullable
    public class_634 method_1562() {
        return this.networkHandler;
    }

    // getOverlay: the loading overlay the stand-in game shows at start, else none.
    @Nullable
    public class_4071 method_18506() {
        return this.overlay;
    }

    // setOverlay
    public void method_18502(@Nullable class_4071 overlay) {
        this.overlay = overlay;
    }

    public class_1041 method_22683() {
        return this.window;
    }

    public class_4599 method_22940() {
        return this.bufferBuilders;
    }

    public class_9779 method_61966() {
        return this.renderTickCounter;
    }

    // Stand-in for MinecraftClient.LoadingContext: only the type.
    public record class_8764() {
    }
}
