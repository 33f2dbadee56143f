package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;

import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * The app's environment: values that pages, gates and config "$var"s read. The values under
 * "persist" are kept across launches, and "first_run" holds the time of the first launch. As the "env" action handler it takes
 * action://env/set (merges the params in) and action://env/persist (persists them).
 */
public class Environment extends JSONObject implements ActionHandler {
    public static Environment env;

    private static final String PERSIST = "persist";
    private static final String INTERNET_AVAILABLE = "internet_available";
    /** The time of the app's first launch, in milliseconds. */
    private static final String FIRST_RUN = "first_run";

    /**
     * synchronized so that only one Environment is ever made and loaded.
     */
    public static synchronized Environment getInstance() {
        if (env == null) {
            env = new Environment();
            // The saved "persist" values, or an empty object when nothing has been saved.
            env.put(PERSIST, new JSONObject(prefs().getString(PERSIST, "{}")));
            // Written only on the first launch; later launches keep that time.
            if (!prefs().contains(FIRST_RUN)) {
                prefs().edit().putLong(FIRST_RUN, System.currentTimeMillis()).apply();
            }
            // apply updates the in-memory preferences at once, so the time just written is read
            // back here and not the 0.
            env.put(FIRST_RUN, prefs().getLong(FIRST_RUN, 0));
        }
        return env;
    }

    private static SharedPreferences prefs() {
        return BaseApp.getInstance().getSharedPreferences("environment", Context.MODE_PRIVATE);
    }

    /** Merges the JSON object's values under "persist" and keeps them across launches. */
    public void persist(String json) {
        persist(new JSONObject(json));
    }

    /**
     * synchronized so that concurrent merges do not interleave.
     */
    public synchronized void persist(JSONObject values) {
        JSONObject persisted = optJSONObject(PERSIST);
        if (persisted == null) {
            put(PERSIST, persisted = new JSONObject());
        }
        overwrite(persisted, values);
        // The whole "persist" object is saved each time, not just the new values.
        prefs().edit().putString(PERSIST, persisted.toString()).apply();
    }

    /** Like Utils.merge, but new values replace old ones. */
    private static void overwrite(JSONObject target, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object old = target.get(entry.getKey());
            if (old instanceof JSONObject && entry.getValue() instanceof JSONObject) {
                overwrite((JSONObject) old, (JSONObject) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Copies every value of the environment into the given object. */
    public void copyTo(JSONObject target) {
        target.putAll(this);
    }

    public boolean criteriaMet(JSONObject criteria) {
        return criteriaMet(criteria, null);
    }

    /**
     * Criteria are a JSON object whose each key is a dotted path, looked up in the extra object
     * first and then in the environment, and whose value is the one that must stand there, e.g.
     * {"is_logged_in": true, "meta.section": "news"}. No criteria are always met.
     */
    public boolean criteriaMet(JSONObject criteria, JSONObject extra) {
        if (criteria == null) {
            return true;
        }
        for (Map.Entry<String, Object> criterion : criteria.entrySet()) {
            // The extra object wins. A key that is null or missing in it falls back to the
            // environment.
            Object value = extra == null ? null : extra.search(criterion.getKey());
            if (value == null) {
                value = search(criterion.getKey());
            }
            // A key found nowhere compares as null, so {"k": null} is met when k is absent.
            if (!same(criterion.getValue(), value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object expected, Object actual) {
        if (expected instanceof Number && actual instanceof Number) {
            // Numbers compare as doubles, so an Integer 1 matches a Long 1 or a Double 1.0.
            return ((Number) expected).doubleValue() == ((Number) actual).doubleValue();
        }
        // Everything else needs equals, so the string "1" does not match the number 1.
        return expected == null ? actual == null : expected.equals(actual);
    }

    /** Whether the device is online, as last found; asks the system when not known. */
    public boolean isInternetAvailable() {
        // The last known state is kept until refreshInternetState runs again.
        Object known = get(INTERNET_AVAILABLE);
        if (known == null) {
            return refreshInternetState();
        }
        return (Boolean) known;
    }

    public boolean refreshInternetState() {
        boolean available = Utils.isInternetAvailable();
        put(INTERNET_AVAILABLE, available);
        return available;
    }

    @Override
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener) {
        if ("set".equals(action)) {
            // A top-level merge: a nested value is replaced whole, and the values are not kept
            // across launches.
            putAll(params);
        } else if ("persist".equals(action)) {
            persist(params);
        } else {
            // An unknown action throws, and the listener is never told.
            throw new IllegalArgumentException(action);
        }
        // Reached only after a known action has been done.
        Utils.notifyAsyncListener(listener, CacheResponse.okResponse());
    }
}
