/*
 * Lays out and draws a suggested mod's wrapped summary, a status line and, only for available
 * suggestions, a capsule download button, top to bottom with fixed gaps. The constructor wraps the
 * summary once and fixes the widget's total height from that layout. Each draw repositions and
 * resizes the button, enables it only when the install state is NONE or FAILED, and then renders
 * it. Mouse clicks are forwarded only when they land inside the button's bounds from the most
 * recent draw, so hit testing depends on a prior extract call.
 */
package main.walksy.lib.core.gui.widget.options;

import java.util.List;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.mods.remote.ModSuggestion;
import main.walksy.lib.core.mods.remote.ModrinthApi;
import main.walksy.lib.core.mods.remote.SuggestedMods;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.utils.ColorUtils;

/**
 * Describes a suggested mod, shows its install status and, when available, offers a
 * "Download <version>" button.
 */
public final class SuggestionPaneWidget extends WLWidget {
    /**
     * Sizes are in unscaled units and are multiplied by uiScale wherever they are used.
     */
    private static final float BODY_SIZE = Type.SUBHEADLINE.size();
    private static final float TOP_INSET = 0;
    private static final float BLOCK_GAP = 14;
    private static final float BUTTON_H = 24;
    private static final float BUTTON_W = 150;

    private final ModSuggestion suggestion;
    /**
     * Read once at construction, so the wrapped lines and the height keep this scale even if the
     * factor changes later.
     */
    private final float uiScale = WLScreen.uiScaleFactor();

    private final List<String> summaryLines;
    private final WLButton downloadButton;

    public SuggestionPaneWidget(ModSuggestion suggestion, int x, int y, int width) {
        super(x, y, width, 1);
        this.suggestion = suggestion;
        // Wrapped once against the full widget width, and the same lines are reused on every draw.
        this.summaryLines = Fonts.SFPRO_DISPLAY.wrap(suggestion.summary(), BODY_SIZE * uiScale, width);
        // Created at 0,0 with size 1x1, because extract sets its real bounds; a null button means
        // no button row and no mouse forwarding.
        this.downloadButton = suggestion.isAvailable()
                ? new WLButton(0, 0, 1, 1, "Download " + suggestion.versionNumber(), b -> WalksyLib.getInstance().getSuggestedMods().install(suggestion))
                : null;
        if (downloadButton != null) {
            downloadButton.style().layer(12);
        }

        // Height = everything laid out, so ScrollPanel scrolls and clips it.
        int h = Math.round(TOP_INSET * uiScale
                + summaryLines.size() * lineHeight()
                + BLOCK_GAP * uiScale                                 // above status
                + lineHeight()                                        // status line
                + (downloadButton != null ? BLOCK_GAP * uiScale + BUTTON_H * uiScale : 0)
                + BLOCK_GAP * uiScale);
        // With uiScale 1 and three summary lines of height L this gives 3L + 14 + L + 14 + 24 + 14
        // = 4L + 66, or 4L + 28 without a button.
        method_53533(h);
    }

    private float lineHeight() {
        return Type.SUBHEADLINE.lineHeight() * uiScale;
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        // Clamps alpha to the range 0 to 1 before it is applied to the text colors and the button.
        float a = Math.max(0f, Math.min(1f, this.getAlpha()));
        if (a <= 0.001f) return; // nothing to draw while fully transparent
        int left = method_46426();
        float fontSize = BODY_SIZE * uiScale;
        float lh = lineHeight();
        // The y cursor moves down through each block; every text row draws with its baseline one
        // font size below the row top.
        float y = method_46427() + TOP_INSET * uiScale;

        for (String line : summaryLines) {
            Fonts.SFPRO_DISPLAY.extract(graphics, line, left,
                    Fonts.SFPRO_DISPLAY.topForBaseline(y + fontSize, fontSize), fontSize,
                    ColorUtils.withAlpha(Theme.get().secondaryLabel(), a));
            y += lh;
        }

        // These gaps must match the height sum in the constructor, or the content will overflow or
        // leave a blank tail.
        y += BLOCK_GAP * uiScale;
        String status = statusLine();
        Fonts.SFPRO_DISPLAY.extract(graphics, status, left,
                Fonts.SFPRO_DISPLAY.topForBaseline(y + fontSize, fontSize), fontSize,
                ColorUtils.withAlpha(Theme.get().label(), a));
        y += lh;

        if (downloadButton == null) return;

        y += BLOCK_GAP * uiScale;
        float bh = BUTTON_H * uiScale;
        // Position and size are reapplied on every frame, so the button follows scrolling and
        // scale together with the text.
        downloadButton.method_46421(left);
        downloadButton.method_46419(Math.round(y));
        downloadButton.method_25358(Math.round(BUTTON_W * uiScale));
        downloadButton.method_53533(Math.round(bh));
        downloadButton.setCornerRadius(bh / 2f); // capsule
        downloadButton.method_25350(a);
        // Clicking is allowed only for NONE or FAILED, so a failed download can be retried while
        // DOWNLOADING and INSTALLED stay inert.
        downloadButton.field_22763 = WalksyLib.getInstance().getSuggestedMods().installState(suggestion) == SuggestedMods.Install.NONE
                || WalksyLib.getInstance().getSuggestedMods().installState(suggestion) == SuggestedMods.Install.FAILED;
        graphics.widget(downloadButton, mouseX, mouseY, delta);
    }

    /**
     * Unavailable suggestions show their reason instead of an install state; otherwise the text
     * follows the current install state from the suggested mods.
     */
    private String statusLine() {
        if (!suggestion.isAvailable()) return suggestion.reason();
        switch (WalksyLib.getInstance().getSuggestedMods().installState(suggestion)) {
            case DOWNLOADING -> { return "Downloading..."; }
            case INSTALLED -> { return "Installed. Restart Minecraft to load it."; }
            case FAILED -> { return "Download failed: " + WalksyLib.getInstance().getSuggestedMods().installError(suggestion); }
            case NONE -> {
                return "Version " + suggestion.versionNumber() + " is available for Minecraft " + ModrinthApi.gameVersion() + ".";
            }
            default -> throw new MatchException(null, null);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Uses the bounds set during the last draw.
        if (downloadButton != null && downloadButton.method_25405(event.x(), event.y())) {
            return downloadButton.mouseClicked(event, doubleClick);
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Release is forwarded regardless of pointer position, so the button always sees the end
        // of a press.
        return downloadButton != null && downloadButton.mouseReleased(event);
    }
}
