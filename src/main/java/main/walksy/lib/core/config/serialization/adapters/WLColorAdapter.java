/*
 * Converts a WLColor to a flat JSON object and back again. The object holds the red, green, blue
 * and alpha channels, the hue, and the rainbow, rainbow speed and pulse additions. deserialize
 * builds the colour from the four channels, then sets the hue, then the additions. Every key is
 * required on read, and a missing one throws.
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

import main.walksy.lib.api.config.value.WLColor;

public final class WLColorAdapter
        implements JsonSerializer<WLColor>, JsonDeserializer<WLColor> {

    @Override
    public JsonElement serialize(WLColor src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("red", src.getRed());
        object.addProperty("green", src.getGreen());
        object.addProperty("blue", src.getBlue());
        object.addProperty("alpha", src.getAlpha());
        // The hue is kept apart so it survives a grey colour.
        object.addProperty("hue", src.getHue());
        object.addProperty("rainbow", src.isRainbow());
        object.addProperty("rainbowSpeed", src.getRainbowSpeed());
        object.addProperty("pulse", src.isPulse());
        return object;
    }

    @Override
    public WLColor deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) {
            throw new JsonParseException("Color must be an object");
        }
        JsonObject object = json.getAsJsonObject();
        WLColor color = new WLColor(object.get("red").getAsInt(), object.get("green").getAsInt(),
                object.get("blue").getAsInt(), object.get("alpha").getAsInt());
        // The hue is set after the constructor, so the channel values passed to it do not decide
        // the final hue.
        color.setHue(object.get("hue").getAsFloat());
        // The three addition fields are restored together through one Additions object, in the
        // order rainbow, speed, pulse.
        color.setAdditions(new WLColor.Additions(object.get("rainbow").getAsBoolean(),
                object.get("rainbowSpeed").getAsInt(), object.get("pulse").getAsBoolean()));
        return color;
    }
}
