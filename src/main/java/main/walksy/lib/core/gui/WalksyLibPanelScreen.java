package main.walksy.lib.core.gui;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.SpriteCache;
import main.walksy.lib.core.gui.animation.ScreenAnimation;
import main.walksy.lib.core.gui.liquid.LiquidProfile;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.liquid.LiquidTransition;
import main.walksy.lib.core.gui.modal.ConfirmPopover;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.CategoryHolder;
import main.walksy.lib.core.gui.widget.LinkButton;
import main.walksy.lib.core.gui.widget.ModWidget;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.SidebarActionRow;
import main.walksy.lib.core.gui.widget.options.AllModsPaneWidget;
import main.walksy.lib.core.gui.widget.options.ChangelogPaneWidget;
import main.walksy.lib.core.gui.widget.options.EmptyStateWidget;
import main.walksy.lib.core.gui.widget.options.ModUpdateBanner;
import main.walksy.lib.core.gui.widget.options.OptionWidgetFactory;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.SuggestionPaneWidget;
import main.walksy.lib.core.gui.widget.options.category.CategoryOverflowButton;
import main.walksy.lib.core.gui.widget.options.category.CategorySidebarWidget;
import main.walksy.lib.core.gui.widget.options.category.CategoryTabBar;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.gui.widget.options.types.KeybindOptionWidget;
import main.walksy.lib.core.hud.HudEditScreen;
import main.walksy.lib.core.hud.HudSpace;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.mods.remote.ModSuggestion;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.mods.remote.SuggestedMods;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Person;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;

/**
 * The mod-options panel.
 *
 * <p>The whole panel morphs open via the {@link LiquidTransition}: the pane, the sidebar and
 * their contents are drawn inside one content transform, so they translate and scale as a
 * single unit while each widget keeps its fixed rest-layout position.
 */
public class WalksyLibPanelScreen extends WLScreen {
    public static Theme THEME = Theme.LIGHT;

    /**
     * Measured in device pixels and converted to logical pixels in contentAtRest.
     */
    private static final float REST_TOLERANCE_PX = 0.25f;

    private static final float PANEL_CORNER_RADIUS = 18f;
    private static final boolean FLAT_PANEL_STYLE = false;
    private static final float FLAT_PANEL_OPACITY = 0.80f;

    private static final int SIDEBAR_MARGIN = 8;
    private static final int SIDEBAR_PADDING = 12;
    private static final float CONTENT_SCROLLBAR_END_INSET = 10f;
    private static final float SIDEBAR_CORNER_RADIUS = 10f;
    public static final int SEARCH_BAR_HEIGHT = 18;
    private static final int SEARCH_BAR_WIDTH = 160;
    private static final int RESET_SEARCH_GAP = 8;
    private static final float MODS_HEADER_SIZE = Type.SUBHEADLINE.size();
    private static final float EMPTY_MODS_SIZE = Type.FOOTNOTE.size();
    private static final int MODS_HEADER_HEIGHT = 6;
    private static final int MODS_HEADER_GAP = 8;
    private static final int MOD_ROW_HEIGHT = 20;
    private static final int MOD_ROW_GAP = 2;
    private static final int SIDEBAR_CONTENT_TOP_INSET = 18;
    private static final int SAVE_ROW_GAP = 8;
    private static final float MOD_TITLE_SIZE = Type.TITLE2.size();
    // Cap height as a fraction of the rendered font size, for centering link buttons on the
    // title's cap height.
    private static final float TITLE_CAP_HEIGHT_RATIO = 0.59043f;
    private static final float MOD_SUBTITLE_SIZE = Type.SUBHEADLINE.size();
    private static final float MOD_AUTHOR_SIZE = Type.CAPTION1.size();
    private static final int TITLE_SUBTITLE_GAP = 2;
    private static final int TITLE_AUTHOR_GAP = 6;
    private static final int AUTHOR_LINK_GAP = 8;
    private static final int LINK_GAP = 4;
    // Link button side as a multiple of the title font size.
    private static final float LINK_BUTTON_RATIO = 1.05f;
    private static final int TITLE_TABS_GAP = 10;
    private static final int ALL_MODS_CONTENT_TOP_INSET = 8;
    private static final int TAB_EDGE_LIFT = 4;
    private static final int TAB_HEIGHT = 26;
    // Glare range used by small floating chrome.
    private static final float SMALL_CHROME_GLARE_RANGE = 11.0f;

    private final LiquidTransition transition;
    private final LiquidRect origin;
    // The open button's style; non-null when the panel morphs out of a button, so its
    // attributes morph with the shape.
    private final GlassStyle originStyle;

    // Rest layout, computed in method_25426.
    private int targetX, targetY, targetW, targetH;
    private int sidebarX, sidebarY, sidebarW, sidebarH;
    /**
     * railMaxHeight takes this off both the top and the bottom of the panel.
     */
    private static final float RAIL_INSET = 48f;

    // Whether the transition has been reset for this screen yet.
    private boolean initialized;
    // Window size the current layout was built for.
    private int lastInitWidth = -1;
    private int lastInitHeight = -1;

    // Search field docked at the panel's top-right with the reset button beside it, and the
    // live filter query.
    private SearchBar searchBar;
    private ResetButton resetButton;
    private String searchQuery = "";

    // The HUD-editor opener at the bottom of the sidebar, kept so its greyed state can track
    // whether the HUD has anything to show.
    private SidebarActionRow editHudRow;

    // Sidebar headings.
    private static final String SECTION_MODS = "Mods";
    private static final String SECTION_LIBRARY = "WalksyLib";
    private static final String SECTION_DEV = "Dev";

    // Title of the pinned sidebar update row and the palette slot its color is derived from.
    private static final String UPDATE_ROW_LABEL = "Update Available";
    private static final int UPDATE_ROW_PALETTE_INDEX = 3;
    private static final float UPDATE_ROW_DARKEN = 0.22f;

    private Mod library;
    private Mod appearanceLibraryMod;
    private Mod keyBindsLibraryMod;
    private Mod logsLibraryMod;
    private Mod changelogLibraryMod;
    private Mod updateLibraryMod;
    private Mod devPerformanceMod;

    // Whether the update row was built for the current sidebar; checked per tick so a change in
    // the library's update state re-lays-out the sidebar.
    private boolean builtWithUpdateRow;
    // The suggestions' load state the sidebar was built with, checked per tick the same way.
    private SuggestedMods.State builtWithSuggestions;

    // Whether the selected mod's page was built with an update banner above its option list;
    // checked per tick against bannerUpdateFor.
    private boolean builtWithBanner;

    private String preselectModId;
    private String preselectLibraryPage;
    private boolean pendingShowAllMods;

    // Appearance crossfade. appearanceSwap == 1 is steady state: the live shell and full-alpha
    // content. pendingAppearanceRebuild debounces the start of a swap; the old-side styles are
    // captured when the change is applied and blended toward the live ones afterwards.
    private int pendingAppearanceRebuild = -1;
    private Runnable pendingSwap;
    private boolean swapClosesPopover;
    private float appearanceSwap = 1f;
    // Eased 0 (Liquid) .. 1 (Minecraft) shell-style blend, driven inside the swap.
    private float shellMinecraft;
    private GlassStyle swapPanelFrom;
    private GlassStyle swapSidebarFrom;
    // Swap progress per tick of frame delta.
    private static final float APPEARANCE_SWAP_SPEED = 0.12f;
    // Progress at which the pending change is applied.
    private static final float APPEARANCE_SWAP_FLIP = 0.5f;
    // Debounce, in ticks, before a requested appearance change starts its swap.
    private static final int APPEARANCE_REBUILD_DELAY_TICKS = 7;

    // Fraction of the screen the panel spans, before the size multiplier and the cap.
    private static final float PANEL_FRACTION = 0.6085f;
    private static final float MAX_PANEL_FRACTION = 0.96f;

    private static GlassStyle panelSheetStyle() {
        return new GlassStyle()
                .layer(0)
                .blurRadius(48)
                .tint(WalksyLib.getInstance().getAppearancePage().panelTint(), Theme.get().panelTintAlpha())
                .toneRange(Theme.get().toneFloor(), Theme.get().toneCeiling())
                .chroma(Theme.get().chroma())
                .refractionReach(0.34f)
                .refractionThickness(6.0f)
                .refractionFactor(1.6f)
                .refractionDispersion(0.0f)
                .lensFold(1.0f)
                .refractionShift(0.0f)
                .fresnelFactor(1.5f)
                .glareFactor(6.0f)
                .glareRange(34.0f)
                .glareHardness(9.0f)
                .brightEdge(0.0f)
                .edgeDarken(Theme.get().edgeDarkenColor(), Theme.get().edgeDarken())
                .rimLight(Theme.get().rimLightColor(), Theme.get().rimLightPanel())
                .outline(Theme.get().outlineWidth(), Theme.get().shadowColor(), Theme.get().outlineAlpha());
    }

    /** No glass shading: a tiny blur kept only to feather the edge, plus a drop shadow. */
    private static GlassStyle flatPanelLook() {
        return new GlassStyle()
                .layer(0)
                .blurRadius(4)
                .tint(Theme.get().flatSurface(), 1.0f)
                .refractionStrength(0.0f)
                .refractionThickness(0.0f)
                .refractionFactor(0.0f)
                .refractionDispersion(0.0f)
                .fresnelFactor(0.0f)
                .glareFactor(0.0f)
                .brightEdge(0.0f)
                .shadow(Theme.get().shadowExpand() * 2.5f, Theme.get().shadowFactor(), 0.0f,
                        Theme.get().shadowOffsetY() * 2.0f)
                .shadowColor(Theme.get().shadowColor(), Theme.get().shadowAlpha());
    }

