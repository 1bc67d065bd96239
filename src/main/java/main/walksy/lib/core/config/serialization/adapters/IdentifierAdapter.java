/*
 * Stores a class_2960 as a plain JSON string made from toString and reads it back by passing that
 * string to class_2960.method_12829.
 */
package main.walksy.lib.core.config.serialization.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.minecraft.class_2960;

public final class IdentifierAdapter
        implements JsonSerializer<class_2960>, JsonDeserializer<class_2960> {

    @Override
    public JsonElement serialize(class_2960 src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    @Override
    public class_2960 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // getAsString throws for objects and arrays, so only primitive JSON values reach
        // method_12829.
        return class_2960.method_12829(json.getAsString());
    }
}
