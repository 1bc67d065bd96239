/*
 * Renders a card saying that a newer version of a mod is available, with an icon, a title, a
 * one-line status and an action button, all taken from the ModUpdate passed in. The height is
 * fixed at construction from preferredHeight(). Each extract() call draws the glass card and the
 * text. It then repositions, relabels, enables or disables and tints the button from the update's
 * current install state before drawing it, so the button follows state changes without separate
 * listeners. Clicks are forwarded to the button only when they land on it.
 */
package main.walksy.lib.core.gui.widget.options;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

public final class ModUpdateBanner extends WLWidget {

    private static final float PAD_X = 12f;
    private static final float PAD_Y = 10f;
    private static final float RADIUS = 8f;
    private static final float ICON_SIZE = 15f;
    private static final float ICON_GAP = 9f;
    private static final float LINE_GAP = 3f;
    private static final float BUTTON_W = 104f;
    private static final float BUTTON_H = 24f;
    private static final float BUTTON_GAP = 12f;
    private static final float TITLE_SIZE = Type.SUBHEADLINE.size();
    private static final float STATUS_SIZE = Type.CAPTION1.size();
    private static final float STATUS_ALPHA = 0.85f;

    /**
     * Used by green(): the palette entry at this index is blended GREEN_DARKEN of the way toward
     * opaque black.
     */
    private static final int GREEN_INDEX = 3;
    private static final float GREEN_DARKEN = 0.22f;

    private final ModUpdate update;
    private final float uiScale;
    private final WLButton button;

    public ModUpdateBanner(ModUpdate update, int x, int y, int width) {
        // The height starts at 1 and is replaced at the end of the constructor, once uiScale is
        // known.
        super(x, y, width, 1);
        this.update = update;
        this.uiScale = WLScreen.uiScaleFactor();

        // The button starts with 1x1 bounds; layOutButton() sets its real bounds on every frame.
        // Every press calls installLatest(), whatever label the button shows at the time.
        this.button = new WLButton(0, 0, 1, 1, "Update", press -> update.installLatest());
        this.button.setTextColor(Theme.get().onAccent());
        this.method_53533(Math.round(preferredHeight(this.uiScale)));
    }

    /**
     * Two vertical paddings, the title and status line sizes and the gap between them, all times
     * uiScale. Unscaled this is 20 + TITLE_SIZE + 3 + STATUS_SIZE.
     */
    public static float preferredHeight(float uiScale) {
        return (PAD_Y * 2 + TITLE_SIZE + LINE_GAP + STATUS_SIZE) * uiScale;
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        float alpha = Math.max(0f, Math.min(1f, this.getAlpha()));
        if (alpha <= 0.001f) return;

        float padX = PAD_X * this.uiScale;
        float padY = PAD_Y * this.uiScale;

        graphics.glass()
                .dimensions(this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364())
                .cornerRadius(RADIUS * this.uiScale)
                .style(cardStyle().opacity(alpha).scaled(this.uiScale))
                .extract();

        // Recomputed every frame from the current theme, and shared by the icon and the button
        // tint.
        int accent = green();
        float iconSize = ICON_SIZE * this.uiScale;
        // The icon is centred vertically within method_25364(), at the left padding.
        Icons.UPDATE.extract(graphics, this.method_46426() + padX, this.method_46427() + (this.method_25364() - iconSize) / 2f, iconSize, ColorUtils.withAlpha(accent, alpha));

        float textX = this.method_46426() + padX + iconSize + ICON_GAP * this.uiScale;
        float titleSize = TITLE_SIZE * this.uiScale;
        float statusSize = STATUS_SIZE * this.uiScale;
        float y = this.method_46427() + padY;
        Fonts.SFPRO_DISPLAY_MEDIUM.extract(graphics, this.title(), textX, Fonts.SFPRO_DISPLAY_MEDIUM.topForBaseline(y + titleSize, titleSize), titleSize, ColorUtils.withAlpha(Theme.get().label(), alpha));

        y += titleSize + LINE_GAP * this.uiScale;
        // The status text may run up to BUTTON_GAP short of the button. The width is clamped to at
        // least 1, so truncate never gets a zero or negative width when the banner is narrow.
        float statusWidth = Math.max(1f, this.buttonX() - BUTTON_GAP * this.uiScale - textX);
        Fonts.SFPRO_DISPLAY.extract(graphics, this.status(statusSize, statusWidth), textX, Fonts.SFPRO_DISPLAY.topForBaseline(y + statusSize, statusSize), statusSize, ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha * STATUS_ALPHA));

