// Stand-in for the org.jsonmap library (not served by any registry): its unchecked JSON error.
package org.jsonmap;

public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }
}
