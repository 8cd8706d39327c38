package de.galvedor.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Eine Zeile: Schluessel und flache Felder (Strings, Zahlen, Booleans), nur lesbar. */
public final class Row {

    private final String key;
    private final Map<String, Object> fields;

    private Row(String key, Map<String, Object> fields) {
        this.key = key;
        this.fields = fields;
    }

    /** Haelt eine nur lesbare Kopie der Felder in deren Reihenfolge (null-Werte erlaubt). */
    public static Row of(String key, Map<String, Object> fields) {
        return new Row(key, Collections.unmodifiableMap(new LinkedHashMap<>(fields)));
    }

    public String key() {
        return key;
    }

    public Map<String, Object> fields() {
        return fields;
    }

    public Object get(String field) {
        return fields.get(field);
    }
}
