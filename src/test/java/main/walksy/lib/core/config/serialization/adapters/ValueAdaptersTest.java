/*
 * Checks that ConfigSerializer.GSON writes pixel grids, grid animations and item inventories and
 * reads each of them back equal. Each value goes to a JSON tree, then to a string, and is then
 * parsed back, so both the tree output and its text form are covered. Equality rests on each
 * type's own equals.
 */
package main.walksy.lib.core.config.serialization.adapters;

import com.google.gson.JsonElement;

import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.core.config.serialization.ConfigSerializer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ValueAdaptersTest {

    private static <T> T roundTrip(T value, Class<T> type) {
        JsonElement json = ConfigSerializer.GSON.toJsonTree(value, type);
        return ConfigSerializer.GSON.fromJson(ConfigSerializer.GSON.toJson(json), type);
    }

    @Test
    void pixelGridComesBackEqual() {
        PixelGrid grid = PixelGrid.create(PixelGrid.Resolution.X32).build();
        grid.setColor(31, 5, 0x80FF00FF);
        assertEquals(grid, roundTrip(grid, PixelGrid.class));
    }

    @Test
    void animationComesBackWithFramesSpeedAndSize() {
        PixelGridAnimation animation = new PixelGridAnimation();
        animation.getFrame(0).setColor(1, 2, 0xFF00FF00);
        animation.addFrame(PixelGrid.create(PixelGrid.Resolution.X8).build());
        animation.setAnimationSpeed(7);
        animation.setSize(3f);
        PixelGridAnimation loaded = roundTrip(animation, PixelGridAnimation.class);
        assertEquals(animation, loaded);
        // The starting frame 0 plus the one added makes two.
        assertEquals(2, loaded.getFrames().size());
    }

    @Test
    void inventoryComesBackSlotForSlot() {
        ItemSpec sword = new ItemSpec("diamond_sword");
        sword.setDamage(12);
        sword.setUnbreakable(true);
        sword.setCustomName("Edge");
        sword.addLoreLine("first");
        sword.setEnchantment("sharpness", 5);
        sword.setExtraNbt("{\"minecraft:rarity\":\"epic\"}");
        // Slots are given as index and spec pairs: 0, OFFHAND and 20. The sword sets every
        // optional field shown above, including extra NBT passed as a JSON string.
        ItemInventory inventory = ItemInventory.of(0, sword, ItemInventory.OFFHAND, new ItemSpec("shield", 1), 20, new ItemSpec("arrow", 64));
        assertEquals(inventory, roundTrip(inventory, ItemInventory.class));
    }
}
