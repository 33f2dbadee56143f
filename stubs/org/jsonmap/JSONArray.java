// Stand-in for the org.jsonmap library (not served by any registry): a JSON array that is an
// ArrayList, parsed by org.json.
package org.jsonmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class JSONArray extends ArrayList<Object> {
    public JSONArray() {
    }

    public JSONArray(String json) {
        Object value = new JSONTokener(json).nextValue();
        if (!(value instanceof JSONArray)) {
            throw new JSONException("not a JSON array");
        }
        addAll((JSONArray) value);
    }

    public int length() {
        return size();
    }

    public JSONArray put(Object value) {
        add(value);
        return this;
    }

    public JSONObject getJSONObject(int index) {
        return (JSONObject) get(index);
    }

    public JSONObject optJSONObject(int index) {
        Object value = index >= 0 && index < size() ? get(index) : null;
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    public int getInt(int index) {
        return JSONObject.toInt(get(index));
    }

    public List<JSONObject> toJSONList() {
        List<JSONObject> list = new ArrayList<>();
        for (Object value : this) {
            if (value instanceof JSONObject) {
                list.add((JSONObject) value);
            }
        }
        return list;
    }

    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return JSONObject.write(this, 0, 0);
    }

    public String toString(int indent) {
        return JSONObject.write(this, indent, 0);
    }
}