        // Layout runs before graphics.widget draws the button, so the button always draws with
        // this frame's bounds, label and enabled state.
        this.layOutButton(accent, alpha);

        graphics.widget(this.button, mouseX, mouseY, delta);
    }

    private void layOutButton(int accent, float alpha) {
        float buttonH = BUTTON_H * this.uiScale;
        this.button.method_46421(Math.round(this.buttonX()));
        this.button.method_46419(Math.round(this.method_46427() + (this.method_25364() - buttonH) / 2f));
        this.button.method_25358(Math.round(BUTTON_W * this.uiScale));
        this.button.method_53533(Math.round(buttonH));
        this.button.setCornerRadius(buttonH / 2f);
        this.button.method_25350(alpha);
        this.button.setLabel(this.buttonLabel());
        // field_22763 follows canInstall() on every frame.
        this.button.field_22763 = this.update.canInstall();
        // Masking with 0xFFFFFF drops the alpha byte, so only the RGB of the accent is passed as
        // the tint.
        this.button.style().tint(accent & 0xFFFFFF, 1.25f);
    }

    private float buttonX() {
        // The button is right-aligned: its left edge sits PAD_X + BUTTON_W (both scaled) in from
        // method_46426() + method_25368().
        return this.method_46426() + this.method_25368() - PAD_X * this.uiScale - BUTTON_W * this.uiScale;
    }

    private String buttonLabel() {
        return switch (this.update.installState()) {
            case DOWNLOADING -> "Downloading";
            case DONE -> "Restart";
            case FAILED -> "Try Again";
            case NONE -> "Update";
        };
    }

    private String title() {
        return this.update.displayName() + " " + this.update.latestVersion() + " is available";
    }

    private String status(float size, float maxWidth) {
        return Fonts.SFPRO_DISPLAY.truncate(this.statusText(), size, maxWidth);
    }

    /**
     * In state NONE a blocked reason takes priority. Otherwise the text gives the current version
     * and appends the changelog after ". " only when the changelog is not empty. For example,
     * version 1.2 with an empty changelog gives "You are running 1.2.".
     */
    private String statusText() {
        return switch (this.update.installState()) {
            case DOWNLOADING -> "Downloading from Modrinth...";
            case DONE -> this.update.installNote();
            case FAILED -> "That did not work: " + this.update.installError();
            case NONE -> {
                String blocked = this.update.blockedReason();
                if (blocked != null) yield blocked;
                yield this.update.changelog().isEmpty()
                        ? "You are running " + this.update.currentVersion() + "."
                        : "You are running " + this.update.currentVersion() + ". " + this.update.changelog();
            }
        };
    }

    /**
     * Falls back to the theme's label colour when the palette has GREEN_INDEX or fewer entries, so
     * indexing never goes out of bounds.
     */
    public static int green() {
        int[] palette = Theme.get().systemPalette();
        return palette.length > GREEN_INDEX
                ? ColorUtils.lerpColor(palette[GREEN_INDEX], 0xFF000000, GREEN_DARKEN)
                : Theme.get().label();
    }

    /**
     * A flat card: cardSurface tint at 0.78 and a bright edge of 0.45, with refraction, fresnel,
     * glare, edge darkening, rim light and shadow all set to zero. It is built fresh on each call,
     * so theme changes are picked up.
     */
    private static GlassStyle cardStyle() {
        return new GlassStyle()
                .layer(10)
                .tint(Theme.get().cardSurface(), 0.78f)
                .blurRadius(0)
                .refractionReach(0f).refractionThickness(0f).refractionFactor(1f).refractionDispersion(0f)
                .fresnelRange(0f).fresnelHardness(0f).fresnelFactor(0f)
                .glareRange(0f).glareHardness(0f)
                .edgeDarken(0f)
                .brightEdge(0.45f).rimLight(Theme.get().rimLightColor(), 0f)
                .shadow(0f, 0f, 0f, 0f)
                .shadowColor(Theme.get().shadowColor(), 0f);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // method_25405 is checked with the event coordinates before forwarding. Clicks elsewhere
        // on the banner return false and are not consumed.
        return this.button.method_25405(event.x(), event.y()) && this.button.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releases are forwarded without a position check, so a release anywhere still reaches the
        // button.
        return this.button.mouseReleased(event);
    }
}
