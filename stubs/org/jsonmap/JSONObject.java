// Stand-in for the org.jsonmap library (not served by any registry): a JSON object that is a
// HashMap, parsed by org.json. Nested objects and arrays are jsonmap types, whole numbers that
// fit are Integers, and a value that is an object holding "$var" is resolved through
// valueResolver when read.
package org.jsonmap;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSONObject extends HashMap<String, Object> {
    public static ValueResolver valueResolver;

    private static final Pattern INDEXED = Pattern.compile("(.*?)\\[(\\d+)\\]");

    public JSONObject() {
    }

    /** Parses the JSON text; an empty text gives an empty object. */
    public JSONObject(String json) {
        if (json.trim().isEmpty()) {
            return;
        }
        Object value = new JSONTokener(json).nextValue();
        if (!(value instanceof JSONObject)) {
            throw new JSONException("not a JSON object");
        }
        super.putAll((JSONObject) value);
    }

    public JSONObject(byte[] json) {
        this(new String(json, StandardCharsets.UTF_8));
    }

    public JSONObject(Map<String, ?> map) {
        if (map != null) {
            super.putAll(map);
        }
    }

    /** Pairs of key and value; a null value is kept as null. */
    public JSONObject(Object... keyValues) {
        for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) {
            put((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /** Turns org.json values into jsonmap ones. */
    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject source = (org.json.JSONObject) value;
            JSONObject result = new JSONObject();
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, wrap(source.opt(key)));
            }
            return result;
        }
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray source = (org.json.JSONArray) value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                result.add(wrap(source.opt(i)));
            }
            return result;
        }
        if (value == org.json.JSONObject.NULL) {
            return null;
        }
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }

    @Override
    public Object get(Object key) {
        Object value = super.get(key);
        if (value instanceof JSONObject && valueResolver != null && ((JSONObject) value).containsKey("$var")) {
            return valueResolver.resolve((JSONObject) value);
        }
        return value;
    }

    public Object get(String key) {
        return get((Object) key);
    }

    public Object opt(String key) {
        return get(key);
    }

    public boolean has(String key) {
        return containsKey(key);
    }

    public JSONObject accumulate(String key, Object value) {
        Object old = super.get(key);
        if (old == null) {
            put(key, value);
        } else if (old instanceof JSONArray) {
            ((JSONArray) old).add(value);
        } else {
            put(key, new JSONArray().put(old).put(value));
        }
        return this;
    }

    private Object required(String key) {
        Object value = get(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + key + "] not found");
        }
        return value;
    }

    public String getString(String key) {
        return required(key).toString();
    }

    public int getInt(String key) {
        return toInt(required(key));
    }

    public long getLong(String key) {
        Object value = required(key);
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String key) {
        return toBoolean(required(key));
    }

    public JSONObject getJSONObject(String key) {
        return (JSONObject) get(key);
    }

    public JSONArray getJSONArray(String key) {
        return (JSONArray) get(key);
    }

    /** The value as a string, or null when the key is missing. */
    public String optString(String key) {
        return optString(key, null);
    }

    public String optString(String key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value.toString();
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : toBoolean(value);
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int defaultValue) {
        Object value = get(key);
        try {
            return value == null ? defaultValue : toInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long optLong(String key) {
        return optLong(key, 0);
    }

    public long optLong(String key, long defaultValue) {
        Object value = get(key);
        try {
            return value == null ? defaultValue : getLong(key);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public JSONObject optJSONObject(String key) {
        Object value = get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONArray optJSONArray(String key) {
        Object value = get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /** The URL at the dotted path, made absolute against baseUrl by the resolver. */
    public String getUrl(String path, String baseUrl) {
        Object value = search(path);
        return value == null ? null : valueResolver.realUrl(value, baseUrl);
    }

    /** Follows a dotted path, each part optionally indexed as "name[i]"; null when any part is missing. */
    public Object search(String path) {
        Object current = this;
        for (String element : path.split("\\.")) {
            Matcher matcher = INDEXED.matcher(element);
            String key = matcher.matches() ? matcher.group(1) : element;
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
            if (matcher.matches()) {
                int index = Integer.parseInt(matcher.group(2));
                if (!(current instanceof List) || index >= ((List<?>) current).size()) {
                    return null;
                }
                current = ((List<?>) current).get(index);
            }
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public <T> T search(String path, T defaultValue) {
        Object value = search(path);
        return value == null ? defaultValue : (T) value;
    }

    public String searchString(String path) {
        return searchString(path, null);
    }

    public String searchString(String path, String defaultValue) {
        Object value = search(path);
        return value == null ? defaultValue : value.toString();
    }

    public Integer searchInt(String path) {
        return searchInt(path, null);
    }

    public Integer searchInt(String path, Integer defaultValue) {
        Object value = search(path);
        return value == null ? defaultValue : Integer.valueOf(toInt(value));
    }

    public boolean searchBoolean(String path, boolean defaultValue) {
        Object value = search(path);
        return value == null ? defaultValue : toBoolean(value);
    }

    public JSONObject searchJSONObject(String path) {
        Object value = search(path);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public JSONArray searchJSONArray(String path) {
        Object value = search(path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(value.toString());
    }

    static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }

    @Override
    public String toString() {
        return write(this, 0, 0);
    }

    public String toString(int indent) {
        return write(this, indent, 0);
    }

    /** JSON text of a value; indent spaces a level, 0 for one line. */
    static String write(Object value, int indent, int level) {
        StringBuilder out = new StringBuilder();
        String pad = indent > 0 ? "\n" + " ".repeat(indent * (level + 1)) : "";
        String end = indent > 0 ? "\n" + " ".repeat(indent * level) : "";
        if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator).append(pad).append(org.json.JSONObject.quote(String.valueOf(entry.getKey())))
                        .append(indent > 0 ? ": " : ":").append(write(entry.getValue(), indent, level + 1));
                separator = ",";
            }
            out.append(((Map<?, ?>) value).isEmpty() ? "" : end).append('}');
        } else if (value instanceof List) {
            out.append('[');
            String separator = "";
            for (Object item : (List<?>) value) {
                out.append(separator).append(pad).append(write(item, indent, level + 1));
                separator = ",";
            }
            out.append(((List<?>) value).isEmpty() ? "" : end).append(']');
        } else if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            out.append(org.json.JSONObject.quote(value.toString()));
        }
        return out.toString();
    }
}
