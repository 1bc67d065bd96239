package main.walksy.lib.core.toast;

import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.render.texture.ItemModels;
import main.walksy.lib.core.render.texture.ListIcons;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_2960;

/**
 * The toast's icon slot, extracted at the left inset: an {@link Icons.Icon} glyph, a full color
 * texture, a vanilla item model ({@link #item}) or a HUD element ({@link #hud}).
 */
@FunctionalInterface
public interface ToastIcon {

  /**
   * Extracts the icon into {@code [x, x+size]²} at z-level {@code layer}, with card-level
   * {@code alpha} and the card's accent {@code tint}.
   */
  void extract(WLGraphics2D graphics, float x, float y, float size, int tint, float alpha, int layer);

  /** A mask glyph painted in the card's accent tint. */
  static ToastIcon glyph(Icons.Icon icon) {
    return (graphics, x, y, size, tint, alpha, layer) ->
        icon.extract(graphics, x, y, size, ColorUtils.withAlpha(tint, alpha));
  }

  /** A mask glyph painted in a fixed {@code argb}. */
  static ToastIcon glyph(Icons.Icon icon, int argb) {
    return (graphics, x, y, size, tint, alpha, layer) ->
        icon.extract(graphics, x, y, size, ColorUtils.withAlpha(argb, alpha));
  }

  /** A full color texture extracted whole. */
  static ToastIcon texture(class_2960 id, int textureSize) {
    return (graphics, x, y, size, tint, alpha, layer) ->
        graphics.blit(id, x, y, 0f, 0f, size, size, textureSize, textureSize, textureSize, textureSize,
            ColorUtils.withAlpha(0xFFFFFFFF, alpha));
  }

  /**
   * A vanilla item-model icon. Tries {@link ItemModels#extractPlain} first and falls back to
   * {@link ListIcons#extractItem} when that does not handle the item.
   */
  static ToastIcon item(String registryName) {
    return (graphics, x, y, size, tint, alpha, layer) -> {
      if (!ItemModels.extractPlain(graphics, registryName, x, y, size, layer, alpha)) {
        ListIcons.extractItem(graphics, registryName, x, y, size, alpha);
      }
    };
  }

  /**
   * A HUD element as the icon: its unscaled size is fitted into the slot along the tighter axis
   * and centered.
   */
  static ToastIcon hud(HudElement element) {
    return (graphics, x, y, size, tint, alpha, layer) -> {
      float w = Math.max(1f, element.width(1f));
      float h = Math.max(1f, element.height(1f));
      float scale = Math.min(size / w, size / h);
      element.render(graphics,
          x + (size - w * scale) / 2f, y + (size - h * scale) / 2f, scale, false);
    };
  }
}
