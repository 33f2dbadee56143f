// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): the store that the queue reads before and writes after the network.
package com.android.volley;

import java.util.Map;

public interface Cache {
    class Entry {
        public byte[] data;
        public String etag;
        /** Freshness lifetime in seconds. */
        public long ttl;
        /** The response's date in epoch seconds. */
        public long serverDate;
        public String lastModified;
        public boolean strictRevalidate;
        public boolean allow304;
        public Map<String, String> responseHeaders;

        boolean isFresh() {
            return !strictRevalidate && serverDate + ttl > System.currentTimeMillis() / 1000;
        }
    }

    void initialize();

    void invalidate(String key, boolean fullExpire);

    void remove(String key);

    void clear();

    Entry get(String key);

    void put(String key, Entry entry, int responseCode);
}
