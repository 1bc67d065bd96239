/*
 * Converts a CroppedTexture to and from a JSON object that holds an optional texture string and a
 * four-number crop array, acting as both the Gson serializer and deserializer.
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

import main.walksy.lib.api.config.value.CroppedTexture;

import net.minecraft.class_2960;

public final class CroppedTextureAdapter
        implements JsonSerializer<CroppedTexture>, JsonDeserializer<CroppedTexture> {

    private static final String KEY_TEXTURE = "texture";
    private static final String KEY_CROP = "crop";

    @Override
    public JsonElement serialize(CroppedTexture src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();

        // A null texture leaves the key out; deserialize reads a missing or JSON-null key back as
        // a null texture.
        if (src.texture() != null) {
            object.addProperty(KEY_TEXTURE, src.texture().toString());
        }

        // Crop order is u0, v0, u1, v1 and the array is always written; deserialize reads indexes
        // 0 to 3 in the same order.
        JsonArray crop = new JsonArray();
        crop.add(src.u0());
        crop.add(src.v0());
        crop.add(src.u1());
        crop.add(src.v1());
        object.add(KEY_CROP, crop);

        return object;
    }

    @Override
    public CroppedTexture deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) {
            throw new JsonParseException("Cropped texture must be an object");
        }

        JsonObject object = json.getAsJsonObject();

        class_2960 texture = object.has(KEY_TEXTURE) && !object.get(KEY_TEXTURE).isJsonNull()
                ? class_2960.method_12829(object.get(KEY_TEXTURE).getAsString())
                : null;

        JsonElement crop = object.get(KEY_CROP);
        // A missing crop, a non-array, or an array of any length other than four falls back to
        // CroppedTexture.of(texture) instead of failing; e.g. [0, 0, 1] is ignored.
        if (crop == null || !crop.isJsonArray() || crop.getAsJsonArray().size() != 4) {
            return CroppedTexture.of(texture);
        }

        // Elements that getAsFloat cannot read make it throw, so a four-element array with bad
        // entries fails instead of falling back.
        JsonArray values = crop.getAsJsonArray();
        return new CroppedTexture(
                texture,
                values.get(0).getAsFloat(),
                values.get(1).getAsFloat(),
                values.get(2).getAsFloat(),
                values.get(3).getAsFloat()
        );
    }
}
