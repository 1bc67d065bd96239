package main.walksy.lib.core.gui.widget.options;

import java.util.List;
import java.util.function.Consumer;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_2960;

/**
 * Shows every given mod as a card, previewing its icon, display name, version,
 * and description. Clicking a card hands that mod to the selection callback.
 * The pane keeps itself tall enough to hold every card, and lays the cards out
 * in a grid whose column count follows the widget's width.
 */
public final class AllModsPaneWidget extends WLWidget {

   /** Nominal (1x GUI scale) card width; columns fill the widget width from here. */
   private static final float CARD_W = 150f;
   private static final float CARD_H = 62f;
   private static final float CARD_GAP = 8f;
   private static final float CARD_PAD = 10f;
   private static final float ICON_SIZE = 22f;
   private static final float CARD_CORNER = 10f;
   private static final float HOVER_SPEED = 14f;
   /** Hold the start of a marquee before it scrolls, so it is readable, not jumpy. */
   private static final float MARQUEE_START_HOLD = 1.2f;
   /** Marquee scroll speed (px/s at the current GUI scale) once it begins moving. */
   private static final float MARQUEE_SPEED = 20f;
   /** Blank gap (px at the current GUI scale) between the end and start of a marquee loop. */
   private static final float MARQUEE_GAP = 28f;

   private final List<Mod> mods;
   private final Consumer<Mod> onSelect;
   private final float uiScale = WLScreen.uiScaleFactor();
   private final GlassStyle cardStyle;
   private final int columns;
   private final float cardW;
   private final float cardH;
   private final float[] hoverAnim;
   /** Elapsed scroll time shared by every overflowing description, so they march in step. */
   private float marqueeClock;

   /**
    * @param width the width the cards get to lay themselves out in; the grid
    *        derives its card width and column count from this.
    */
   public AllModsPaneWidget(List<Mod> mods, Consumer<Mod> onSelect, int x, int y, int width) {
      super(x, y, width, 1);
      this.mods = mods;
      this.onSelect = onSelect;
      this.hoverAnim = new float[mods.size()];
      float gap = CARD_GAP * this.uiScale;
      float wanted = CARD_W * this.uiScale;
      this.columns = Math.max(1, (int) ((width + gap) / (wanted + gap)));
      this.cardW = (width - gap * (this.columns - 1)) / this.columns;
      this.cardH = CARD_H * this.uiScale;
      int rows = Math.max(1, (mods.size() + this.columns - 1) / this.columns);
      this.method_53533(Math.round(rows * this.cardH + (rows - 1) * gap));
      this.cardStyle = ResetButton.knobStyle(10);
   }

   private float cardX(int i) {
      return this.method_46426() + (i % this.columns) * (this.cardW + CARD_GAP * this.uiScale);
   }

   private float cardY(int i) {
      return this.method_46427() + (i / this.columns) * (this.cardH + CARD_GAP * this.uiScale);
   }

   @Override
   protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
      float a = Math.max(0f, Math.min(1f, this.getAlpha()));
      if (a <= 0.001f) {
         return;
      }
      float dt = WLRenderSystem.frameDeltaSeconds();
      if (dt > 0f && Float.isFinite(dt)) {
         this.marqueeClock += dt;
      }
      float pad = CARD_PAD * this.uiScale;
      float icon = ICON_SIZE * this.uiScale;
      float titleSize = Type.SUBHEADLINE.size() * this.uiScale;
      float subSize = Type.CAPTION1.size() * this.uiScale;

