/*
 * Converts a PixelGrid to a JSON object holding its resolution's enum name and a flat array of
 * ARGB ints, and back again. serialize lists the cells row by row. deserialize builds an empty
 * grid of the named resolution and puts value i at column i % width, row i / width. The layout
 * therefore relies on the grid width matching the width that was written.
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

public final class PixelGridAdapter
        implements JsonSerializer<PixelGrid>, JsonDeserializer<PixelGrid> {

    private static final String KEY_RESOLUTION = "resolution";
    private static final String KEY_PIXELS = "pixels";

    @Override
    public JsonElement serialize(PixelGrid src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty(KEY_RESOLUTION, src.getResolution().name());
        // Row by row, one ARGB int per cell.
        JsonArray pixels = new JsonArray();
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                pixels.add(src.getColor(x, y));
            }
        }
        object.add(KEY_PIXELS, pixels);
        return object;
    }

    @Override
    public PixelGrid deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) {
            throw new JsonParseException("Pixel grid must be an object");
        }
        JsonObject object = json.getAsJsonObject();
        // The resolution string must match a PixelGrid.Resolution constant exactly, or valueOf
        // throws IllegalArgumentException. The grid's size comes from this resolution, not from
        // the number of pixels.
        PixelGrid grid = PixelGrid.create(PixelGrid.Resolution.valueOf(object.get(KEY_RESOLUTION).getAsString())).build();
        JsonArray pixels = object.getAsJsonArray(KEY_PIXELS);
        int width = grid.getWidth();
        for (int i = 0; i < pixels.size(); i++) {
            // For example, with width 16, index 37 goes to x = 37 % 16 = 5 and y = 37 / 16 = 2. A
            // shorter array leaves the remaining cells as the builder made them.
            grid.setColor(i % width, i / width, pixels.get(i).getAsInt());
        }
        return grid;
    }
}
