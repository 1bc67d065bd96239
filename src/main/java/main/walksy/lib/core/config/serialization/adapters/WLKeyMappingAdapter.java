/*
 * Saves a WLKeyMapping as its current key's type name and integer value, and rebuilds it as a
 * detached mapping from those two fields.
 */
package main.walksy.lib.core.config.serialization.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import main.walksy.lib.api.config.value.WLKeyMapping;

import net.minecraft.class_3675;

public final class WLKeyMappingAdapter
        implements JsonSerializer<WLKeyMapping>, JsonDeserializer<WLKeyMapping> {

    @Override
    public JsonElement serialize(WLKeyMapping src, Type typeOfSrc, JsonSerializationContext context) {
        class_3675.class_306 key = src.currentKey();

        JsonObject object = new JsonObject();
        // type holds the enum constant name from method_1442 and value holds method_1444;
        // deserialize needs both keys.
        object.addProperty("type", key.method_1442().name());
        object.addProperty("value", key.method_1444());

        return object;
    }

    @Override
    public WLKeyMapping deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = json.getAsJsonObject();

        // valueOf throws for a name that is no class_3675.class_307 constant, and a missing type
        // or value key makes get return null so the read fails.
        class_3675.class_307 type = class_3675.class_307.valueOf(object.get("type").getAsString());
        int value = object.get("value").getAsInt();

        return WLKeyMapping.detached(type.method_1447(value));
    }
}
