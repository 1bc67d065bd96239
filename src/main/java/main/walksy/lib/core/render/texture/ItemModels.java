/*
 * Draws item stacks into GUI squares of any size by scaling the 16-unit item space. When no
 * content stratum is active, stacks are drawn directly with their item decorations. This happens
 * only at full alpha and when no popover panel on the given layer overlaps the square. While a
 * stratum is active, stacks go to PreviewItems.submit under a string key and can be faded. When
 * neither route draws, extractOrFallback and extractFaded draw a ListIcons item icon plus a
 * hand-made durability bar and count instead.
 */
package main.walksy.lib.core.render.texture;

import java.util.HashMap;
import java.util.Map;

import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.preview.PreviewItems;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.joml.Matrix3x2fStack;

public final class ItemModels {

    /**
     * Items are laid out in a 16-unit box; poses scale by size / 16, so size 32 draws at twice
     * native size.
     */
    public static final float NATIVE_SIZE = 16.0f;

    /**
     * Stacks built from bare item ids; an empty result is removed again so it is rebuilt on the
     * next call.
     */
    private static final Map<String, class_1799> PLAIN_STACKS = new HashMap<>();

    private ItemModels() {
    }

    public static boolean extractPlain(WLGraphics2D graphics, String itemId, float x, float y, float size, int layer) {
        return extractPlain(graphics, itemId, x, y, size, layer, 1.0f);
    }

    public static boolean extractPlain(WLGraphics2D graphics, String itemId, float x, float y, float size, int layer, float alpha) {
        // Alpha at or below 0.004 counts as invisible and draws nothing.
        if (itemId == null || alpha <= 0.004f) {
            return false;
        }
        class_1799 stack = PLAIN_STACKS.computeIfAbsent(itemId, id -> new ItemSpec(id).toItemStack());
        if (stack.method_7960()) {
            PLAIN_STACKS.remove(itemId);
            return false;
        }
        if (!directChannel()) {
            // The plain# prefix keeps these submissions keyed apart from the
            // id#damage#enchantments signatures used for specs.
            return PreviewItems.submit(graphics, "plain#" + itemId, stack, x, y, size, alpha);
        }
        // The direct path cannot fade, so partial alpha reports false and leaves the draw to the
        // caller.
        if (alpha < 0.999f) {
            return false;
        }
        // No direct draw where any popover panel on this layer intersects the item's square; false
        // lets callers fall back.
        if (PopoverHost.anyPanelIntersects(x, y, x + size, y + size, layer)) {
            return false;
        }
        extractStack(graphics, stack, x, y, size);
        return true;
    }

    public static boolean extract(WLGraphics2D graphics, ItemSpec spec, float x, float y, float size, int layer) {
        if (spec == null) {
            return false;
        }
        // Unlike extractPlain, a new stack is built from the spec on every call.
        class_1799 stack = spec.toItemStack();
        if (stack.method_7960()) {
            return false;
        }
        if (!directChannel()) {
            return preview(graphics, spec, stack, x, y, size, 1.0f);
        }
        if (PopoverHost.anyPanelIntersects(x, y, x + size, y + size, layer)) {
            return false;
        }
        extractStack(graphics, stack, x, y, size);
        return true;
    }

    public static void extractOrFallback(WLGraphics2D graphics, ItemSpec spec, float x, float y, float size, int layer, float alpha) {
        if (alpha <= 0.004f) {
            return;
        }
        // Full alpha takes the direct or preview path via extract; partial alpha can only use the
        // preview path. Either failure ends in the icon plus decorations fallback.
        if (alpha >= 0.999f ? extract(graphics, spec, x, y, size, layer)
                : previewFaded(graphics, spec, x, y, size, alpha)) {
            return;
        }
        ListIcons.extractItem(graphics, spec == null ? null : spec.getItemId(), x, y, size, alpha);
        extractDecorations(graphics, spec, x, y, size, alpha);
    }

    public static void extractFaded(WLGraphics2D graphics, ItemSpec spec, float x, float y, float size, int layer, float alpha) {
        if (alpha >= 0.999f) {
            extractOrFallback(graphics, spec, x, y, size, layer, alpha);
            return;
        }
        // Unlike extractOrFallback, a null spec draws nothing here instead of reaching ListIcons
        // with a null id.
        if (alpha <= 0.004f || spec == null) {
            return;
        }
        if (previewFaded(graphics, spec, x, y, size, alpha)) {
            return;
        }
        ListIcons.extractItem(graphics, spec.getItemId(), x, y, size, alpha);
        extractDecorations(graphics, spec, x, y, size, alpha);
    }

