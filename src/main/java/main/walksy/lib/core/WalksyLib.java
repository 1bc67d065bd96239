/*
 * WalksyLib is a lazily created singleton that builds every client-side service of the library and
 * routes game lifecycle events to them. The constructor creates all services, and then
 * onInitializeClient wires them together in a fixed order: configs and the mod list first, then
 * HUD spaces, tickable options, server control and update checks. The tick, stop, key, file-drop,
 * server join and leave, and sound methods forward to those services. Results of update checks and
 * installs come back through callbacks and are shown as toasts. Other code reaches the services
 * through the getters on the shared instance.
 */
package main.walksy.lib.core;

import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.config.option.OptionChangeLogger;
import main.walksy.lib.api.config.value.OfflineRegistries;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.api.render.PreviewEntities;
import main.walksy.lib.core.commands.WalksyLibCommands;
import main.walksy.lib.core.config.TickableOptions;
import main.walksy.lib.core.config.internal.AppearanceConfig;
import main.walksy.lib.core.config.internal.ChangelogConfig;
import main.walksy.lib.core.config.internal.LogsConfig;
import main.walksy.lib.core.config.internal.PerformanceConfig;
import main.walksy.lib.core.config.internal.UpdateConfig;
import main.walksy.lib.core.config.serialization.FavoriteColors;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.widget.options.types.CroppedTextureOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.TextureOptionWidget;
import main.walksy.lib.core.hud.HudSpaces;
import main.walksy.lib.core.input.WLMouseHandler;
import main.walksy.lib.core.keybinds.KeyBinds;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.mods.ModEntryPointList;
import main.walksy.lib.core.mods.data.ShieldStateDataTracker;
import main.walksy.lib.core.mods.remote.Changelog;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.mods.remote.ModUpdates;
import main.walksy.lib.core.mods.remote.SuggestedMods;
import main.walksy.lib.core.mods.remote.SupersededJars;
import main.walksy.lib.core.network.ServerControlNetworking;
import main.walksy.lib.core.network.ServerOptOuts;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.perf.PanelWarmup;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.sound.SoundAttributors;
import main.walksy.lib.core.teams.GlobalTeams;
import main.walksy.lib.core.toast.WLToast;
import main.walksy.lib.core.toast.WLToastManager;
import main.walksy.lib.core.utils.log.WLLogger;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_6880;

import org.jetbrains.annotations.Nullable;

public final class WalksyLib {

    /**
     * Static, so it can be used through getLogger even before the singleton exists.
     */
    private static final WLLogger LOGGER = new WLLogger();

    /**
     * How long, in seconds, the "new version is out" toast stays on screen.
     */
    private static final float LAUNCH_NOTICE_SECONDS = 10.0F;

    /**
     * How long, in seconds, the toasts for install success or failure stay on screen. This is
     * slightly longer than the launch notice.
     */
    private static final float INSTALL_NOTICE_SECONDS = 12.0F;

    /**
     * Volatile so that the unlocked read in getInstance sees a fully assigned reference. The
     * constructor sets it, not getInstance.
     */
    private static volatile WalksyLib instance;

    private final SoundAttributors soundAttributors;

    private final OptionChangeLogger optionChangeLogger;

    private final OfflineRegistries offlineRegistries;

    private final FavoriteColors favoriteColors;

    private final PreviewEntities previewEntities;

    private final PanelWarmup panelWarmup;

    private final Changelog changelog;

    private final SuggestedMods suggestedMods;

    private final ChangelogConfig changelogPage;

    private final LogsConfig logsPage;

    private final UpdateConfig updatePage;

    private final ShieldStateDataTracker shieldStateData;

    private final ModEntryPointList modEntryPointList;

    private final TickableOptions tickableOptions;

    private final WLToastManager toastManager;

    private final GlobalTeams globalTeams;

    private final AppearanceConfig appearancePage;

    private final PerformanceConfig performancePage;

    private final KeyBinds keyBinds;

    private final HudSpaces hudSpaces;

    private final ModUpdates modUpdates;

    private final ServerOptOuts serverOptOuts;

    private final ServerControlNetworking serverControl;

    private final WLMouseHandler mouseHandler;

