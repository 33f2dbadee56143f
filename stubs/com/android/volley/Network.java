// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): what performs a request over the wire.
package com.android.volley;

public interface Network {
    NetworkResponse performRequest(Request<?> request) throws VolleyError;
}
