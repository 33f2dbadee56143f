// Stand-in for the org.jsonmap library (not served by any registry): reads one JSON value,
// parsed by org.json and turned into jsonmap types.
package org.jsonmap;

public class JSONTokener {
    private final String text;

    public JSONTokener(String text) {
        this.text = text;
    }

    public Object nextValue() {
        try {
            return JSONObject.wrap(new org.json.JSONTokener(text).nextValue());
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