    public static GlassStyle sidebarStyle() {
        return new GlassStyle()
                .layer(SIDEBAR_LAYER)
                .blurRadius(0)
                .tint(chromeTintColor(), chromeTintAlpha())
                .refractionStrength(0.4f)
                .refractionThickness(4.0f)
                .refractionFactor(1.2f)
                .refractionDispersion(1.0f)
                .brightEdge(0.45f)
                .fresnelFactor(1.5f)
                .glareFactor(Theme.get().chromeGlareFactor())
                .glareRange(34.0f)
                .glareHardness(9.0f)
                .rimLight(Theme.get().rimLightColor(), Theme.get().rimLightChrome())
                .edgeDarken(Theme.get().edgeDarkenColor(), Theme.get().chromeEdgeDarken())
                // Chrome (sidebar, tab bar) floats under a single soft shadow.
                .standardShadow();
    }

    // The settings window's own sidebar surface: the knob's bevel style, with the sidebar
    // chrome's blur and tint.
    public static GlassStyle sidebarPanelStyle() {
        return LiquidKnob.bevelKnobStyle(SIDEBAR_LAYER)
                .blurRadius(sidebarStyle().getBlurRadius())
                .tint(chromeTintColor(), chromeTintAlpha());
    }

    /**
     * The sidebar chrome with its glare range pinned to {@link #SMALL_CHROME_GLARE_RANGE}, for
     * small floating surfaces.
     */
    public static GlassStyle floatingChromeStyle() {
        return sidebarStyle().copy().glareRange(SMALL_CHROME_GLARE_RANGE);
    }

    /** A fresh copy of the panel glass style that callers may mutate freely. */
    public static GlassStyle panelStyle() {
        return panelSheetStyle().copy();
    }

    private static int modsHeaderColor() {
        return Theme.get().secondaryLabel();
    }

    // Chrome surfaces layered on the pane (sidebar, tab bar) use the sidebar tint; field fills
    // use the tab bar tint.
    public static int chromeTintColor() {
        return WalksyLib.getInstance().getAppearancePage().sidebarTint();
    }

    public static float chromeTintAlpha() {
        return Theme.get().sidebarTintAlpha();
    }

    public static int fieldTintColor() {
        return WalksyLib.getInstance().getAppearancePage().tabBarTint();
    }

    public static float fieldTintAlpha() {
        return Theme.get().fieldTintAlpha();
    }

    private float panelCornerRadius = PANEL_CORNER_RADIUS;
    private float sidebarCornerRadius = SIDEBAR_CORNER_RADIUS;
    private float uiScale = 1f;
    private Mod selectedMod;
    private Category selectedCategory;
    private CategoryTabBar tabBar;
    private CategoryOverflowButton categoryOverflow;
    private CategorySidebarWidget categoryRail;
    private List<Category> lastRailCategories = List.of();
    // The first layout after opening the panel; it snaps the rail instead of animating it.
    private boolean firstLayout = true;
    // Frame id the transition was last advanced on, so it advances once per frame.
    private long animatedFrame = -1L;
    // Child widgets of the detail pane, torn down each rebuild.
    private final List<class_339> detailWidgets = new ArrayList<>();
    // Floating popovers, painted on top of every widget.
    private final PopoverHost activePopover = new PopoverHost();
    // Content-space rect of the detail pane.
    private int contentX, contentY, contentW, contentH;

    // Which screen region owns the in-flight press, so a click, its drag and its release are
    // routed to where the press began.
    private enum PressTarget { NONE, POPOVER, WIDGETS }
    private PressTarget pressTarget = PressTarget.NONE;

    public static final int PANEL_LAYER = 0;
    public static final int SIDEBAR_LAYER = 5;

    public WalksyLibPanelScreen(class_437 parent, String title) { this(parent, title, null, null); }

    public WalksyLibPanelScreen(class_437 parent, String title, LiquidRect origin,
                                GlassStyle originStyle) {
        super(parent, title);
        this.origin = origin;
        this.originStyle = originStyle;
        this.transition = new LiquidTransition(LiquidProfile.smooth(), 0.5f);
        // Loading starts at construction. The tick rebuilds the sidebar once the suggestions'
        // state differs from the state it was built with.
        WalksyLib.getInstance().getSuggestedMods().ensureLoaded();
    }

    /**
     * Open directly on the given mod's page. Applied on the next {@link #method_25426() init};
     * an unknown id is ignored.
     */
    public WalksyLibPanelScreen preselect(String modId) {
        this.preselectModId = modId;
        return this;
    }

    /**
     * Open on the "All Mods" page. Applied on the next {@link #method_25426() init}; a preselected
     * mod or library page takes precedence.
     */
    public WalksyLibPanelScreen openOnAllMods() {
        pendingShowAllMods = true;
        return this;
    }

    /**
     * Open directly on a WalksyLib settings page by its name (one of {@code "Teams"},
     * {@code "Appearance"}, {@code "Key Binds"}, {@code "Logs"}, {@code "Changelog"},
     * {@code "Update"}). Applied on the next {@link #method_25426() init}; an unknown or
     * unavailable page is ignored, and a preselected mod takes precedence.
     */
    public WalksyLibPanelScreen preselectLibraryPage(String category) {
        this.preselectLibraryPage = category;
        return this;
    }

    /** Skips the rebuild when the size hasn't actually changed. */
    @Override
    public void resize(int width, int height) {
        if (width == this.field_22789 && height == this.field_22790) {
            return;
        }
        super.resize(width, height);
    }

    /**
     * Animate a change of the applied UI style on the open panel: the content crossfades and
     * {@code apply} runs at the midpoint. A swap already in flight merges the change. Reports
     * whether a panel was around to animate; when false the caller applies directly.
     */
    public static boolean swapAppearance(Runnable apply) {
        // Returns false when there is no panel, when it is closing, or when it has no layout yet.
        // In each case the caller applies the change itself.
        if (active == null || active.transition.isClosing() || active.targetW <= 0 || active.targetH <= 0) {
            return false;
        }
        active.beginSwap(apply, true);
        return true;
    }

    private void beginSwap(Runnable apply, boolean closePopover) {
        if (pendingSwap != null) {
            // Already swapping: chain the new change after the pending one.
            Runnable earlier = pendingSwap;
            // The earlier change runs first, so chained changes apply in request order. Progress
            // is left where it is, so the crossfade carries on without restarting.
            pendingSwap = () -> { earlier.run(); apply.run(); };
        } else {
            pendingSwap = apply;
            // Restarting while a previous swap is still easing back: resume at the mirrored
            // depth instead of snapping to the start.
            appearanceSwap = appearanceSwap >= 1f ? 0f : Math.min(appearanceSwap, 1f - appearanceSwap);
        }
        // When set, the flip also waits until the popover has finished closing (see the tick).
        // swapAppearance passes true; the debounced tick path passes false.
        if (closePopover) {
            swapClosesPopover = true;
            activePopover.close();
        }
    }

    private void finishSwap() {
        Runnable apply = pendingSwap;
        pendingSwap = null;
        swapClosesPopover = false;
        pendingAppearanceRebuild = -1;
        // Capture the old styles for the blend before the change is applied.
        swapPanelFrom = panelShellStyle();
        swapSidebarFrom = sidebarShellStyle();
        // The bounds are read on both sides of the rebuild because it can produce a different rest
        // rectangle.
        LiquidRect before = getBounds();
        apply.run();
        method_41843();
        LiquidRect after = getBounds();
        if (!before.equals(after)) {
            // The change resized the pane: carry the morph onto the new rectangle so the pane
            // doesn't snap to it.
            transition.reshape(before, after);
        }
    }

    /** Apply a pending swap ahead of schedule: the panel is leaving, don't strand the change. */
    private void applyPendingSwap() {
        if (pendingSwap == null) {
            return;
        }
        Runnable apply = pendingSwap;
        pendingSwap = null;
        swapClosesPopover = false;
        apply.run();
    }

    private void advanceAppearanceSwap(float delta) {
        if (appearanceSwap >= 1f) {
            shellMinecraft = UiStyle.minecraft() ? 1f : 0f;
            // Settled: clear the captured styles.
            swapPanelFrom = null;
            swapSidebarFrom = null;
            return;
        }
        float step = APPEARANCE_SWAP_SPEED * Math.max(0f, delta);
        // While a change is pending, progress is held at the flip until the tick applies it.
        // finishSwap then clears pendingSwap and the second half runs on to 1. At 0.12 per tick of
        // delta, each half takes about 4.2 ticks. A negative delta counts as zero.
        appearanceSwap = Math.min(pendingSwap != null ? APPEARANCE_SWAP_FLIP : 1f, appearanceSwap + step);
        // Step the shell material toward the target style's value.
        float target = WalksyLib.getInstance().getAppearancePage()
                .targetStyle() == UiStyle.MINECRAFT ? 1f : 0f;
        float gap = target - shellMinecraft;
        // The shell blend moves by the same step, capped so it lands exactly on the target: 0.95
        // moving toward 1 with a step of 0.12 lands on 1. A full 0 to 1 change needs about 8.3
        // ticks, the length of a whole swap. A zero gap gives a zero step.
        shellMinecraft += Math.signum(gap) * Math.min(step, Math.abs(gap));
    }

