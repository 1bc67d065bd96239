package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

/**
 * A compact square button showing a centred icon. Clicking it opens the given link
 * through {@link WLClient#openUri}.
 */
public class LinkButton extends WLButton {

    /** Fraction of the button's smaller dimension the vector icon occupies. */
    private static final float ICON_RATIO = 0.55f;

    private final Icons.Icon icon;

    /**
     * @param size square button size in GUI pixels
     * @param icon icon to draw (rendered via {@link Icons.Icon#extract(WLGraphics2D, float, float, float, int)})
     * @param url target URL opened on click
     */
    public LinkButton(int x, int y, int size, Icons.Icon icon, String url) {
        super(x, y, size, size, "", button -> WLClient.openUri(url), true);
        this.icon = icon;
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        super.extract(graphics, mouseX, mouseY, partialTick);

        float alpha = Math.max(0f, Math.min(1f, getAlpha()));
        if (alpha <= 0.001f) return;

        float iconSize = Math.min(method_25368(), method_25364()) * ICON_RATIO;
        float iconX = method_46426() + (method_25368() - iconSize) / 2f;
        float iconY = method_46427() + (method_25364() - iconSize) / 2f;
        ResetButton.lift(false, () ->
                stretchContent(() -> this.icon.extract(
                        graphics, iconX, iconY, iconSize,
                        ColorUtils.withAlpha(Theme.get().label(), alpha))));
    }
}
