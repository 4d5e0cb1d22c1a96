/*
 * Lets Gson read a declared type, such as an interface, by handing the JSON to the concrete class
 * given to the constructor. Deserialization needs a JSON object: getAsJsonObject fails on arrays
 * or primitives.
 */
package io.didomi.sdk.remote;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GSONInterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    private Class targetClass;

    public GSONInterfaceAdapter(Class targetClass) {
        this.targetClass = targetClass;
    }

    @Override
    public T deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        return context.deserialize(jsonObject, targetClass);
    }

    @Override
    public JsonElement serialize(T o, Type type, JsonSerializationContext context) {
        // Serialization ignores the value and always writes an empty object {}.
        return new JsonObject();
    }
}