    /** The content cross-dissolve: old fades out, new fades in (dips through zero at the flip). */
    private float swapContentAlpha() {
        if (appearanceSwap >= 1f) {
            return 1f;
        }
        float d = Math.abs(2f * appearanceSwap - 1f);
        // Smoothstep of the distance from the flip: 1 at both ends and 0 at 0.5. At appearanceSwap
        // 0.25, d is 0.5 and the alpha is 0.5.
        return d * d * (3f - 2f * d);
    }

    /** 0 Liquid .. 1 Minecraft for this frame's shells, eased; -1 between swaps. */
    private float shellMinecraftAmount() {
        if (appearanceSwap >= 1f) {
            return -1f;
        }
        float m = shellMinecraft;
        return m * m * (3f - 2f * m);
    }

    /** After the flip, blends from the captured old style to the live one; otherwise the live one. */
    private GlassStyle swapBlend(GlassStyle from, GlassStyle live) {
        if (from == null || pendingSwap != null || appearanceSwap >= 1f) {
            return live;
        }
        // Maps the second half of the swap onto 0..1 and smoothsteps it. At appearanceSwap 0.75
        // the result is halfway between the captured style and the live one. Before the flip, and
        // while a change is still pending, the live style is returned unchanged.
        float t = class_3532.method_15363((appearanceSwap - APPEARANCE_SWAP_FLIP) / (1f - APPEARANCE_SWAP_FLIP), 0f, 1f);
        return GlassStyle.lerp(from, live, t * t * (3f - 2f * t));
    }

    /** The panel glass blended from the source button's style to the pane material as the morph
     * opens (and back as it closes), scaled by the UI scale. */
    private GlassStyle panelShellStyle() {
        GlassStyle basePanel = FLAT_PANEL_STYLE ? flatPanelLook() : panelSheetStyle();
        GlassStyle style = originStyle == null
                ? basePanel
                : GlassStyle.lerp(originStyle, basePanel, transition.value());
        // The blur radius isn't interpolated: the button's radius is used for the first half of
        // the morph, the panel's after.
        if (originStyle != null) {
            style.blurRadius(transition.value() < 0.5f
                    ? originStyle.getBlurRadius() : basePanel.getBlurRadius());
        }
        // Scaled last, so the origin value and the panel value both get the UI scale.
        return style.scaled(uiScale);
    }

    private GlassStyle sidebarShellStyle() {
        return sidebarPanelStyle().scaled(uiScale);
    }

    /** Request an animated apply of the UI-style settings on the open panel, debounced by
     * {@link #APPEARANCE_REBUILD_DELAY_TICKS}. */
    public static void applyAppearance() {
        if (active != null) {
            active.pendingAppearanceRebuild = APPEARANCE_REBUILD_DELAY_TICKS;
        }
    }

    private static WalksyLibPanelScreen active;

