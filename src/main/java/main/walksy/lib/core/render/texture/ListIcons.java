package main.walksy.lib.core.render.texture;

import java.util.HashMap;
import java.util.Map;

import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.config.value.ListIcon;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_1058;
import net.minecraft.class_2960;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps the render-agnostic {@link ListIcon} produced by {@link ListEntries} onto draw calls of
 * {@link WLGraphics2D}: each {@link ListIcon.Ref} candidate is tried in order until one can be drawn.
 */
public final class ListIcons {

    private static final Map<String, ListIcon> ITEM_ICONS = new HashMap<>();
    private static final ListEntries ITEMS = ListEntries.items();

    private ListIcons() {
    }

    /**
     * Resolves an item id once and caches the resulting icon, including unresolvable ids.
     */
    @Nullable
    public static ListIcon forItem(@Nullable String itemId) {
        if (itemId == null) {
            return null;
        }
        if (ITEM_ICONS.containsKey(itemId)) {
            return ITEM_ICONS.get(itemId);
        }
        ListIcon icon = class_2960.method_12829(itemId) != null ? ITEMS.icon(itemId) : null;
        ITEM_ICONS.put(itemId, icon);
        return icon;
    }

    public static void extractItem(@NotNull WLGraphics2D graphics, @Nullable String itemId,
                                   float x, float y, float size, float alpha) {
        extract(graphics, forItem(itemId), x, y, size, alpha);
    }

    /**
     * Draws {@code icon} at {@code (x, y)} as a square of {@code size}, or draws nothing. A
     * pre-resolved icon is how callers avoid re-resolving item/sprite/texture ids per row.
     */
    public static void extract(@NotNull WLGraphics2D graphics, @Nullable ListIcon icon,
                               float x, float y, float size, float alpha) {
        if (icon == null || alpha <= 0.001f) {
            return;
        }

        int color = ColorUtils.withAlpha(-1, alpha);
        for (ListIcon.Ref ref : icon.candidates()) {
            switch (ref) {
                case ListIcon.Ref.Texture texture -> {
                    graphics.blit(texture.texture(), x, y, 0f, 0f, size, size, 1, 1, 1, 1, color);
                    return;
                }
                case ListIcon.Ref.Sprite sprite -> {
                    class_1058 atlasSprite;
                    try {
                        atlasSprite = graphics.getSprite(sprite.atlas(), sprite.texture());
                    } catch (IllegalArgumentException unknownAtlas) {
                        continue;
                    }
                    // Skip sprites the atlas substituted (e.g. the missing-texture sprite)
                    if (atlasSprite == null || !atlasSprite.method_45851().method_45816().equals(sprite.texture())) {
                        continue;
                    }
                    blitSprite(graphics, atlasSprite, x, y, size, color);
                    return;
                }
                case ListIcon.Ref.Resolved resolved -> {
                    class_1058 atlasSprite = resolved.sprite().get();
                    if (atlasSprite == null) {
                        continue;
                    }
                    blitSprite(graphics, atlasSprite, x, y, size, color);
                    return;
                }
            }
        }
    }

    private static void blitSprite(WLGraphics2D graphics, class_1058 sprite,
                                   float x, float y, float size, int tint) {
        graphics.blitUv(sprite.method_45852(), x, y, size, size,
                sprite.method_4594(), sprite.method_4593(), sprite.method_4577(), sprite.method_4575(), tint);
    }
}
