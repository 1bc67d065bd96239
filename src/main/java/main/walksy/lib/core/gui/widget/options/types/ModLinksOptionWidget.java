/*
 * Shows a row of pills, one for each mod in the global teams' usingMods map, each opening that
 * mod's teams panel when pressed; with no mods it shows a footnote instead. Links are built once
 * in the constructor, and the row height is fixed there to a header, one pill line and padding.
 * Pills are laid out left to right on each frame, and those that no longer fit are not drawn. A
 * click is routed to the first link whose button contains the point, and a release is sent to
 * every armed button.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.ModLinks;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.utils.ColorUtils;

public class ModLinksOptionWidget extends OptionRowWidget<ModLinks> {
    /**
     * Shared by all instances so every link button gets a distinct fade key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(5049631L);
    private static final float PILL_GAP = 6f;
    private static final float PILL_HEIGHT = 20f;
    private static final float ICON_SIZE = 12f;
    private static final float PILL_INSET = 7f;
    private static final float PILL_ICON_GAP = 5f;
    private static final float PILL_CORNER_RATIO = 0.35f;
    private static final float BOTTOM_PADDING = 4f;

    private static final String EMPTY_TEXT = "No mods are using teams yet";
    private static final float EMPTY_TEXT_SIZE = Type.FOOTNOTE.size();
    /**
     * Kept in the iteration order of the usingMods map and never changed after construction.
     */
    private final List<Link> links = new ArrayList<>();

    public ModLinksOptionWidget(Option<ModLinks> option, RowContext ctx, int x, int y, int width, int rowHeight) {
        super(option, ctx, x, y, width, rowHeight);
        for (Map.Entry<Mod, Option<?>> entry : WalksyLib.getInstance().getGlobalTeams().usingMods().entrySet()) {
            this.links.add(new Link(entry.getKey()));
        }
        // Height is set once from uiScale at construction.
        recomputeHeight();
    }

    private float headerHeight() {
        return 22f * uiScale;
    }

    private float pillHeight() {
        return PILL_HEIGHT * uiScale;
    }

    private void recomputeHeight() {
        // At uiScale 1 this gives 22 + 20 + 4 = 46.
        method_53533(Math.round(headerHeight() + pillHeight() + BOTTOM_PADDING * uiScale));
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        float y = this.method_46427() + headerHeight();
        float h = pillHeight();

        if (links.isEmpty()) {
            float textSize = EMPTY_TEXT_SIZE * uiScale;
            // Centers the footnote's cap height, using the same 0.59043 ratio as the keybind pill,
            // on the middle of the pill band.
            float baseline = y + h / 2.0f + textSize * 0.59043f * 0.5f;

            Fonts.SFPRO_DISPLAY.extract(graphics, EMPTY_TEXT, this.method_46426() + 8f * uiScale, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize, ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha));
            return;
        }

        // When hover is disabled, buttons get POINTER_AWAY coordinates, so none of them
        // highlights.
        boolean hoverEnabled = available && !this.coveredByOverlay(mouseX, mouseY);

        float x = this.method_46426() + 8f * uiScale;
        float gap = PILL_GAP * uiScale;
        float right = this.method_46426() + this.method_25368() - 8f * uiScale;
        for (Link link : links) {
            float w = link.width(uiScale);
            // Stops at the first pill that would pass the right edge, so all later links are
            // skipped as well. The first pill is always drawn, even when it is too wide. With 200
            // units free, pills of 120 and 100 and a gap of 6, the second would end at 226, so
            // only one is shown.
            if (x + w > right && x > this.method_46426() + 8f * uiScale) {
                break;
            }
            link.extract(graphics, x, y, w, h, mouseX, mouseY, dt, alpha, available, hoverEnabled);
            x += w + gap;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !isInteractive()) {
            return false;
        }

        for (Link link : links) {
            // Button bounds come from the last extract call, and only the first matching link gets
            // the click.
            if (link.button.method_25405(event.x(), event.y())) {
                return link.button.mouseClicked(event, doubleClick);
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean handled = false;
        // Every armed button gets the release, not just the one under the pointer, so a press
        // dragged off a pill still completes. The result is true if any button was armed.
        for (Link link : List.copyOf(links)) {
            if (link.button.isArmed()) {
                link.button.mouseReleased(event);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Pairs one mod with its cached display name and a button whose press opens that mod's teams
     * panel.
     */
    private final class Link {
        private final Mod mod;
        private final String name;
        private final WLButton button;

        Link(Mod mod) {
            this.mod = mod;
            this.name = mod.getContainer().getMetadata().getName();
            this.button = new WLButton(0, 0, 1, 1, "", b -> WalksyLibPanelScreen.openModTeams(this.mod));
            this.button.style().layer(11)
                    .fadeKey(ModLinksOptionWidget.FADE_KEYS.incrementAndGet());
        }

        float width(float uiScale) {
            // Text size is capped at 55% of the pill height. At scale 1 the width is 14 + 12 + 5 =
            // 31 units plus the name's width.
            float textSize = Math.min(LABEL_SIZE * uiScale, pillHeight() * 0.55f);
            return PILL_INSET * uiScale * 2f + ICON_SIZE * uiScale + PILL_ICON_GAP * uiScale + Fonts.SFPRO_DISPLAY.width(name, textSize);
        }

        void extract(WLGraphics2D graphics, float x, float y, float w, float h, int mouseX, int mouseY, float dt, float alpha, boolean available, boolean hoverEnabled) {
            // Bounds are rounded and reset on every frame; these are the bounds that mouseClicked
            // later tests.
            button.method_46421(Math.round(x));
            button.method_46419(Math.round(y));
            button.method_25358(Math.round(w));
            button.method_53533(Math.round(h));
            button.setCornerRadius(h * PILL_CORNER_RATIO);
            button.field_22763 = available;
            button.method_25350(alpha);

            int mx = hoverEnabled ? mouseX : WLScreen.POINTER_AWAY;
            int my = hoverEnabled ? mouseY : WLScreen.POINTER_AWAY;
            graphics.widget(button, mx, my, dt);

            float s = ModLinksOptionWidget.this.uiScale;
            float iconSize = ICON_SIZE * s;
            float iconX = button.method_46426() + PILL_INSET * s;
            float iconY = button.method_46427() + (h - iconSize) / 2f;

            float textSize = Math.min(LABEL_SIZE * s, h * 0.55f);
            float textX = iconX + iconSize + PILL_ICON_GAP * s;
            float baseline = button.method_46427() + h / 2f + textSize * 0.7f * 0.5f;
            // Icon and name are drawn inside stretchContent after the button body; the icon is
            // snapped to device pixels and tinted white at the row's alpha.
            button.stretchContent(() -> {
                graphics.blitRounded(mod.getModIcon(), DevicePixels.snapX(iconX, graphics.pose()), DevicePixels.snapY(iconY, graphics.pose()), 0f, 0f, iconSize, iconSize, 12, 12, 12, 12, ColorUtils.withAlpha(-1, alpha), 3f * s);
                Fonts.SFPRO_DISPLAY.extract(graphics, name, textX, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize, ColorUtils.withAlpha(available ? Theme.get().label() : Theme.get().tertiaryLabel(), alpha));
            });

        }
    }
}
