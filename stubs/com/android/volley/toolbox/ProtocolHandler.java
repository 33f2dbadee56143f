// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): takes the queued requests of a URL scheme instead of the network.
package com.android.volley.toolbox;

import com.android.volley.Request;

public interface ProtocolHandler {
    void handleProtocolUrl(Request request);
}