    /**
     * Publishes itself before building any service. A service constructor that calls getInstance
     * therefore gets this object instead of creating a second one, but fields assigned after that
     * service are still null at that point.
     */
    private WalksyLib() {
        instance = this;

        this.soundAttributors = new SoundAttributors();
        this.optionChangeLogger = new OptionChangeLogger();
        this.offlineRegistries = new OfflineRegistries();
        this.favoriteColors = new FavoriteColors();
        this.previewEntities = new PreviewEntities();
        this.panelWarmup = new PanelWarmup();
        this.changelog = new Changelog();
        this.suggestedMods = new SuggestedMods();
        this.changelogPage = new ChangelogConfig();
        this.logsPage = new LogsConfig();
        this.updatePage = new UpdateConfig();
        this.shieldStateData = new ShieldStateDataTracker();
        this.modEntryPointList = new ModEntryPointList();
        this.tickableOptions = new TickableOptions();
        this.toastManager = new WLToastManager();
        this.globalTeams = new GlobalTeams();
        this.appearancePage = new AppearanceConfig();
        this.performancePage = new PerformanceConfig();
        this.keyBinds = new KeyBinds();
        this.hudSpaces = new HudSpaces();
        this.modUpdates = new ModUpdates();
        this.serverOptOuts = new ServerOptOuts();
        // Takes the opt-out registry, so serverOptOuts must be constructed on an earlier line.
        this.serverControl = new ServerControlNetworking(serverOptOuts);
        this.mouseHandler = new WLMouseHandler();
    }

    /**
     * Order matters: loadConfigs retrieves the mod list, and every later step iterates or collects
     * from modEntryPointList. The appearance page's config method is added as a tickable after the
     * tickables collected from mods.
     */
    public void onInitializeClient() {
        loadConfigs();
        registerHudSpaces();
        tickableOptions.collect(modEntryPointList);
        tickableOptions.add(appearancePage::config);
        registerServerControl();
        registerUpdateChecks();
    }

    /**
     * Fonts must be loaded before they are warmed, and warming uses the current UI scale factor.
     */
    public void onClientReady() {
        Fonts.load();
        Fonts.warm(WLScreen.uiScaleFactor());
    }

    /**
     * Option ticks run before the server control tick on every call.
     */
    public void onClientTickEnd(class_310 minecraft) {
        tickableOptions.tick();
        serverControl.tick();
    }

    /**
     * Persists global teams, appearance, key binds, HUD spaces and then each mod's config.
     */
    public void onClientStopping() {
        globalTeams.save();
        appearancePage.save();
        keyBinds.save();
        hudSpaces.save();
        modEntryPointList.saveModConfigs();
    }

    /**
     * Hands the raw key code, action and scancode to WLKeyMapping unchanged.
     */
    public void onKeyInput(int code, int action, int scancode) {
        WLKeyMapping.handleLocalKey(code, action, scancode);
    }

    /**
     * The same dropped paths go to both texture widget types.
     */
    public void onFileDrop(List<Path> paths) {
        TextureOptionWidget.handleFileDrop(paths);
        CroppedTextureOptionWidget.handleFileDrop(paths);
    }

    public void onJoinedServer() {
        serverControl.onJoinedServer();
    }

    /**
     * Clears the per-server shield and sound attribution state after notifying server control, so
     * nothing carries over to the next server.
     */
    public void onLeftServer() {
        serverControl.onLeftServer();
        shieldStateData.clear();
        soundAttributors.clear();
    }

    public void onSoundEvent(class_6880<class_3414> sound, double x, double y, double z) {
        // The sound is only forwarded while class_310.method_1551().method_18854() returns true.
        // Otherwise it is dropped.
        if (class_310.method_1551().method_18854()) soundAttributors.onSound(sound, x, y, z);
    }

    public void onLocalPlayerTick() {
        soundAttributors.tick();
        shieldStateData.tick();
    }

    /**
     * Pending key mappings are attached first. Mods are retrieved before their configs load, and
     * commands are registered last.
     */
    private void loadConfigs() {
        WLKeyMapping.attachPending();
        this.modEntryPointList.retrieve();
        this.globalTeams.config();
        this.appearancePage.config();
        this.modEntryPointList.loadModConfigs();
        this.keyBinds.config();
        WalksyLibCommands.register();
    }

    /**
     * Only mods that have both a config and a container contribute, keyed by their metadata id.
     * The warning pass runs once, after all of them are registered.
     */
    private void registerHudSpaces() {
        for (Mod mod : modEntryPointList.getMods()) {
            ModContainer container = mod.getContainer();
            if (mod.hasConfig() && container != null) {
                hudSpaces.registerFrom(container.getMetadata().getId(), mod.getConfig());
            }
        }
        hudSpaces.warnUnregistered();
    }

    /**
     * Every mod is registered with the opt-out list before the networking layer registers itself.
     */
    private void registerServerControl() {
        for (Mod mod : modEntryPointList.getMods()) this.serverOptOuts.register(mod);
        this.serverControl.register();
    }

    /**
     * The library itself is registered first, then each mod with a config and container using its
     * config's update URL. The sweep of superseded jars runs asynchronously over the tracked ids.
     * The install listener is attached before checkAll, so installs triggered afterwards report
     * back. getInstance here returns this same object.
     */
    private void registerUpdateChecks() {
        modUpdates.library();
        for (Mod mod : modEntryPointList.getMods()) {
            ModContainer container = mod.getContainer();
            if (mod.hasConfig() && container != null) {
                modUpdates.register(container.getMetadata().getId(), mod.getConfig().updateUrl());
            }
        }
        SupersededJars.sweepAsync(modUpdates.trackedIds());
        modUpdates.onInstallFinished(this::notifyInstalled);
        modUpdates.checkAll(this::notifyOutdated);
        WalksyLib.getInstance().getChangelog().ensureLoaded();
    }

