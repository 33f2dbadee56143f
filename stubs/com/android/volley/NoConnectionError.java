// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): the server could not be reached.
package com.android.volley;

public class NoConnectionError extends VolleyError {
    public NoConnectionError(Throwable cause) {
        super(cause);
    }
}