      for (int i = 0; i < this.mods.size(); i++) {
         Mod mod = this.mods.get(i);
         float x = this.cardX(i);
         float y = this.cardY(i);
         boolean hovered = mouseX >= x && mouseX < x + this.cardW
                 && mouseY >= y && mouseY < y + this.cardH;
         WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
         this.hoverAnim[i] = MathUtils.approach(this.hoverAnim[i], hovered ? 1f : 0f, HOVER_SPEED, dt);

         graphics.glass().dimensions(x, y, this.cardW, this.cardH)
            .cornerRadius(CARD_CORNER * this.uiScale)
            .style(this.cardStyle.scaled(this.uiScale).opacity(a).fadeKey(168939733L + i))
            .hover(this.hoverAnim[i])
            .extract();

         ResetButton.lift(false, () -> extractCardContent(graphics, mod, x, y, pad, icon, titleSize, subSize, a));
      }
   }

   /**
    * Draws one card's icon, display name, version, and description. A
    * description wider than the card scrolls as a seamless marquee instead of
    * being cut off.
    */
   private void extractCardContent(WLGraphics2D graphics, Mod mod, float x, float y, float pad, float icon, float titleSize, float subSize, float a) {
      class_2960 iconId = mod.getModIcon();
      float textX = x + pad;
      if (iconId != null) {
         graphics.blitRounded(iconId, x + pad, y + pad, 0f, 0f, icon, icon,
            (int) icon, (int) icon, (int) icon, (int) icon,
            ColorUtils.withAlpha(0xFFFFFFFF, a), 5f * this.uiScale);
         textX = x + pad + icon + pad * 0.6f;
      }

      float titleTop = Fonts.SFPRO_DISPLAY.topForBaseline(y + pad + titleSize, titleSize);
      float maxW = Math.max(4f, x + this.cardW - pad - textX);
      Fonts.SFPRO_DISPLAY_MEDIUM.extract(graphics,
         Fonts.SFPRO_DISPLAY.truncate(mod.getDisplayName(), titleSize, maxW), textX, titleTop, titleSize,
         ColorUtils.withAlpha(Theme.get().label(), a));
      Fonts.SFPRO_DISPLAY.extract(graphics,
         Fonts.SFPRO_DISPLAY.truncate(version(mod), subSize, maxW), textX,
         Fonts.SFPRO_DISPLAY.topForBaseline(y + pad + titleSize + subSize * 1.5f, subSize), subSize,
         ColorUtils.withAlpha(Theme.get().tertiaryLabel(), a));

      String description = description(mod);
      if (!description.isEmpty()) {
         float contentW = this.cardW - pad * 2f;
         float top = Fonts.SFPRO_DISPLAY.topForBaseline(y + this.cardH - pad, subSize);
         float textW = Fonts.SFPRO_DISPLAY.width(description, subSize);
         int color = ColorUtils.withAlpha(Theme.get().secondaryLabel(), a);
         if (textW <= contentW) {
            Fonts.SFPRO_DISPLAY.extract(graphics, description, x + pad, top, subSize, color);
         } else {
            extractMarquee(graphics, description, textW, x + pad, x, y, top, subSize, color);
         }
      }
   }

   /**
    * Draws {@code text} scrolling leftward across the card's content area,
    * clipped to the card, looping seamlessly with {@link #MARQUEE_GAP} of blank
    * space between the end of one pass and the start of the next.
    */
   private void extractMarquee(WLGraphics2D graphics, String text, float textW, float textX, float cardX, float cardY, float top, float size, int color) {
      float speed = MARQUEE_SPEED * this.uiScale;
      float gap = MARQUEE_GAP * this.uiScale;
      float loop = textW + gap;
      float cycle = MARQUEE_START_HOLD + loop / speed;
      float phase = this.marqueeClock % cycle;
      float offset = phase <= MARQUEE_START_HOLD ? 0f : (phase - MARQUEE_START_HOLD) * speed;
      float cardRight = cardX + this.cardW;
      boolean motion = offset > 0f;
      graphics.enableScissorWithin(cardX, cardY, cardRight, cardY + this.cardH);
      if (motion) {
         WLRenderSystem.beginMotion();
      }
      try {
         Fonts.SFPRO_DISPLAY.extract(graphics, text, textX - offset, top, size, color);
         float secondX = textX - offset + loop;
         if (secondX < cardRight) {
            Fonts.SFPRO_DISPLAY.extract(graphics, text, secondX, top, size, color);
         }
      } finally {
         if (motion) {
            WLRenderSystem.endMotion();
         }
         graphics.disableScissor();
      }
   }

   private static String version(Mod mod) {
      return mod.getContainer() == null ? "" : "v" + mod.getContainer().getMetadata().getVersion().getFriendlyString();
   }

   private static String description(Mod mod) {
      return mod.getContainer() == null ? "" : mod.getContainer().getMetadata().getDescription();
   }

   @Override
   public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
      for (int i = 0; i < this.mods.size(); i++) {
         float x = this.cardX(i);
         float y = this.cardY(i);
         if (event.x() >= x && event.x() < x + this.cardW && event.y() >= y && event.y() < y + this.cardH) {
            this.onSelect.accept(this.mods.get(i));
            return true;
         }
      }
      return false;
   }
}