    @Override
    public void method_25432() {
        // A change still pending when the screen is removed is applied now. The popover closes
        // instantly because nothing will animate it further.
        applyPendingSwap();
        activePopover.closeInstant();
        super.method_25432();
        // Cleared only if this screen is still the registered one. A newer panel may already have
        // replaced it.
        if (active == this) {
            active = null;
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        boolean sizeChanged = this.field_22789 != lastInitWidth || this.field_22790 != lastInitHeight;
        lastInitWidth = this.field_22789;
        lastInitHeight = this.field_22790;
        // The first pass never closes popovers. Later passes close them only when the window size
        // really changed.
        if (initialized && sizeChanged) {
            // Popovers are positioned in absolute coordinates; close them when the window moves.
            activePopover.close();
        }

        // Every absolute size below is multiplied by the UI scale factor.
        float scale = WLScreen.uiScaleFactor();
        uiScale = scale;
        panelCornerRadius = PANEL_CORNER_RADIUS * scale;
        sidebarCornerRadius = SIDEBAR_CORNER_RADIUS * scale;
        // Each size is rounded after scaling. At scale 1.5, the 8 px margin becomes 12 and the 12
        // px padding becomes 18.
        int sidebarMargin = Math.round(SIDEBAR_MARGIN * scale);
        int sidebarPadding = Math.round(SIDEBAR_PADDING * scale);
        int searchBarHeight = Math.round(SEARCH_BAR_HEIGHT * scale);
        int searchBarWidth = Math.round(SEARCH_BAR_WIDTH * scale);
        int resetSearchGap = Math.round(RESET_SEARCH_GAP * scale);
        float modsHeaderSize = MODS_HEADER_SIZE * scale;
        float emptyModsSize = EMPTY_MODS_SIZE * scale;
        int modsHeaderHeight = Math.round(MODS_HEADER_HEIGHT * scale);
        int modsHeaderGap = Math.round(MODS_HEADER_GAP * scale);
        int modRowHeight = Math.round(MOD_ROW_HEIGHT * scale);
        int modRowGap = Math.round(MOD_ROW_GAP * scale);
        // Twice the header gap: 16 at scale 1.
        int sectionGap = modsHeaderGap * 2; // gap between header sections and rows
        int sidebarContentTopInset = Math.round(SIDEBAR_CONTENT_TOP_INSET * scale);

        // Rest layout, centered in the window.
        float baseScale = Math.min(MAX_PANEL_FRACTION, PANEL_FRACTION * WLScreen.sizeMultiplier());
        // Example with a size multiplier of 1 on a 1920x1080 window: 0.6085 gives a 1168x657 panel
        // at (376, 211), truncated to whole pixels. The 0.96 cap always leaves at least 2% on each
        // side.
        targetW = (int) (this.field_22789 * baseScale);
        targetH = (int) (this.field_22790 * baseScale);
        targetX = (this.field_22789 - targetW) / 2;
        targetY = (this.field_22790 - targetH) / 2;

        // Reset once per screen instance. Later passes only move the endpoints to the new rest
        // bounds, so the opening morph is not restarted.
        if (!initialized) {
            transition.reset();
            initialized = true;
        }
        if (origin != null) {
            transition.setEndpoints(origin, getBounds());
            transition.expand();
        } else {
            transition.open(getBounds());
        }

        float sidebarMin = Math.min(128f * scale, targetW * 0.32f);
        // Example at scale 1 on a 1920x1080 window: a targetW of 1168 gives 242.9, held to 208. A
        // targetW of 400 gives 83.2, raised to 128. At 300 the floor itself drops to 96, so the
        // sidebar never exceeds 32% of the panel width.
        sidebarW = (int) class_3532.method_15363(targetW * 0.208f, sidebarMin, 208f * scale);
        sidebarX = targetX + sidebarMargin;
        sidebarY = targetY + sidebarMargin;
        sidebarH = targetH - sidebarMargin * 2;

        // Search field docked at the panel's top-right, with the reset button beside it; the
        // stored query is re-applied after a rebuild.
        int searchX = targetX + targetW - sidebarMargin - searchBarWidth;
        int searchY = targetY + sidebarMargin;
        searchBar = new SearchBar(searchX, searchY,
                searchBarWidth, searchBarHeight, this::applySearch).setLiftedText(true);
        searchBar.setValue(searchQuery);
        method_37063(searchBar);

        int resetButtonWidth = ResetButton.preferredWidth("Reset", searchBarHeight);
        int resetX = searchX - resetSearchGap - resetButtonWidth;
        resetButton = new ResetButton(resetX, searchY, resetButtonWidth, searchBarHeight, "Reset", this::askToReset);
        updateResetButtonVisibility();
        method_37063(resetButton);
        int sidebarContentX = sidebarX + sidebarPadding;
        int sidebarContentW = sidebarW - sidebarPadding * 2;
        // Kept at least 1 high, so a panel shorter than twice the margin never gets a zero or
        // negative height.
        ScrollPanel sidebarScroll = new ScrollPanel(sidebarContentX, sidebarY, sidebarContentW, Math.max(1, sidebarH));
        sidebarScroll.setContentInsetTop(sidebarContentTopInset);
        sidebarScroll.setScrollbarInsets(14f, 9f);

        // Update row pinned above the mods section while the library has a newer version out.
        builtWithUpdateRow = WalksyLib.getInstance().getModUpdates().library().isOutdated();
        builtWithSuggestions = WalksyLib.getInstance().getSuggestedMods().state();
        Mod update = builtWithUpdateRow ? updateMod() : null;
        if (update != null) {
            sidebarScroll.addChild(0, (x, y, w) -> new ModWidget(update, this::selectMod, () -> selectedMod,
                    UPDATE_ROW_LABEL, Icons.UPDATE, x, y, w, modRowHeight)
                    .labelColor(WalksyLibPanelScreen::updateRowColor));
        }
        // The Mods heading sits at the top when there is no update row; otherwise it follows the
        // update row after a section gap.
        sidebarScroll.addChild(update == null ? 0 : sectionGap, (x, y, w) -> new CategoryHolder(x, y, w,
                modsHeaderHeight, SECTION_MODS, modsHeaderSize, modsHeaderColor()));

        boolean first = true;
        for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            // The first mod row follows the heading by the header gap; each later row follows by
            // the row gap.
            sidebarScroll.addChild(first ? modsHeaderGap : modRowGap, (x, y, w) -> new ModWidget(mod, this::selectMod,
                    () -> selectedMod, x, y, w, modRowHeight).withUpdateMarker());
            first = false;
        }
        // first is still true only when the mod list was empty.
        if (first) {
            sidebarScroll.addChild(modsHeaderGap, (x, y, w) -> new CategoryHolder(x, y, w, modRowHeight,
                    "No mods found", emptyModsSize, modsHeaderColor()));
        }
        // WalksyLib's own pages, under their own heading.
        Mod library = libraryMod();
        if (library != null) {
            sidebarScroll.addChild(sectionGap, (x, y, w) -> new CategoryHolder(x, y, w, modsHeaderHeight,
                    SECTION_LIBRARY, modsHeaderSize, modsHeaderColor()));
            sidebarScroll.addChild(modsHeaderGap, (x, y, w) -> new ModWidget(library, this::selectMod, () -> selectedMod,
                    "Teams", Icons.TEAM, x, y, w, modRowHeight));
            Mod appearance = appearanceMod();
            if (appearance != null) {
                sidebarScroll.addChild(modRowGap, (x, y, w) -> new ModWidget(appearance, this::selectMod,
                        () -> selectedMod, "Appearance", Icons.APPEARANCE, x, y, w, modRowHeight));
            }
            Mod keyBinds = keyBindsMod();
            if (keyBinds != null) {
                sidebarScroll.addChild(modRowGap, (x, y, w) -> new ModWidget(keyBinds, this::selectMod,
                        () -> selectedMod, "Key Binds", Icons.KEYBOARD, x, y, w, modRowHeight));
            }
            Mod changelog = changelogMod();
            if (changelog != null) {
                sidebarScroll.addChild(modRowGap, (x, y, w) -> new ModWidget(changelog, this::selectMod,
                        () -> selectedMod, "Changelog", Icons.CHANGELOG, x, y, w, modRowHeight));
            }
            Mod logs = logsMod();
            sidebarScroll.addChild(modRowGap, (x, y, w) -> new ModWidget(logs, this::selectMod,
                    () -> selectedMod, "Logs", Icons.LOGS, x, y, w, modRowHeight));
            Mod performance = performanceMod(library.getContainer());
            sidebarScroll.addChild(modRowGap, (x, y, w) -> new ModWidget(performance, this::selectMod,
                    () -> selectedMod, "Performance", Icons.PULSE, x, y, w, modRowHeight));
            sidebarScroll.addChild(modRowGap, (x, y, w) -> new SidebarActionRow(x, y, w, modRowHeight,
                    "All Mods", Icons.ALL_MODS, this::showAllMods, () -> showingAllMods));
        }

        // The HUD editor opener closes the sidebar list; it greys until the HUD has anything to
        // place.
        sidebarScroll.addChild(library != null ? modRowGap : sectionGap, (x, y, w) -> {
            editHudRow = new SidebarActionRow(x, y, w, modRowHeight, "Edit HUD", Icons.HUD, this::openHudEditor, null);
            editHudRow.field_22763 = HudEditScreen.hasAnything();
            return editHudRow;
        });
        sidebarScroll.relayout();
        method_37063(sidebarScroll);

        // The pane lives to the right of the sidebar.
        active = this;
        contentX = sidebarX + sidebarW + sidebarMargin;
        contentY = sidebarY;
        contentW = (targetX + targetW - sidebarMargin) - contentX;
        contentH = (targetY + targetH) - contentY;

        // Resolve a requested mod or library page once, before anything else is open.
        Mod toOpen = null;
        // Applied only while nothing is open yet, so a rebuild after a resize keeps the current
        // page. The id is cleared after one attempt, whether or not it matched.
        if (preselectModId != null && selectedMod == null && !showingAllMods) {
            for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
                if (preselectModId.equals(mod.getContainer().getMetadata().getId())) {
                    toOpen = mod;
                    break;
                }
            }
            preselectModId = null;
        }
        // Looked up only when no preselected mod was found, so a mod id wins over a page name.
        if (toOpen == null && preselectLibraryPage != null && selectedMod == null && !showingAllMods) {
            toOpen = libraryPageMod(preselectLibraryPage);
            preselectLibraryPage = null;
        }
        if (toOpen != null) {
            selectMod(toOpen);
        } else if (pendingShowAllMods && selectedMod == null) {
            pendingShowAllMods = false;
            showingAllMods = true;
            rebuildDetailPane();
        } else {
            // Dropped here as well, so a later pass cannot switch to the overview after a page was
            // opened.
            pendingShowAllMods = false;
            rebuildDetailPane();
        }
    }

    /** Resolves a {@link #preselectLibraryPage} name to its library page, or null for an unknown
     * or unavailable page. */
    private Mod libraryPageMod(String category) {
        if ("Teams".equals(category)) {
            return libraryMod();
        }
        if ("Appearance".equals(category)) {
            return appearanceMod();
        }
        if ("Key Binds".equals(category)) {
            return keyBindsMod();
        }
        if ("Logs".equals(category)) {
            return logsMod();
        }
        if ("Changelog".equals(category)) {
            return changelogMod();
        }
        if ("Update".equals(category)) {
            return updateMod();
        }
        return null;
    }

    // The update row's label color: the palette slot, darkened; the plain label color when the
    // palette has no such slot.
    private static int updateRowColor() {
        int[] palette = Theme.get().systemPalette();
        // Slot 3 needs a palette of at least four entries.
        if (palette.length <= UPDATE_ROW_PALETTE_INDEX) {
            return Theme.get().label();
        }
        // Blended toward opaque black by UPDATE_ROW_DARKEN.
        return ColorUtils.lerpColor(palette[UPDATE_ROW_PALETTE_INDEX], 0xFF000000, UPDATE_ROW_DARKEN);
    }

    /**
     * The update shown as a banner on {@code mod}'s page while it is outdated, or null for
     * up-to-date mods and for WalksyLib itself.
     */
    private ModUpdate bannerUpdateFor(Mod mod) {
        // WalksyLib's own update is shown as the pinned sidebar row, not as a banner.
        if (mod == null || mod.getContainer() == null
                || "walksylib".equals(mod.getContainer().getMetadata().getId())) {
            return null;
        }
        ModUpdate update = WalksyLib.getInstance().getModUpdates().of(mod);
        return update != null && update.isOutdated() ? update : null;
    }

    /** Null while the library is up to date. */
    private Mod updateMod() {
        // Rechecked on every call. Once built, the page stays cached and is returned again
        // whenever the library is outdated.
        if (!WalksyLib.getInstance().getModUpdates().library().isOutdated()) {
            return null;
        }
        if (updateLibraryMod == null) {
            // Each library page is built once and cached. If no "walksylib" container is loaded
            // the result is null, and the lookup repeats on the next call.
            updateLibraryMod = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> Mod.ofDynamicConfig(container,
                            WalksyLib.getInstance().getUpdatePage()::config, "Update"))
                    .orElse(null);
        }
        return updateLibraryMod;
    }

    private Mod libraryMod() {
        if (library == null) {
            library = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> new Mod(container,
                            WalksyLib.getInstance().getGlobalTeams().config(), "Teams"))
                    .orElse(null);
        }
        return library;
    }

    private Mod appearanceMod() {
        if (appearanceLibraryMod == null) {
            appearanceLibraryMod = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> new Mod(container,
                            WalksyLib.getInstance().getAppearancePage().config(), "Appearance"))
                    .orElse(null);
        }
        return appearanceLibraryMod;
    }

    private Mod keyBindsMod() {
        if (keyBindsLibraryMod == null) {
            keyBindsLibraryMod = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> Mod.ofDynamicConfig(container,
                            WalksyLib.getInstance().getKeyBinds()::config, "Key Binds"))
                    .orElse(null);
        }
        return keyBindsLibraryMod;
    }

    private Mod logsMod() {
        if (logsLibraryMod == null) {
            logsLibraryMod = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> Mod.ofDynamicConfig(container,
                            WalksyLib.getInstance().getLogsPage()::config, "Logs"))
                    .orElse(null);
        }
        return logsLibraryMod;
    }

    private Mod changelogMod() {
        if (changelogLibraryMod == null) {
            changelogLibraryMod = FabricLoader.getInstance().getModContainer("walksylib")
                    .map(container -> Mod.ofDynamicConfig(container,
                            WalksyLib.getInstance().getChangelogPage()::config, "Changelog"))
                    .orElse(null);
        }
        return changelogLibraryMod;
    }

    /** The Dev page; currently disabled. */
    private Mod devMod() {
        return null;
    }

    // Entry points that open the open panel on a team page: the mod first, then its category.
    public static void openTeamsEditor() {
        if (active == null) {
            return;
        }
        Mod library = active.libraryMod();
        if (library != null) {
            // Cleared so selectMod rebuilds even when the Teams page is already open.
            active.selectedCategory = null;
            active.selectMod(library);
        }
    }

    public static void openModTeams(Mod mod) {
        if (active == null || mod == null) {
            return;
        }
        String category = WalksyLib.getInstance().getGlobalTeams().categoryOf(mod);
        // Cleared so the mod's page is rebuilt even if it is already open.
        active.selectedCategory = null;
        active.selectMod(mod);
        if (category == null) {
            return;
        }
        // Categories are matched by name. With no match, the mod's first category stays selected.
        for (Category candidate : mod.getConfig().categories()) {
            if (candidate.name().equals(category)) {
                active.selectCategory(candidate);
                return;
            }
        }
    }

    /**
     * Space between the last visible tab and the overflow button, before UI scaling.
     */
    private static final float OVERFLOW_GAP = 6f;

    /** The slice of {@code categories} that fits in {@code budget} and still contains the
     * selection. */
    private List<Category> fittingCategories(List<Category> categories, float budget) {
        // A selection missing from the list gives -1, which is treated as the first tab.
        int selected = Math.max(0, categories.indexOf(selectedCategory));
        int end = 0;
        // After this loop, end is the number of leading tabs that fit the budget.
        while (end < categories.size()
                && CategoryTabBar.measureWidth(categories.subList(0, end + 1)) <= budget) {
            end++;
        }
        if (selected < end) {
            // The selected tab fits: show the leading tabs (never an empty row).
            return categories.subList(0, Math.max(1, end));
        }
        // Otherwise grow the window backwards from the selection.
        int start = selected;
        // Example with five tabs where the first three fit. Selecting tab 1 shows tabs 0 to 2.
        // Selecting tab 4 walks back while the slice still fits, say down to tab 2, showing tabs 2
        // to 4. In this branch the selection is always the last tab shown. A selected tab too wide
        // on its own is still shown, alone.
        while (start > 0
                && CategoryTabBar.measureWidth(categories.subList(start - 1, selected + 1)) <= budget) {
            start--;
        }
        return categories.subList(start, selected + 1);
    }

    /** Every category of the installed mods and of WalksyLib's searchable pages, each labelled
     * with its owner, for the search. */
    private List<OptionWidgetFactory.SearchScope> searchScopes() {
        // Searches installed mods that have a config, plus the Teams, Appearance and Key Binds
        // pages. A null page adds nothing.
        List<OptionWidgetFactory.SearchScope> scopes = new ArrayList<>();
        for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            if (!mod.hasConfig()) {
                continue;
            }
            String owner = mod.getContainer().getMetadata().getName();
            for (Category category : mod.getConfig().categories()) {
                scopes.add(new OptionWidgetFactory.SearchScope(owner + "  ·  " + category.name(), category));
            }
        }
        addLibraryScopes(scopes, libraryMod());
        addLibraryScopes(scopes, appearanceMod());
        addLibraryScopes(scopes, keyBindsMod());
        addLibraryScopes(scopes, devMod());
        return scopes;
    }

    /** Appends one WalksyLib page's categories to the search scopes, labelled with "WalksyLib". */
    private void addLibraryScopes(List<OptionWidgetFactory.SearchScope> scopes, Mod library) {
        if (library == null || !library.hasConfig()) {
            return;
        }
        for (Category category : library.getConfig().categories()) {
            scopes.add(new OptionWidgetFactory.SearchScope("WalksyLib  ·  " + category.name(), category));
        }
    }

    private void selectMod(Mod mod) {
        // Choosing the page that is already open does nothing. Callers that need a rebuild clear
        // selectedCategory first.
        if (mod == selectedMod && selectedCategory != null && !showingAllMods) return;
        // A popover anchored to the outgoing page must not outlive it.
        discardPanePopover();
        showingAllMods = false;
        selectedMod = mod;
        updateResetButtonVisibility();
        rebuildDetailPane();
    }

    /** The reset button is shown only beside a mod page with options, and enabled only once
     * something on it has changed. */
    private void updateResetButtonVisibility() {
        if (resetButton == null) {
            return;
        }
        boolean hasConfig = !showingAllMods && selectedMod != null && selectedMod.hasConfig();
        resetButton.field_22764 = hasConfig;
        resetButton.field_22763 = hasConfig && hasChangesToReset();
    }

    private boolean hasChangesToReset() {
        if (selectedMod == null || !selectedMod.hasConfig()) {
            return false;
        }
        // The && binds tighter than the ||, so a moved HUD element counts as a change even for an
        // option that cannot reset.
        return selectedMod.getConfig().options()
                .anyMatch(option -> option.canReset() && option.hasChanged() || hudMoved(option));
    }

    // A HUD element moved away from its default placement counts as a change to reset.
    private static boolean hudMoved(Option<?> option) {
        HudSpace space = option.getHudSpace();
        return space != null && !space.isDefault();
    }

    private void askToReset() {
        if (resetButton == null || !resetButton.field_22763) {
            return;
        }
        activePopover.openFaded(targetX, targetY, targetW, targetH, this.field_22789, this.field_22790,
                new ConfirmPopover(
                        "Are you sure you want to reset all the settings for " + modDisplayName() + " back to default?",
                        "Reset", this::resetSelectedMod, null, activePopover::close, null, 30));
    }

    private String modDisplayName() {
        return selectedMod == null ? "this page" : selectedMod.getDisplayName();
    }

    private void resetSelectedMod() {
        if (selectedMod == null || !selectedMod.hasConfig()) {
            return;
        }
        // Resets both option values and HUD placement.
        selectedMod.getConfig().options().forEach(option -> {
            option.reset();
            option.runChange();
            if (option.getHudSpace() != null) {
                option.getHudSpace().reset();
            }
        });
        // Placements are saved once after the loop, not once per option.
        WalksyLib.getInstance().getHudSpaces().save();
        // The old panel's scroll offset is carried into the rebuilt one, so a reset doesn't jump
        // the page back to the top.
        ScrollPanel previous = detailScroll();
        rebuildDetailPane();
        ScrollPanel next = detailScroll();
        if (next != null) {
            next.carryScroll(previous);
        }
    }

    private ScrollPanel detailScroll() {
        for (class_339 widget : detailWidgets) {
            if (widget instanceof ScrollPanel scroll) {
                return scroll;
            }
        }
        return null;
    }

    private void openHudEditor() {
        if (!HudEditScreen.hasAnything()) {
            return;
        }
        // Persist pending option edits before switching to the editor.
        saveAllModConfigs();
        WLClient.setScreen(new HudEditScreen(this));
    }

    // Whether the "All Mods" overview page is showing instead of a mod page.
    private boolean showingAllMods;

    /** Open the overview page. No-op while it's already showing. */
    private void showAllMods() {
        if (showingAllMods) {
            return;
        }
        discardPanePopover();
        showingAllMods = true;
        selectedMod = null;
        selectedCategory = null;
        updateResetButtonVisibility();
        rebuildDetailPane();
    }

    // Closes any open popover instantly before the detail pane is rebuilt underneath it.
    private void discardPanePopover() {
        activePopover.closeInstant();
    }

    /**
     * Example: a targetH of 657 at scale 1 gives 561, with 48 px taken off top and bottom. The
     * result is never below 1.
     */
    private int railMaxHeight() {
        return Math.max(1, Math.round(targetH - RAIL_INSET * 2f * WLScreen.uiScaleFactor()));
    }

    private void selectCategory(Category category) {
        if (category == selectedCategory) {
            return;
        }
        discardPanePopover();
        selectedCategory = category;
        rebuildDetailPane();
    }

    /** The overview page: every installed mod, clicking one opens its page. */
    private void buildAllModsPane() {
        int scrollY = paneContentTop();
        int scrollH = Math.max(1, (this.contentY + this.contentH) - scrollY);
        ScrollPanel scroll = new ScrollPanel(this.contentX, scrollY, this.contentW, scrollH);
        scroll.setTopEdge(scrollY);
        scroll.setContentInsetTop(Math.round(ALL_MODS_CONTENT_TOP_INSET * uiScale));

        List<Mod> mods = WalksyLib.getInstance().getModEntryPointList().getMods();
        if (mods.isEmpty()) {
            scroll.addChild(0, (x, y, w) -> new EmptyStateWidget("No mods yet",
                    "Nothing installed is using WalksyLib", x, y, w, EmptyStateWidget.preferredHeight()));
        } else {
            scroll.addChild(0, (x, y, w) -> new AllModsPaneWidget(mods, this::selectMod, x, y, w));
        }
        scroll.relayout();
        method_37063(scroll);
        detailWidgets.add(scroll);
    }

    /** Top of a page body below the title row and subtitle. */
    private int paneContentTop() {
        return contentY
                + Math.round(MOD_TITLE_SIZE * uiScale)
                + Math.round(TITLE_SUBTITLE_GAP * uiScale)
                + subtitleRowHeight();
    }

    /** The selected mod's own metadata, or null for library pages, suggestions and the
     * overview page. */
    private ModMetadata ownMetadata() {
        if (showingAllMods || selectedMod == null || selectedMod.isLibraryPage()
                || selectedMod.getContainer() == null) {
            return null;
        }
        return selectedMod.getContainer().getMetadata();
    }

    private String modTitle() {
        return showingAllMods ? "All Mods" : selectedMod == null ? "" : selectedMod.getDisplayName();
    }

    /** Right bound for the title row's trailing bits (byline, link buttons): the reset button's
     * left edge, or the pane's right edge, minus a gap. */
    private int titleRowRightLimit() {
        return (resetButton == null ? contentX + contentW : resetButton.method_46426())
                - Math.round(AUTHOR_LINK_GAP * uiScale);
    }

    /** The "By …" byline beside the title; shown whole or not at all, empty when it would cross
     * the row's right limit. */
    private String modAuthor() {
        String author = modAuthorText();
        if (author.isEmpty()) {
            return "";
        }
        // The byline is measured at the position it is drawn. If its end would pass the right
        // limit, it is dropped whole, never truncated.
        float bold = Fonts.SFPRO_DISPLAY_BOLD.width(modTitle(), MOD_TITLE_SIZE * uiScale);
        float end = contentX + bold + TITLE_AUTHOR_GAP * uiScale
                + Fonts.SFPRO_DISPLAY.width(author, MOD_AUTHOR_SIZE * uiScale);
        return end > titleRowRightLimit() ? "" : author;
    }

    private String modAuthorText() {
        ModMetadata metadata = ownMetadata();
        if (metadata == null) {
            return "";
        }
        List<String> names = metadata.getAuthors().stream()
                .map(Person::getName).filter(name -> name != null && !name.isBlank()).toList();
        if (names.isEmpty()) {
            return "";
        }
        if (names.size() == 1) {
            return "By " + names.get(0);
        }
        if (names.size() == 2) {
            return "By " + names.get(0) + " and " + names.get(1);
        }
        // Blank names are dropped before counting. Three authors A, B and C give "By A and 2
        // others".
        return "By " + names.get(0) + " and " + (names.size() - 1) + " others";
    }

    /** A contact URL of the selected mod by its metadata key ({@code "sources"} or
     * {@code "homepage"}); null when absent. */
    private String modLink(String contactKey) {
        ModMetadata metadata = ownMetadata();
        // A key absent from the contact map gives null rather than an empty string.
        return metadata == null ? null : metadata.getContact().get(contactKey).orElse(null);
    }

    /** The shared baseline of the title row, derived from the bold font's metrics at the title
     * size. */
    private float titleBaseline() {
        return contentY - Fonts.SFPRO_DISPLAY_BOLD
                .topForBaseline(0, MOD_TITLE_SIZE * uiScale);
    }

    /** Where the title row's text ends, in screen space. */
    private float titleRowEndX() {
        float bold = Fonts.SFPRO_DISPLAY_BOLD.width(modTitle(), MOD_TITLE_SIZE * uiScale);
        String author = modAuthor();
        return !author.isEmpty()
                ? contentX + bold + TITLE_AUTHOR_GAP * uiScale
                        + Fonts.SFPRO_DISPLAY.width(author, MOD_AUTHOR_SIZE * uiScale)
                : contentX + bold;
    }

    /** The title row's link buttons — sources then homepage — after the byline, centered on the
     * title's cap height, each added only while it fits before the row's right limit. */
    private void buildTitleLinks() {
        int size = Math.round(MOD_TITLE_SIZE * uiScale * LINK_BUTTON_RATIO);
        float capHeight = MOD_TITLE_SIZE * uiScale * TITLE_CAP_HEIGHT_RATIO;
        // Centers the button on the middle of the title's cap height above the baseline. With a 20
        // px title at scale 1, the cap height is 11.8 and the button 21, so y = round(baseline -
        // 5.9 - 10.5).
        int y = Math.round(titleBaseline() - capHeight / 2f - size / 2f);
        int rightLimit = titleRowRightLimit();
        int x = Math.round(titleRowEndX() + AUTHOR_LINK_GAP * uiScale);
        for (String contactKey : new String[] {"sources", "homepage"}) {
            String url = modLink(contactKey);
            // A missing or blank link is skipped without using space. x advances only past buttons
            // that were added.
            if (url == null || url.isBlank() || x + size > rightLimit) {
                continue;
            }
            LinkButton link = new LinkButton(x, y, size,
                    "sources".equals(contactKey) ? Icons.GITHUB : Icons.WEB, url);
            method_37063(link);
            detailWidgets.add(link);
            x += size + Math.round(LINK_GAP * uiScale);
        }
    }

    /** The selected mod's own description, or empty. Whitespace runs are collapsed so a
     * multi-line description stays on one line. */
    private String modSubtitle() {
        ModMetadata metadata = ownMetadata();
        if (metadata == null) {
            return "";
        }
        String description = metadata.getDescription();
        // Example: "Adds\n   things " becomes "Adds things".
        return description == null ? "" : description.replaceAll("\\s+", " ").trim();
    }

    /** Vertical space the subtitle line takes below the title (including its gap); zero when
     * there is no description. */
    private int subtitleRowHeight() {
        return modSubtitle().isEmpty()
                ? 0
                : Math.round(MOD_SUBTITLE_SIZE * uiScale) + Math.round(TITLE_SUBTITLE_GAP * uiScale);
    }

    /** A suggested mod's page. See {@link SuggestionPaneWidget}. */
    private void buildSuggestionPane(ModSuggestion suggestion) {
        int scrollY = paneContentTop();
        int scrollH = Math.max(1, (contentY + contentH) - scrollY);
        ScrollPanel scroll = new ScrollPanel(contentX, scrollY, contentW, scrollH);
        scroll.setTopEdge(scrollY);
        scroll.addChild(0, (x, y, w) -> new SuggestionPaneWidget(suggestion, x, y, w));
        scroll.relayout();
        method_37063(scroll);
        detailWidgets.add(scroll);
    }

    /** The WalksyLib changelog page, without category tabs. */
    private void buildChangelogPane() {
        WalksyLib.getInstance().getChangelogPage().config();

        int scrollY = paneContentTop();
        int scrollH = Math.max(1, (contentY + contentH) - scrollY);
        ScrollPanel scroll = new ScrollPanel(contentX, scrollY, contentW, scrollH);
        scroll.setTopEdge(scrollY);
        scroll.setContentInsetTop(Math.round(ALL_MODS_CONTENT_TOP_INSET * uiScale));
        scroll.addChild(0, (x, y, w) -> new ChangelogPaneWidget(x, y, w));
        scroll.relayout();
        method_37063(scroll);
        detailWidgets.add(scroll);
    }

    private void rebuildDetailPane() {
        // The previous tab bar, overflow button and rail are reused when they still match, so
        // their in-flight animations continue.
        CategoryTabBar reusableTabs = tabBar;
        // Old widgets are removed first. A reused tab bar, overflow button or rail is added back
        // below as a widget of the new pane.
        for (class_339 widget : detailWidgets) {
            method_37066(widget);
        }
        CategoryOverflowButton previousOverflow = categoryOverflow;
        CategorySidebarWidget previousRail = categoryRail;
        detailWidgets.clear();
        tabBar = null;
        categoryOverflow = null;
        categoryRail = null;
        builtWithBanner = false;
        CategorySidebarWidget.setWanted(false);
        // The old widgets are already removed and the rail is no longer wanted, so a pane with no
        // layout shows nothing.
        if (this.contentW <= 0 || this.contentH <= 0) {
            return; // no layout yet
        }

        if (showingAllMods) {
            buildAllModsPane();
            return;
        }

        if (selectedMod == null) {
            return;
        }
        if (selectedMod.isSuggestion()) {
            buildSuggestionPane(selectedMod.getSuggestion());
            return;
        }

        // The changelog has its own page, except while searching.
        if (selectedMod == changelogLibraryMod && searchQuery.isBlank()) {
            buildChangelogPane();
            return;
        }

        if (selectedMod == null || !selectedMod.hasConfig()) {
            return;
        }

        // Category pane from here on.
        float scale = this.uiScale;
        Mod mod = selectedMod;
        List<Category> categories = mod.getConfig().categories();
        // A category from another mod, or one the config no longer has, falls back to the first
        // category. It becomes null for a mod with no categories, which returns below.
        if (selectedCategory == null || !categories.contains(selectedCategory)) {
            selectedCategory = categories.isEmpty() ? null : categories.get(0);
        }

        buildTitleLinks();
        int titleRowHeight = Math.round(MOD_TITLE_SIZE * scale) + Math.round(TITLE_AUTHOR_GAP * scale)
                + subtitleRowHeight();
        int titleTabsGap = Math.round(TITLE_TABS_GAP * scale);
        int tabHeight = Math.round(TAB_HEIGHT * scale);
        int scrollGap = Math.round(SAVE_ROW_GAP * scale);
        int tabsRowY = contentY + titleRowHeight + titleTabsGap;
        // A search spans all categories, so the tab row and rail are hidden while searching.
        boolean searching = !searchQuery.isBlank();
        // Tabs and the rail both need at least two categories.
        boolean manyCategories = !searching && categories.size() > 1;
        boolean railMode = WalksyLib.getInstance().getAppearancePage().sidebarCategories();
        boolean showTabs = manyCategories && !railMode;
        boolean railWanted = manyCategories && railMode;
        CategorySidebarWidget.setWanted(railWanted);
        if (firstLayout) {
            firstLayout = false;
            CategorySidebarWidget.snapToWanted();
        }
        // Build the rail while wanted or still sliding off; a leaving rail keeps showing the
        // last categories it had.
        if (railWanted || !CategorySidebarWidget.isGone()) {
            float railCenterY = targetY + targetH / 2f;
            int railMaxHeight = railMaxHeight();
            List<Category> railCategories = railWanted ? categories : lastRailCategories;
            if (railWanted) {
                lastRailCategories = categories;
            }
            // A rail that never had categories shows the current ones rather than an empty list.
            if (railCategories.isEmpty()) {
                railCategories = categories;
            }
            // The old rail is reused only when it shows the same categories at the same anchor and
            // isn't sliding out. A leaving rail is replaced by a new one.
            CategorySidebarWidget rail = previousRail != null
                    && previousRail.matches(railCategories, targetX + targetW, railCenterY, railMaxHeight)
                    && !previousRail.isLeaving() ? previousRail : new CategorySidebarWidget(
                    railCategories, this::selectCategory,
                    () -> selectedCategory, targetX + targetW, railCenterY, railMaxHeight);
            method_37063(rail);
            detailWidgets.add(rail);
            categoryRail = rail;
        }
        if (showTabs) {
            List<Category> visible = categories;
            boolean overflowing = CategoryTabBar.measureWidth(categories) > contentW;
            if (overflowing) {
                // Tab right edge stops short of the overflow button's left edge.
                visible = fittingCategories(categories, contentW - tabHeight - Math.round(OVERFLOW_GAP * scale));
            }
            List<Category> shown = visible;
            CategoryTabBar tabBar = reusableTabs != null
                    && reusableTabs.matches(shown, contentX, tabsRowY, tabHeight)
                    ? reusableTabs : new CategoryTabBar(
                    shown, this::selectCategory, () -> selectedCategory, activePopover,
                    contentX, tabsRowY, tabHeight);
            method_37063(tabBar);
            detailWidgets.add(tabBar);
            this.tabBar = tabBar;
            if (overflowing) {
                // The overflow button is square, tabHeight on a side, and sits flush with the
                // pane's right edge.
                int buttonX = contentX + contentW - tabHeight;
                int overflowMaxHeight = railMaxHeight();
                float overflowCenterY = targetY + targetH / 2f;
                CategoryOverflowButton overflow = previousOverflow != null
                        && previousOverflow.matches(categories, overflowMaxHeight, overflowCenterY, buttonX, tabsRowY, tabHeight)
                        ? previousOverflow : new CategoryOverflowButton(
                        categories, this::selectCategory, () -> selectedCategory,
                        (anchor, ax, ay, content) -> activePopover.openAt(anchor, ax, ay, this.field_22789, this.field_22790, content),
                        activePopover::close, targetX + targetW, overflowMaxHeight, overflowCenterY, buttonX, tabsRowY, tabHeight);
                method_37063(overflow);
                detailWidgets.add(overflow);
                categoryOverflow = overflow;
            }
        }
        // Without tabs, the list starts at the tab row's y.
        int scrollY = showTabs ? tabsRowY + tabHeight + scrollGap : tabsRowY;
        ModUpdate modUpdate = bannerUpdateFor(mod);
        boolean bannerShown = modUpdate != null;
        builtWithBanner = bannerShown;
        if (bannerShown) {
            int bannerH = Math.round(ModUpdateBanner.preferredHeight(scale));
            ModUpdateBanner banner = new ModUpdateBanner(modUpdate, contentX, scrollY, contentW);
            method_37063(banner);
            detailWidgets.add(banner);
            scrollY += bannerH + scrollGap;
        }
        int scrollH = Math.max(1, (contentY + contentH) - scrollY);

        // Returns only after the title links and any banner are placed. A search still builds its
        // list even with no category.
        if (!searching && selectedCategory == null) {
            // The mod has no categories.
            return;
        }

        ScrollPanel scroll = new ScrollPanel(contentX, scrollY, contentW, scrollH);
        // Where the content is clipped at the top while scrolling.
        int edgeTop;
        if (bannerShown) {
            edgeTop = scrollY;
        } else if (showTabs) {
            edgeTop = tabsRowY - Math.round(TAB_EDGE_LIFT * uiScale);
        } else {
            edgeTop = tabsRowY - titleTabsGap;
        }
        scroll.setTopEdge(edgeTop);
        scroll.setScrollbarInsets(CONTENT_SCROLLBAR_END_INSET, 0);

        // One RowContext for the whole pane: popovers anchored under a row, centered on the
        // panel, or opened at a point.
        RowContext ctx = new RowContext(option -> { },
                (anchor, content) -> activePopover.open(anchor, this.field_22789, this.field_22790, content),
                (anchor, content) -> activePopover.openCentered(anchor, targetX, targetY, targetW, targetH, this.field_22789, this.field_22790, content),
                (anchor, x, y, content) -> activePopover.openAt(anchor, x, y, this.field_22789, this.field_22790, content),
                activePopover::close);

        // An active search shows matching options across all scopes instead of the category.
        if (searching) {
            // The trimmed query is used only in the empty-state message. Matching receives the
            // untrimmed query.
            String query = searchQuery.trim();
            OptionWidgetFactory.populateSearchScopes(scroll, searchScopes(), this.searchQuery, ctx,
                    (x, y, w) -> new EmptyStateWidget("No options found", "Nothing in this window matches \"" + query + "\"",
                            x, y, w, EmptyStateWidget.preferredHeight()));
        } else {
            // Only a category named "Key Binds" gets the key-bind empty message.
            boolean keyBinds = "Key Binds".equals(selectedCategory.name());
            OptionWidgetFactory.populate(scroll, selectedCategory, ctx,
                    (x, y, w) -> new EmptyStateWidget(keyBinds ? "No key binds" : "Nothing here",
                            keyBinds ? "No mod has registered a key bind yet" : "This category has no options",
                            x, y, w, EmptyStateWidget.preferredHeight()));
        }
        method_37063(scroll);
        detailWidgets.add(scroll);
    }

    private void applySearch(String value) {
        String next = value == null ? "" : value;
        if (next.equals(searchQuery)) {
            return;
        }
        searchQuery = next;
        // A popover anchored to a row must not survive the relayout.
        activePopover.close();
        rebuildDetailPane();
    }

    /**
     * Moves and scales the pose so the rest layout follows the live morph rect; a no-op at rest.
     */
    @Override
    protected void applyContentTransform(Matrix3x2fStack pose) {
        LiquidRect cur = transition.currentPrimary();
        // The zero-size check keeps the ratios below from dividing by zero.
        if (cur == null || targetW <= 0 || targetH <= 0 || contentAtRest(cur)) {
            return;
        }
        // Moves the rest center to the origin, scales by the per-axis live/rest ratio, then moves
        // it onto the live center. With a rest width of 1168 and a live width of 584, sx is 0.5,
        // so a point 100 px left of the rest center is drawn 50 px left of the live center.
        float restCx = targetX + targetW / 2f;
        float restCy = targetY + targetH / 2f;
        float sx = cur.w() / (float) targetW;
        float sy = cur.h() / (float) targetH;
        pose.translate(cur.centerX(), cur.centerY());
        pose.scale(sx, sy);
        pose.translate(-restCx, -restCy);
    }

    @Override
    protected void prepareWarmFrame() {
        warming = true;
    }

    private boolean warming;

    // Advances the animations once per frame, however many passes extract it.
    private void advanceTransition() {
        long frameId = WLRenderSystem.frameId();
        // Keyed on the frame id, since several extraction passes in one frame would otherwise
        // advance the morph and swap several times. Nothing advances while warming.
        if (!warming && animatedFrame != frameId) {
            animatedFrame = frameId;
            float delta = WLRenderSystem.frameDeltaTicks();
            transition.update(delta);
            advanceAppearanceSwap(delta);
        }
    }

    /** Keep rendering while the morph or an appearance swap is in progress. */
    @Override
    protected boolean isAnimating() {
        return !contentAtRest(transition.currentPrimary()) || appearanceSwap < 1f;
    }

    private boolean contentAtRest(@Nullable LiquidRect cur) {
        if (transition.isSettled() || cur == null) {
            return true;
        }
        // A quarter of a device pixel in logical units. At 2 device pixels per logical pixel, that
        // is 0.125.
        float tol = REST_TOLERANCE_PX / DevicePixels.perLogicalX();
        return Math.abs(cur.x() - targetX) <= tol && Math.abs(cur.y() - targetY) <= tol
                && Math.abs(cur.w() - targetW) <= tol && Math.abs(cur.h() - targetH) <= tol;
    }

    @Override
    protected float contentOpacity() {
        // The clamped morph value times the swap alpha. During a swap the content dips to 0 at the
        // flip even when the panel is fully open.
        return class_3532.method_15363(transition.value(), 0f, 1f) * swapContentAlpha();
    }

    @Override
    protected void extractBlurredBackground(WLGraphics2D graphics) {
        advanceTransition();
        // The tab bar's early text is drawn before the glass pass, under the same transform as
        // the content.
        if (tabBar != null) {
            Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            // Applied here only when the content transform isn't already active, so the early text
            // is not transformed twice.
            if (!isContentTransformActive()) {
                applyContentTransform(pose);
            }
            tabBar.extractEarlyText(graphics);
            pose.popMatrix();
        }
        WLRenderSystem.glassUniforms().requestGlassPass(graphics);
    }

    /**
     * Draws the pane's shell, the sidebar, the title row and the open popover.
     */
    @Override
    public void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        advanceTransition();
        CategorySidebarWidget.tickPresence(WLRenderSystem.frameDeltaSeconds());
        // The panel glass fades in with the morph value. During a swap its material is blended
        // from the captured style.
        GlassStyle shell = swapBlend(swapPanelFrom, panelShellStyle()).copy().opacity(transition.value());
        transition.emit(graphics, shell, PANEL_LAYER, shellMinecraftAmount());
        extractSidebar(graphics);
        ResetButton.lift(false, () -> extractModTitle(graphics));
        activePopover.setHostAlpha(swapContentAlpha());
        // Drawn last so the popover sits above the shell, sidebar and title. It dips with the swap
        // crossfade like the content.
        activePopover.extract(graphics, mouseX, mouseY, delta);
    }

    @Override
    protected void extractOverlay(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        // Nothing here; the open popover (if any) is painted by extract().
    }

    /** Draw the pane's header: the page name in bold at the content top, the author byline beside
     * it, and the description beneath it (truncated to the pane width), all under the content
     * transform. */
    private void extractModTitle(WLGraphics2D graphics) {
        if (selectedMod == null && !showingAllMods) return;
        float op = contentOpacity();
        if (op <= 0.001f) return;
        float size = MOD_TITLE_SIZE * uiScale;
        String name = showingAllMods ? "All Mods" : selectedMod.getDisplayName();
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        applyContentTransform(pose); // slide in step with the pane during the morph
        Fonts.SFPRO_DISPLAY_BOLD.extract(graphics, name, contentX, contentY, size,
                ColorUtils.withAlpha(Theme.get().label(), op));
        String author = modAuthor();
        if (!author.isEmpty()) {
            // To the title's right, sharing its baseline, in a lighter color.
            float authorSize = MOD_AUTHOR_SIZE * uiScale;
            Fonts.SFPRO_DISPLAY.extract(graphics, author,
                    contentX + Fonts.SFPRO_DISPLAY_BOLD.width(name, size) + TITLE_AUTHOR_GAP * uiScale,
                    Fonts.SFPRO_DISPLAY.topForBaseline(titleBaseline(), authorSize), authorSize,
                    ColorUtils.withAlpha(Theme.get().tertiaryLabel(), op));
        }
        String subtitle = modSubtitle();
        if (!subtitle.isEmpty()) {
            float subtitleSize = MOD_SUBTITLE_SIZE * uiScale;
            Fonts.SFPRO_DISPLAY.extract(graphics,
                    Fonts.SFPRO_DISPLAY.truncate(subtitle, subtitleSize, contentW),
                    contentX, contentY + size + TITLE_SUBTITLE_GAP * uiScale, subtitleSize,
                    ColorUtils.withAlpha(Theme.get().secondaryLabel(), op));
        }
        pose.popMatrix();
    }

    private void extractSidebar(WLGraphics2D graphics) {
        if (targetW <= 0 || targetH <= 0) return;
        LiquidRect r = toContentRect(sidebarX, sidebarY, sidebarW, sidebarH, sidebarCornerRadius);
        float op = class_3532.method_15363(transition.value(), 0f, 1f);
        if (op <= 0.001f) return;
        // Ease the sidebar material the same way as the pane.
        GlassStyle shell = swapBlend(swapSidebarFrom, sidebarShellStyle());
        // Multiplies the style's own opacity by the morph value instead of replacing it.
        GlassStyle style = shell.copy().opacity(shell.getOpacity() * op);
        graphics.glass().dimensions(r.x(), r.y(), r.w(), r.h()).cornerRadius(r.cornerRadius())
                .style(style).minecraftAmount(shellMinecraftAmount()).extract();
    }

    // Map a rest-space rectangle (top-left + size + corner) into the sheet's live position. Each
    // axis scales by its own current/rest ratio; the corner scales by the smaller one.
    private LiquidRect toContentRect(float x, float y, float w, float h, float radius) {
        LiquidRect cur = transition.currentPrimary();
        if (cur == null) {
            return new LiquidRect(x, y, w, h, radius);
        }
        float restCx = targetX + targetW / 2f;
        float restCy = targetY + targetH / 2f;
        float sx = cur.w() / (float) targetW;
        float sy = cur.h() / (float) targetH;
        float nx = cur.centerX() + sx * (x - restCx);
        float ny = cur.centerY() + sy * (y - restCy);
        // The corner scales by the smaller axis so it never outgrows the narrower side. With sx
        // 0.5 and sy 0.8, a radius of 10 becomes 5.
        return new LiquidRect(nx, ny, w * sx, h * sy, radius * Math.min(sx, sy));
    }

    @Override
    protected void extractTransparentBackground(WLGraphics2D graphics) {
        // No background dim.
    }

    @Override
    protected void extractMenuBackground(WLGraphics2D graphics, int x, int y, int width, int height) {
        // No menu background.
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // A click on the tab bar outside the open popover's panel closes the popover instantly,
        // then falls through so the tab is still selected.
        if (activePopover.isOpen() && tabBar != null
                && tabBar.method_25405(click.x(), click.y())
                && !activePopover.isOverPanel(click.x(), click.y())) {
            activePopover.closeInstant();
        }
        // A click the open popover handles is consumed and the popover owns the press.
        if (activePopover.isOpen() && activePopover.mouseClicked(click, doubled)) {
            pressTarget = PressTarget.POPOVER;
            return true;
        }
        // Every other press belongs to the widgets, including clicks outside an open popover that
        // it did not consume.
        pressTarget = PressTarget.WIDGETS;
        boolean handled = super.mouseClicked(click, doubled);
        // Clicking anywhere outside the focused search field blurs it.
        if (searchBar != null && searchBar.method_25370()
                && !searchBar.method_25405(click.x(), click.y())) {
            method_25395(null);
        }
        return handled;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // The open popover receives the drag while it owns the press.
        if (pressTarget == PressTarget.POPOVER) {
            return activePopover.mouseDragged(event, dragX, dragY);
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Route the release to whichever region owned the press, not whatever is under the cursor.
        PressTarget target = pressTarget;
        // Cleared before routing, so every release ends the press, whichever way it is routed.
        pressTarget = PressTarget.NONE;
        if (target == PressTarget.POPOVER) {
            return activePopover.mouseReleased(event);
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // An armed key-bind capture owns the next keystroke, ahead of the popover and the screen.
        KeybindOptionWidget capturing = KeybindOptionWidget.capturing();
        if (capturing != null) {
            return capturing.keyPressed(event);
        }
        // The open popover is modal.
        if (activePopover.isOpen()) {
            return activePopover.keyPressed(event);
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // The open popover captures typing.
        if (activePopover.isOpen()) {
            return activePopover.charTyped(event);
        }
        return super.charTyped(event);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double hAmount, double vAmount) {
        if (activePopover.isOpen()) {
            activePopover.mouseScrolled(mouseX, mouseY, hAmount, vAmount);
            // The scroll is consumed even when the popover does nothing with it.
            return true; // the popover is modal; nothing underneath scrolls
        }
        return super.method_25401(mouseX, mouseY, hAmount, vAmount);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Debounced appearance apply: counts down only while the left mouse button is up.
        if (pendingSwap == null && pendingAppearanceRebuild >= 0
                && !WalksyLib.getInstance().getMouseHandler().isLeftDown()
                && pendingAppearanceRebuild-- == 0) {
            // Nothing runs at the flip except the re-layout in finishSwap. Open popovers are not
            // closed on this path.
            beginSwap(() -> { }, false);
        }
        if (editHudRow != null) {
            editHudRow.field_22763 = HudEditScreen.hasAnything();
        }
        // No relayouts while a swap is pending.
        if (pendingSwap == null) {
            // The library's update state changed: rebuild so the update row appears or goes.
            if (WalksyLib.getInstance().getModUpdates().library().isOutdated() != builtWithUpdateRow) {
                // Only the first change in this chain triggers a rebuild on a given tick. Any
                // others are handled on later ticks.
                method_41843();
            } else if (WalksyLib.getInstance().getSuggestedMods().state() != builtWithSuggestions
                    && !transition.isClosing()) {
                // The suggestions loaded (or went) since the layout: rebuild so their rows appear;
                // not while closing, since a layout opens the panel again.
                method_41843();
            } else if ((bannerUpdateFor(selectedMod) != null) != builtWithBanner) {
                // The selected mod's update state changed: add or drop its banner.
                rebuildDetailPane();
            } else if (selectedMod != null && selectedMod == changelogLibraryMod && !showingAllMods
                    && WalksyLib.getInstance().getChangelogPage().isStale()) {
                // The changelog changed while its page is open: rebuild it in place.
                rebuildDetailPane();
            } else if (selectedMod != null && selectedMod == updateLibraryMod && !showingAllMods
                    && !selectedMod.getConfig().categories().contains(selectedCategory)) {
                // The install state moved, so UpdateConfig built a new page: show its button.
                rebuildDetailPane();
            }
        }
        // Re-evaluated every tick, so the button's state follows option edits without a callback.
        updateResetButtonVisibility();
        if (pendingSwap != null) {
            // Apply the change at the midpoint, once any popover it closes is gone.
            boolean surfacesGone = appearanceSwap >= APPEARANCE_SWAP_FLIP
                    && (!swapClosesPopover || !activePopover.isOpen());
            if (surfacesGone) {
                finishSwap();
            }
        } else if (transition.isDoneClosing()) {
            // The closing morph has finished: close the screen for real.
            super.method_25419();
        }
    }

    @Override
    public void method_25419() {
        KeybindOptionWidget.cancelCapture();
        // Leaving mid-swap: commit the pending change now.
        applyPendingSwap();
        // Forcing steady state keeps the closing content at full swap alpha and drops the captured
        // blend styles.
        appearanceSwap = 1f;
        // A second close while the morph is already closing finishes at once.
        if (transition.isClosing()) {
            super.method_25419();
            return;
        }
        // Saved before either close path, so the Minecraft-style close and the morph close both
        // persist edits.
        saveAllModConfigs();
        if (UiStyle.minecraft()) {
            // Minecraft style closes without the morph.
            super.method_25419();
            return;
        }
        // Close by shrinking to 90% of the rest size with an ease-out and no wobble.
        float sw = targetW * 0.90f;
        // Example: a 1168x657 rest size shrinks to 1051.2x591.3, inset by 58.4 and 32.85 on each
        // side.
        float sh = targetH * 0.90f;
        LiquidRect shrunken = new LiquidRect(
                targetX + (targetW - sw) / 2f, targetY + (targetH - sh) / 2f, sw, sh, panelCornerRadius);
        transition.setEndpoints(shrunken, getBounds());
        transition.profile().wobble = 0f;
        transition.profile().easing = ScreenAnimation.Easing.EASE_OUT_CUBIC;
        transition.closeSymmetric();
    }

    /** Persist every mod's config and WalksyLib's own settings, then sweep unused sprites. */
    private void saveAllModConfigs() {
        for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            if (mod.hasConfig()) {
                mod.getConfig().saveAndNotify();
            }
        }
        WalksyLib.getInstance().getGlobalTeams().save();
        WalksyLib.getInstance().getAppearancePage().save();
        WalksyLib.getInstance().getKeyBinds().save();
        SpriteCache.sweepUnused();
    }

    private LiquidRect getBounds() {
        return new LiquidRect(targetX, targetY, targetW, targetH, panelCornerRadius);
    }

    private static Mod performanceMod(ModContainer container) {
        return new Mod(container,
                WalksyLib.getInstance().getPerformancePage().config(), "Performance");
    }
}
