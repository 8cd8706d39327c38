/*
 * Converts between flat field maps and Gson JSON objects, keeping only booleans, numbers and
 * strings. JsonStorage uses toObject and fromObject for each row, and uses indexValue to compare
 * field values in find.
 */
package de.galvedor.core.storage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Einfache JSON-Hilfen auf Map-Ebene.
 * Werte bleiben "primitiv": String, Zahl (Long/Double), Boolean.
 */
final class Json {

    /**
     * Gson instances are thread-safe, so one shared instance serves all callers.
     */
    private static final Gson GSON = new Gson();

    private Json() {
    }

    static String write(Map<String, Object> fields) {
        return GSON.toJson(toObject(fields));
    }

    /** Map -> JsonObject. */
    static JsonObject toObject(Map<String, Object> fields) {
        JsonObject obj = new JsonObject();
        for (var entry : fields.entrySet()) {
            obj.add(entry.getKey(), toJson(entry.getValue()));
        }
        return obj;
    }

    /**
     * Anything that is not a Boolean or Number is stored as text via String.valueOf. A null
     * becomes the string "null" and other objects become their toString, so they read back as
     * strings.
     */
    private static JsonElement toJson(Object value) {
        if (value instanceof Boolean b) {
            return new JsonPrimitive(b);
        }
        if (value instanceof Number n) {
            return new JsonPrimitive(n);
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    static Map<String, Object> read(String json) {
        return fromObject(JsonParser.parseString(json).getAsJsonObject());
    }

    /** JsonObject -> Map; nicht-primitive Werte werden uebersprungen. */
    static Map<String, Object> fromObject(JsonObject obj) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (var entry : obj.entrySet()) {
            JsonElement el = entry.getValue();
            // JSON nulls, arrays and nested objects are dropped, so only the flat primitive fields
            // of a row survive a read.
            if (el.isJsonNull() || !el.isJsonPrimitive()) {
                continue;
            }
            JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isBoolean()) {
                out.put(entry.getKey(), p.getAsBoolean());
            } else if (p.isNumber()) {
                String numberText = p.getAsString();
                // Number text without a decimal point or exponent is read as Long, otherwise as
                // Double. For example, "3" gives 3L, while "3.0" and "1e3" give Doubles.
                if (numberText.contains(".") || numberText.contains("e") || numberText.contains("E")) {
                    out.put(entry.getKey(), p.getAsDouble());
                } else {
                    out.put(entry.getKey(), p.getAsLong());
                }
            } else {
                out.put(entry.getKey(), p.getAsString());
            }
        }
        return out;
    }

    /** String-Repraesentation fuer den Index-Vergleich (1 == "1", true == "true"). */
    static String indexValue(Object value) {
        // null stays null, so a null query value never equals the string form of a stored value.
        return value == null ? null : String.valueOf(value);
    }
}
