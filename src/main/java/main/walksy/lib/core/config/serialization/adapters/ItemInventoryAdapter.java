/*
 * Converts an ItemInventory to a JSON object keyed by slot index as a string, and back again.
 * serialize walks slots 0 to ItemInventory.SIZE - 1 and skips empty ones. For each ItemSpec it
 * writes the id, count, damage, unbreakable flag, name, lore array, enchantment map and extra NBT.
 * deserialize rebuilds one ItemSpec per entry and puts it at the parsed slot. On read only "id" is
 * required. Every other field is applied only when present, and count defaults to 1.
 */
package main.walksy.lib.core.config.serialization.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ItemSpec;

// Writes each filled slot's fields as they are, not as SNBT: SNBT needs the registries,
// which are not there yet when configs load.
public final class ItemInventoryAdapter
        implements JsonSerializer<ItemInventory>, JsonDeserializer<ItemInventory> {

    @Override
    public JsonElement serialize(ItemInventory src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        for (int slot = 0; slot < ItemInventory.SIZE; slot++) {
            ItemSpec spec = src.get(slot);
            // Null slots are left out, so an empty inventory serializes as {}. The slot keys can
            // have gaps, for example only "0" and "8".
            if (spec == null) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", spec.getItemId());
            item.addProperty("count", spec.getCount());
            item.addProperty("damage", spec.getDamage());
            item.addProperty("unbreakable", spec.isUnbreakable());
            item.addProperty("name", spec.getCustomName());
            JsonArray lore = new JsonArray();
            spec.getLore().forEach(lore::add);
            item.add("lore", lore);
            JsonObject enchantments = new JsonObject();
            // Each map entry becomes one property of the enchantments object, and deserialize
            // reads each value back with getAsInt.
            spec.getEnchantments().forEach(enchantments::addProperty);
            item.add("enchantments", enchantments);
            item.addProperty("nbt", spec.getExtraNbt());
            object.add(String.valueOf(slot), item);
        }
        return object;
    }

    @Override
    public ItemInventory deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) {
            throw new JsonParseException("Inventory must be an object");
        }
        ItemInventory inventory = new ItemInventory();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            // Each value must be an object with an "id" member. getAsJsonObject throws if the
            // value is not an object.
            JsonObject item = entry.getValue().getAsJsonObject();
            ItemSpec spec = new ItemSpec(item.get("id").getAsString(), item.has("count") ? item.get("count").getAsInt() : 1);
            if (item.has("damage")) spec.setDamage(item.get("damage").getAsInt());
            if (item.has("unbreakable")) spec.setUnbreakable(item.get("unbreakable").getAsBoolean());
            if (item.has("name")) spec.setCustomName(item.get("name").getAsString());
            if (item.has("lore")) item.getAsJsonArray("lore").forEach(line -> spec.addLoreLine(line.getAsString()));
            if (item.has("enchantments")) {
                item.getAsJsonObject("enchantments").entrySet()
                        .forEach(enchantment -> spec.setEnchantment(enchantment.getKey(), enchantment.getValue().getAsInt()));
            }
            if (item.has("nbt")) spec.setExtraNbt(item.get("nbt").getAsString());
            // Keys go through Integer.parseInt, so a non-numeric key throws NumberFormatException.
            // The order of entries in the file does not matter, because each spec lands at its own
            // slot.
            inventory.set(Integer.parseInt(entry.getKey()), spec);
        }
        return inventory;
    }
}
