/*
 * Converts a PixelGridAnimation to a JSON object with its animation speed, size and frame list,
 * and back again. Each frame is handed to the context as a PixelGrid, so the frames take whatever
 * form the Gson's PixelGrid handler gives them, such as the resolution-plus-pixels object from
 * PixelGridAdapter. Frames are written in getFrames order and added back in that same order.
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

import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;

public final class PixelGridAnimationAdapter
        implements JsonSerializer<PixelGridAnimation>, JsonDeserializer<PixelGridAnimation> {

    private static final String KEY_SPEED = "speed";
    private static final String KEY_SIZE = "size";
    private static final String KEY_FRAMES = "frames";

    @Override
    public JsonElement serialize(PixelGridAnimation src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty(KEY_SPEED, src.getAnimationSpeed());
        object.addProperty(KEY_SIZE, src.getSize());
        JsonArray frames = new JsonArray();
        for (PixelGrid frame : src.getFrames()) {
            // Giving PixelGrid.class explicitly makes Gson use the PixelGrid handler, whatever a
            // frame's runtime class is.
            frames.add(context.serialize(frame, PixelGrid.class));
        }
        object.add(KEY_FRAMES, frames);
        return object;
    }

    @Override
    public PixelGridAnimation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) {
            throw new JsonParseException("Pixel grid animation must be an object");
        }
        JsonObject object = json.getAsJsonObject();
        PixelGridAnimation animation = new PixelGridAnimation();
        // Speed and size are required. JsonObject.get returns null for a missing key, so the getAs
        // call then throws NullPointerException.
        animation.setAnimationSpeed(object.get(KEY_SPEED).getAsInt());
        animation.setSize(object.get(KEY_SIZE).getAsFloat());
        // Any frames the new animation already holds are cleared first. Without this, the saved
        // frames would be appended after them.
        animation.getFrames().clear();
        for (JsonElement frame : object.getAsJsonArray(KEY_FRAMES)) {
            animation.addFrame(context.deserialize(frame, PixelGrid.class));
        }
        return animation;
    }
}