    private static boolean previewFaded(WLGraphics2D graphics, ItemSpec spec, float x, float y, float size, float alpha) {
        // In direct mode no fade is possible, so this reports false and the caller falls back.
        if (spec == null || directChannel()) {
            return false;
        }
        class_1799 stack = spec.toItemStack();
        return !stack.method_7960() && preview(graphics, spec, stack, x, y, size, alpha);
    }

    private static boolean preview(WLGraphics2D graphics, ItemSpec spec, class_1799 stack, float x, float y, float size, float alpha) {
        if (!PreviewItems.submit(graphics, signatureOf(spec), stack, x, y, size, alpha)) {
            return false;
        }
        extractDecorations(graphics, spec, x, y, size, alpha);
        return true;
    }

    private static String signatureOf(ItemSpec spec) {
        // Count is not part of the key, so stacks differing only in count share a signature; the
        // count is drawn separately by extractDecorations.
        return spec.getItemId() + "#" + spec.getDamage() + "#" + spec.getEnchantments();
    }

    // True when no content stratum is active, so items can be drawn straight to the graphics.
    private static boolean directChannel() {
        return !WLRenderSystem.contentStratum().isTopActive()
                && !WLRenderSystem.contentStratum().isPopoverActive()
                && !WLRenderSystem.contentStratum().isActive();
    }

    private static void extractDecorations(WLGraphics2D graphics, ItemSpec spec, float x, float y, float size, float alpha) {
        if (spec == null || alpha <= 0.004f) {
            return;
        }
        // The bar appears only for damageable items with some damage, and the count only above 1;
        // otherwise the pose is never pushed.
        boolean damaged = spec.isDamageable() && spec.getDamage() > 0;
        boolean counted = spec.getCount() > 1;
        if (!damaged && !counted) {
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(size / NATIVE_SIZE, size / NATIVE_SIZE);
        try {
            if (damaged) {
                // A floor of 1 keeps the division defined when maxDamage is zero or negative.
                int max = Math.max(1, spec.maxDamage());
                float left = Math.max(0.0f, Math.min(1.0f, (float) (max - spec.getDamage()) / max));
                // Example: max 100 and damage 25 give left 0.75, so round(9.75) = 10 of the 13 bar
                // columns are filled.
                int filled = Math.round(left * 13.0f);
                // Alpha is forced opaque here so that ColorUtils.withAlpha alone decides the fade.
                int color = 0xFF000000 | (class_3532.method_15369(left / 3.0f, 1.0f, 1.0f) & 0x00FFFFFF);
                // Black strip from x 2 to 15 on rows 13 to 15, with the coloured fill on row 13
                // over it.
                graphics.fill(2.0f, 13.0f, 15.0f, 15.0f, ColorUtils.withAlpha(0xFF000000, alpha), null);
                graphics.fill(2.0f, 13.0f, 2.0f + filled, 14.0f, ColorUtils.withAlpha(color, alpha), null);
            }
            if (counted) {
                String count = String.valueOf(spec.getCount());
                // The count is right-aligned so its text ends at x 17 in item space, with the last
                // argument set to true.
                VanillaFont.extract(graphics, count, 17.0f - VanillaFont.width(count), 9.0f,
                        ColorUtils.withAlpha(0xFFFFFFFF, alpha), true);
            }
        } finally {
            // The finally block pops the pose even if a draw call throws, keeping the caller's
            // pose stack balanced.
            pose.popMatrix();
        }
    }

    private static void extractStack(WLGraphics2D graphics, class_1799 stack, float x, float y, float size) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(size / NATIVE_SIZE, size / NATIVE_SIZE);
        // The item and its decorations are drawn at the origin of the translated, scaled pose; the
        // pop afterwards restores the caller's pose.
        graphics.item(stack, 0, 0);
        graphics.itemDecorations(class_310.method_1551().field_1772, stack, 0, 0);
        pose.popMatrix();
    }
}
