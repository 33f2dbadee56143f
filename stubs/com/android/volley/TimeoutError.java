// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): the server did not answer in time.
package com.android.volley;

public class TimeoutError extends VolleyError {
    public TimeoutError(Throwable cause) {
        super(cause);
    }
}