    /**
     * A FAILED install shows an error toast, using a generic message when installError is blank.
     * Only DONE shows the success toast, and every other state returns silently. Both toasts share
     * one id per mod, for example "walksylib:update-install:foo" for mod id "foo".
     */
    private void notifyInstalled(ModUpdate update) {
        if (update.installState() == ModUpdate.Install.FAILED) {
            toastManager.submit(WLToast.of(
                    update.displayName() + " could not be updated",
                    update.installError().isBlank() ? "The download or the file swap did not go through." : update.installError()
            ).icon(Icons.UPDATE)
             .id("walksylib:update-install:" + update.modId())
             .seconds(INSTALL_NOTICE_SECONDS)
             .error());
            return;
        }
        if (update.installState() != ModUpdate.Install.DONE) return;
        toastManager.submit(WLToast.of(
                "Restart to finish updating " + update.displayName(),
                update.displayName() + " " + update.latestVersion() + " is ready and loads the next time you launch the game."
        ).icon(Icons.UPDATE)
         .id("walksylib:update-install:" + update.modId())
         .seconds(INSTALL_NOTICE_SECONDS)
         .success());
    }

    /**
     * Called for each outdated mod found by checkAll. For display name "Foo", latest 2.0 and
     * current 1.9, the title reads "Foo 2.0 is out" and the body reads "You have 1.9. …". Its id
     * prefix "walksylib:update:" differs from the one used for install toasts.
     */
    private void notifyOutdated(ModUpdate update) {
        toastManager.submit(WLToast.of(
                update.displayName() + " " + update.latestVersion() + " is out",
                "You have " + update.currentVersion() + ". Open the WalksyLib panel to install it."
        ).icon(Icons.UPDATE)
         .id("walksylib:update:" + update.modId())
         .seconds(LAUNCH_NOTICE_SECONDS)
         .info());
    }

    public static WLLogger getLogger() {
        return LOGGER;
    }

    /**
     * Double-checked creation: the volatile field is read once into a local for the fast path,
     * then re-checked under the class lock. The result of new is discarded because the constructor
     * assigns instance itself.
     */
    public static WalksyLib getInstance() {
        WalksyLib existing = instance;
        if (existing != null) return existing;
        synchronized (WalksyLib.class) {
            if (instance == null) new WalksyLib();
            return instance;
        }
    }

    /**
     * Never creates the singleton. This returns null until getInstance or the constructor has run.
     */
    @Nullable
    public static WalksyLib getInstanceOrNull() {
        return instance;
    }

    /**
     * All getters below return the single service created in the constructor, so callers share
     * state through them.
     */
    public SoundAttributors getSoundAttributors() {
        return soundAttributors;
    }

    public OptionChangeLogger getOptionChangeLogger() {
        return optionChangeLogger;
    }

    public OfflineRegistries getOfflineRegistries() {
        return offlineRegistries;
    }

    public FavoriteColors getFavoriteColors() {
        return favoriteColors;
    }

    public PreviewEntities getPreviewEntities() {
        return previewEntities;
    }

    public PanelWarmup getPanelWarmup() {
        return panelWarmup;
    }

    public Changelog getChangelog() {
        return changelog;
    }

    public SuggestedMods getSuggestedMods() {
        return suggestedMods;
    }

    public ChangelogConfig getChangelogPage() {
        return changelogPage;
    }

    public LogsConfig getLogsPage() {
        return logsPage;
    }

    public UpdateConfig getUpdatePage() {
        return updatePage;
    }

    public WLToastManager getToastManager() {
        return toastManager;
    }

    public WLMouseHandler getMouseHandler() {
        return mouseHandler;
    }

    public ShieldStateDataTracker getShieldStateData() {
        return shieldStateData;
    }

    public ModEntryPointList getModEntryPointList() {
        return modEntryPointList;
    }

    public GlobalTeams getGlobalTeams() {
        return globalTeams;
    }

    public AppearanceConfig getAppearancePage() {
        return appearancePage;
    }

    public PerformanceConfig getPerformancePage() {
        return performancePage;
    }

    public KeyBinds getKeyBinds() {
        return keyBinds;
    }

    public HudSpaces getHudSpaces() {
        return hudSpaces;
    }

    public ModUpdates getModUpdates() {
        return modUpdates;
    }

    /**
     * The same registry that serverControl was constructed with and that registerServerControl
     * filled with every mod.
     */
    public ServerOptOuts getServerOptOuts() {
        return serverOptOuts;
    }
}
