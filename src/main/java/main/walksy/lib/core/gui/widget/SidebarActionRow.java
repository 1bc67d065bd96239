/*
 * A clickable row that draws a rounded highlight, an icon and a text label, and runs a callback on
 * click. Row metrics come from ModWidget helpers at construction, while extract eases hover and
 * availability values each frame so highlight and fading change gradually. onClick runs the
 * callback only while field_22763 is true.
 */
package main.walksy.lib.core.gui.widget;

import java.util.function.BooleanSupplier;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

public final class SidebarActionRow extends WLWidget {

    private static final float ICON_SIZE = 13f;
    private static final float HOVER_SPEED = 14f, HOVER_HIGHLIGHT = 0.55f;
    /**
     * When field_22763 is false, the row fades toward AVAIL_DIM and settles at 40% of its alpha
     * instead of vanishing.
     */
    private static final float AVAIL_SPEED = 10f, AVAIL_DIM = 0.4f;

    private final String label;
    private final Icons.Icon glyph;
    private final Runnable onPress;
    private final BooleanSupplier selected;
    private final float uiScale = WLScreen.uiScaleFactor();
    /**
     * The 13-unit base is scaled by the UI scale read once at construction, so a scale of 1.5
     * gives 19.5.
     */
    private final float iconSize = ICON_SIZE * uiScale, iconGap;
    private final float rowCornerRadius, textSize;

    /**
     * availAnim starts at 1, so a row whose field_22763 starts true draws at full alpha on its
     * first frame.
     */
    private float hoverAnim, availAnim = 1f;

    public SidebarActionRow(int x, int y, int width, int height, String label, Icons.Icon glyph,
            Runnable onPress, BooleanSupplier selected) {
        super(x, y, width, height);
        this.label = label;
        this.glyph = glyph;
        this.onPress = onPress;
        this.selected = selected;
        this.iconGap = ModWidget.rowIconGap(height);
        this.rowCornerRadius = ModWidget.rowCornerRadius(height);
        this.textSize = ModWidget.rowTextSize(height);
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        final float dt = WLRenderSystem.frameDeltaSeconds();
        final boolean hovered = method_49606() && field_22763;
        WLRenderSystem.cursors().requestControl(method_49606(), field_22763);
        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);
        availAnim = MathUtils.approach(availAnim, field_22763 ? 1f : AVAIL_DIM, AVAIL_SPEED, dt);
        final float alpha = class_3532.method_15363(getAlpha(), 0f, 1f) * availAnim;
        if (alpha <= 0.001f) return;

        final boolean isSelected = selected != null && selected.getAsBoolean();
        // A selected row gets the full highlight. Otherwise hover raises it to at most 0.55.
        final float highlight = isSelected ? 1f : hoverAnim * HOVER_HIGHLIGHT;
        ModWidget.extractHighlight(graphics, method_46426(), method_46427(), method_25368(), method_25364(),
                rowCornerRadius, alpha * highlight);

        final float glyphY = method_46427() + (method_25364() - iconSize) / 2f;
        final int tint = ColorUtils.withAlpha(field_22763 ? Theme.get().label() : Theme.get().tertiaryLabel(), alpha);
        glyph.extract(graphics, method_46426() + iconGap, glyphY, iconSize, tint);

        // The text starts after the left gap, the icon and a second gap of the same width.
        final float textX = method_46426() + iconGap + iconSize + iconGap;
        final float capHeight = textSize * 0.59043f;
        // Centres the cap height vertically. With textSize 10, capHeight is about 5.9, so the
        // baseline sits about 2.95 below the row's middle.
        final float baseline = method_46427() + method_25364() / 2f + capHeight * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(graphics, label, textX, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize, tint);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // A null onPress makes the row inert.
        if (field_22763 && onPress != null) onPress.run();
    }
}
