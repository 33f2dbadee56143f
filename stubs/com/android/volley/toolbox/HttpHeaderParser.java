// Stand-in for Volley as this app knows it (the served volley 1.2.1 lacks these members): the cache entry of a reply from its headers: ETag,
// Last-Modified, the Date in epoch seconds and the freshness lifetime in seconds (max-age, or
// Expires less Date). For a 304 the old entry's headers are merged under the new ones.
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHeaderParser {
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    public static Cache.Entry parseCacheHeaders(NetworkResponse response, Cache.Entry oldEntry) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (oldEntry != null && oldEntry.responseHeaders != null) {
            headers.putAll(oldEntry.responseHeaders);
        }
        if (response.headers != null) {
            headers.putAll(response.headers);
        }
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data != null ? response.data : oldEntry == null ? null : oldEntry.data;
        entry.responseHeaders = headers;
        entry.etag = headers.get("ETag");
        entry.lastModified = headers.get("Last-Modified");
        entry.allow304 = oldEntry != null && oldEntry.allow304;
        long now = System.currentTimeMillis() / 1000;
        entry.serverDate = parseDate(headers.get("Date"), now);
        String cacheControl = headers.getOrDefault("Cache-Control", "").toLowerCase(Locale.ROOT);
        entry.strictRevalidate = cacheControl.contains("no-cache") || cacheControl.contains("must-revalidate");
        Matcher maxAge = MAX_AGE.matcher(cacheControl);
        if (maxAge.find()) {
            entry.ttl = Long.parseLong(maxAge.group(1));
        } else if (headers.containsKey("Expires")) {
            entry.ttl = Math.max(0, parseDate(headers.get("Expires"), 0) - entry.serverDate);
        }
        return entry;
    }

    private static long parseDate(String value, long fallback) {
        try {
            return java.time.ZonedDateTime.parse(value, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
