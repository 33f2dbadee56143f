/*
 * Cookies live in a java.net in-memory store that answers every lookup. Each one is also saved in
 * a private "cookies" preferences file under a site-plus-name key, as Base64 text of a serialized
 * PersistentCookie. The constructor loads unexpired saved cookies back into memory and into the
 * web view cookie manager. add keeps memory, the file and the web cookie manager in step, while
 * get, getCookies and getURIs read memory only.
 */
package com.ralnotor.troposphere.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The cookie store of the app's HTTP requests. It keeps the cookies in memory, saves each one
 * (serialized by PersistentCookie) so that they survive a restart, and hands every cookie it gets
 * to the web views' cookie manager, so pages and requests share one session.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String TAG = "cookies";
    private static final String SEPARATOR = "\n";

    /**
     * A fresh java.net.CookieManager's default store does the domain and path matching that get
     * relies on.
     */
    private final CookieStore memory = new java.net.CookieManager().getCookieStore();
    private final SharedPreferences prefs;
    private final android.webkit.CookieManager webCookies;

    public PersistentCookieStore(Context context, android.webkit.CookieManager webCookies) {
        this.webCookies = webCookies;
        prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        // A saved value that fails to decode or has expired is skipped and is not loaded into
        // memory or the web views.
        for (Map.Entry<String, ?> saved : prefs.getAll().entrySet()) {
            HttpCookie cookie = decode((String) saved.getValue());
            if (cookie != null && !cookie.hasExpired()) {
                URI uri = URI.create(saved.getKey().substring(0, saved.getKey().indexOf(SEPARATOR)));
                memory.add(uri, cookie);
                webCookies.setCookie(uri.toString(), cookie.toString());
            }
        }
    }

    /**
     * The name is in the key, so a later cookie with the same site and name replaces the saved
     * one.
     */
    private static String key(URI uri, HttpCookie cookie) {
        return uri + SEPARATOR + cookie.getName();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        memory.add(uri, cookie);
        URI site = URI.create(uri.getScheme() + "://" + uri.getHost());
        // A max age of 0 is a deletion, so the saved copy is removed rather than stored.
        if (cookie.getMaxAge() == 0) {
            prefs.edit().remove(key(site, cookie)).apply();
        } else {
            prefs.edit().putString(key(site, cookie), encode(cookie)).apply();
        }
        // The path is appended as an attribute so the web view scopes the cookie to the same path.
        webCookies.setCookie(site.toString(), cookie.toString() + (cookie.getPath() == null ? "" : "; path=" + cookie.getPath()));
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return memory.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return memory.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return memory.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(key(uri, cookie)).apply();
        return memory.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        prefs.edit().clear().apply();
        return memory.removeAll();
    }

    private static String encode(HttpCookie cookie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(new PersistentCookie(cookie));
            }
            // NO_WRAP yields one line of text, and decode reads it back with the same flag.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            TropoLogger.e(TAG, e, "Unable to save cookie %s", cookie.getName());
            return null;
        }
    }

    /**
     * Any failure gives null, which the constructor treats as a cookie to skip.
     */
    private static HttpCookie decode(String text) {
        try {
            return ((PersistentCookie) new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).readObject()).getCookie();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
