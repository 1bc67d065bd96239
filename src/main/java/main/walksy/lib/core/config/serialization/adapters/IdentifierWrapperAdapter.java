/*
 * Converts an IdentifierWrapper to a JSON object with optional "file" and "id" string properties,
 * and back again. Each property is written only when its value is non-null and read only when the
 * key is present. A wrapper with neither value round-trips as {}. On read, the id string goes
 * through class_2960.method_12829.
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

import main.walksy.lib.core.utils.IdentifierWrapper;

import net.minecraft.class_2960;

// The id is only a hint: after a load the serializer re-registers the cached file and sets the id it gets.
public final class IdentifierWrapperAdapter
        implements JsonSerializer<IdentifierWrapper>, JsonDeserializer<IdentifierWrapper> {

    private static final String KEY_FILE = "file";
    private static final String KEY_ID = "id";

    @Override
    public JsonElement serialize(IdentifierWrapper src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        // Members are left out rather than written as JSON nulls, and deserialize treats an absent
        // key as null.
        if (src.getFileName() != null) {
            object.addProperty(KEY_FILE, src.getFileName());
        }
        if (src.getIdentifier() != null) {
            object.addProperty(KEY_ID, src.getIdentifier().toString());
        }
        return object;
    }

    @Override
    public IdentifierWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Anything other than an object, such as a bare string, is rejected with a
        // JsonParseException instead of being read as a file name.
        if (!json.isJsonObject()) {
            throw new JsonParseException("Identifier wrapper must be an object");
        }
        JsonObject object = json.getAsJsonObject();
        class_2960 id = object.has(KEY_ID) ? class_2960.method_12829(object.get(KEY_ID).getAsString()) : null;
        // The constructor takes the id first and the file name second, and either may be null
        // here.
        return new IdentifierWrapper(id, object.has(KEY_FILE) ? object.get(KEY_FILE).getAsString() : null);
    }
}
