// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): the registry of protocol handlers by URL scheme.
package com.android.volley.toolbox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Volley {
    private static final Map<String, ProtocolHandler> HANDLERS = new ConcurrentHashMap<>();

    public static void addProtocolHandler(String scheme, ProtocolHandler handler) {
        HANDLERS.put(scheme, handler);
    }

    public static ProtocolHandler getProtocolHandler(String scheme) {
        return HANDLERS.get(scheme);
    }
}
