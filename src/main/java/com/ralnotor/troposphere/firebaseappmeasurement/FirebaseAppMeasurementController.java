/*
 * Forwards page views, app messages, explicit track actions and campaign links to Firebase
 * Analytics, shaping each event from templates in the app's configuration. Page metadata drives
 * handleMetadata, which logs select_content and may replay configured app messages through
 * trackEvent. The same trackEvent serves observed notifications and the "track" action, looking up
 * each event's vars, props and events list under the app_messages configuration. Launch
 * notifications set the shared source field that the next page view reports. They also start a
 * thread that merges incoming campaign codes into a persisted list before logging campaign_details
 * for each code.
 */
package com.ralnotor.troposphere.firebaseappmeasurement;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController
public class FirebaseAppMeasurementController extends BaseController {
    
    /**
     * Set in init; every logging path dereferences it without a null check.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Written on launch notifications and reset to "direct" after each page view, so a launch's
     * deep_link or push source is reported only with the first select_content that follows it.
     * Null until the first launch notification arrives.
     */
    private String source;

    public FirebaseAppMeasurementController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        registerAppMessages();
    }

    private void registerAppMessages() throws NoSuchMethodException {
        // Every key under app_messages becomes an observed notification name routed to onMessage;
        // a missing section throws, so init fails rather than running with no observers.
        final JSONObject jsonObject = Config.getJSONObject(getAddress("app_messages"));
        if (jsonObject == null) {
            throw new IllegalArgumentException();
        }
        for (String messageName: jsonObject.keySet()) {
            NotificationCenter.addObserver(this, messageName, "onMessage");
        }
    }
    
    @Override
    public void handleMetadata(JSONObject metadata, String url) {
        if (isTrackingDisabled(metadata, url)) {
            return;
        }
        // User properties are set first so the select_content event logged below already carries
        // them.
        setProps((JSONObject)metadata.search("firebase.analytics.props"));

        // The fixed parameters go in first; getEventArgs then writes the rendered vars into this
        // same bundle, so a var with the same key, such as item_name, replaces the fixed value.
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Utils.getLastPathComponent(url));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, metadata.optString("title", ""));
        bundle.putString(FirebaseAnalytics.Param.SOURCE, source);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, metadata.optString("content_type"));

        final Bundle eventArgs = getEventArgs((JSONObject)metadata.search("firebase.analytics.vars"), null, bundle);

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventArgs);
        if (Utils.isLoggingEnabled()) {
          debug(FirebaseAnalytics.Event.SELECT_CONTENT, eventArgs);
        }

        source = "direct";

        JSONArray array = (JSONArray) metadata.search("firebase.analytics.app_messages");
        if (array == null) {
            return;
        }

        // Each listed name is tracked as if that app message had arrived, with this page view's
        // arguments, converted to JSON, as its params; the untyped cast lets the array be iterated
        // as strings.
        for(final String eventName: (Iterable<String>) (Iterable) array) {
            trackEvent(eventName, Utils.bundleToJson(eventArgs));
        }
    }
    
    /**
     * Example: with only disable_tracking_for_fragment true, a URL for which Utils.getFragment
     * returns "top" is skipped, while the same URL without a fragment is tracked; disable_tracking
     * true skips both.
     */
    private boolean isTrackingDisabled(JSONObject metadata, String url) {
        if (metadata.searchBoolean("firebase.analytics.disable_tracking", false)) {
            return true; // tracking is globally disabled
        }
        if (!metadata.searchBoolean("firebase.analytics.disable_tracking_for_fragment", false)) {
            return false;
        }
        // tracking is disabled only where a fragment is present
        final String fragment = Utils.getFragment(url);
        return !TextUtils.isEmpty(fragment);
    }
    
    /**
     * Order decides precedence: an extra holding both deep_link_url and from_push reports
     * deep_link.
     */
    private String getSource(JSONObject extra) {
        if (extra.get("deep_link_url") != null) {
          return "deep_link";
        }
        if (extra.optBoolean("from_push")) {
          return "push";
        }
        return "direct";
    }
    
    /**
     * Each template is rendered against a fresh object filled from the environment; results longer
     * than 36 characters keep only their last 36, so a 40-character value loses its first 4.
     */
    private void setProps(JSONObject props) {
        if (props == null) {
            return;
        }
        final JSONObject renderContext = new JSONObject();
        Environment.env.copyTo(renderContext);
        for (String key: props.keySet()) {
            final String propValueTemplate = props.getString(key);
            String propValue = renderTemplate(propValueTemplate, renderContext);
            if (propValue.length() > 36) {
                propValue = propValue.substring(propValue.length()-36);
            }
            logf("[prop] %s [%s] -> %s", key, propValueTemplate, propValue);
            mFirebaseAnalytics.setUserProperty(key, propValue);
        }
    }

    /**
     * Only "track" is served, reading the event name from "event" and optional params from
     * "params"; any other action answers NOT_FOUND, and the listener is notified in both cases.
     */
    @Override
    public void handleAction(String action, JSONObject parameters, Object tag, NavigationManager.ActionRequestListener listener) {
        CacheResponse response;
        switch (action) {
        case "track":
            trackEvent(parameters.getString("event"), parameters.optJSONObject("params"));
            response = CacheResponse.OK;
            break;
        default:
            response = CacheResponse.NOT_FOUND;
            break;
        }
        Utils.notifyAsyncListener(listener, response);
    }
    
    /**
     * Logs every entry of the event's configured events list with one shared argument bundle,
     * after setting the props from that event's config.
     */
    private void trackEvent(final String eventName, final JSONObject params) {
        final JSONObject eventConfig = getEventConfig(eventName);

        final Bundle eventArgs = getEventArgs(eventConfig.optJSONObject("vars"), params);
        setProps((JSONObject)eventConfig.search("props"));
        String suffix = "";
        // Example: fb_event_suffix "Sign Up-Now" becomes "sign_up_now" and then "_sign_up_now", so
        // a configured name "purchase" is logged as "purchase_sign_up_now"; an absent or empty
        // suffix leaves names unchanged.
        if (params != null) {
            suffix = params.optString("fb_event_suffix", "")
                    .toLowerCase().replaceAll("[- ]", "_");
            if (!TextUtils.isEmpty(suffix)) {
                suffix = "_" + suffix;
            }
        }
        final JSONArray events = eventConfig.getJSONArray("events");

        for (JSONObject eventObj: events.toJSONList()) {
            String realEventName = eventObj.getString("name") + suffix;
            mFirebaseAnalytics.logEvent(realEventName, eventArgs);
            // The debug line shows the configured name without the suffix.
            debug(eventObj.getString("name"), eventArgs);
        }
    }
    
    private void debug(String eventName, Bundle args) {
       if (Utils.isLoggingEnabled()) {
           logf("{\"%s\": %s}", eventName, Utils.bundleToJson(args));
       }
    }
    
    /**
     * Read again from Config on every call rather than kept from registerAppMessages.
     */
    private JSONObject getEventConfig(String eventName) {
        final JSONObject jsonObject = Config.getJSONObject(getAddress("app_messages"));
        if (jsonObject == null) {
            throw new IllegalArgumentException();
        }
        return jsonObject.getJSONObject(eventName);
    }
    
    private Bundle getEventArgs(JSONObject vars, JSONObject params) {
        return getEventArgs(vars, params, null);
    }
    
    /**
     * Environment.env.copyTo is applied to the caller's own context object, not a copy, so params
     * passed in from trackEvent can be changed by it. When vars is null, the bundle comes back
     * holding only what the caller put into it.
     */
    private Bundle getEventArgs(JSONObject vars, JSONObject context, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (context == null) {
            context = new JSONObject();
        }
        Environment.env.copyTo(context);
        
        if (vars == null) {
            return bundle;
        }
        for (final String key: vars.keySet()) {
            final String value = renderTemplate(vars.getString(key), context);
            bundle.putString(key, value);
        }
        return bundle;
    }
    
    @NotificationMethod
    public void onMessage(NotificationCenter.AppMessage appMessage) {
        trackEvent(appMessage.name, appMessage.extra);
    }
    
    @NotificationMethod(messages = {
        "app.launch_from_background",
        "app.launch",
        "app.received_push_notification"
    })
    public void onAppLaunch(final NotificationCenter.AppMessage appMessage) {
        // Set on the notifying thread before the background work starts, so the next page view
        // sees it even while campaign handling is still running.
        source = getSource(appMessage.extra);
        // Campaign bookkeeping and logging run off the calling thread; the thread returns early,
        // persisting nothing and logging no campaign_details, when the converted extras carry no
        // campaign code.
        new Thread() {
            @Override
            public void run() {
                JSONObject past = Environment.env.search("persist.campaign_codes_from_past_year", new JSONObject());
                final JSONObject extras = convertDeepLinkExtras(appMessage.extra);
                final String fullCode = (String)extras.search("campaign_code");
                if (TextUtils.isEmpty(fullCode)) {
                    return;
                }
                // Comma-separated: "A,B" yields two codes, and the first, A, becomes campaign.code
                // below.
                final String[] codes = fullCode.split(",");
                final JSONArray array = past.search("campaign_codes", new JSONArray());
                // Putting the array back makes the persisted object hold it even when it was just
                // created as the default.
                past.put("campaign_codes", array);

                final int count = array.length();
                final ArrayList<Integer> indexes = new ArrayList<Integer>(count);
                // remains[j] stays true only for incoming codes not found in the stored list;
                // those are appended later.
                final boolean[] remains = new boolean[codes.length];
                for (int i = 0; i < remains.length; ++i) {
                    remains[i] = true;
                }
                // array may contain:
                //    - codes present in current app session (expires should be updated)
                //    - codes not present in current app session but still relevant (not expired)
                //    - codes that are no more relevant (expired)
                for (int i = 0; i < count; ++i) {
                    final JSONObject old = array.getJSONObject(i);
                    boolean expired = true;
                    for (int j = 0; j < codes.length; ++j) {
                        if (codes[j].equals(old.getString("code"))) {
                            // update relevancy
                            old.put("expires", (int)(System.currentTimeMillis() / 1000L + 31556952L));
                            expired = false;
                            remains[j] = false;
                            break;
                        }
                    }
                    // remove expired from array
                    if (expired && old.getInt("expires") * 1000L < System.currentTimeMillis()) {
                        indexes.add(0, i);
                    }
                }
                for (Integer index: indexes) {
                    array.remove((int)index);
                }
                // Example: stored B and an expired A with incoming "B,C" leaves B with a renewed
                // expiry, drops A and appends C.
                for (int i = 0; i < remains.length; ++i) {
                    // add new codes
                    if (remains[i]) {
                        array.add(Utils.mapFromArray(
                            "code", codes[i],
                            "expires", (int)(System.currentTimeMillis() / 1000L + 31556952L)
                        ));
                    }
                }
                // The campaign object is created on first use and then updated in place.
                JSONObject campaign = (JSONObject) Environment.env.get("campaign");
                if (campaign == null) {
                    campaign = new JSONObject();
                    Environment.env.put("campaign", campaign);
                }

                int size = array.length();
                StringBuilder builder = new StringBuilder();
                // codes_from_past_year joins every remaining code in stored order with commas,
                // giving "B,C" in the example above.
                for (int i = 0; i < size; ++i) {
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(array.getJSONObject(i).getString("code"));
                }
                campaign.put("codes_from_past_year", builder.toString());
                campaign.put("code", codes[0]);
                for (String field: new String[] {"source", "medium", "content"}) {
                    campaign.put(field, extras.get("campaign_" + field));
                }
                // The updated codes are saved back under the key they were read from.
                Environment.env.persist(new JSONObject("campaign_codes_from_past_year", past));

                // One campaign_details event per incoming code, each with the same medium, source
                // and content.
                for (final String code: codes) {
                    final Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CAMPAIGN, code);
                    bundle.putString(FirebaseAnalytics.Param.MEDIUM, extras.optString("campaign_medium"));
                    bundle.putString(FirebaseAnalytics.Param.SOURCE, extras.optString("campaign_source"));
                    bundle.putString(FirebaseAnalytics.Param.CONTENT, extras.optString("campaign_content"));
                    mFirebaseAnalytics.logEvent("campaign_details", bundle);
                }
            }
        }.start();
    }
    
    /**
     * When cc is present the deep link query parameters are ignored. With neither, the empty
     * result has no campaign_code, which makes onAppLaunch stop early.
     */
    public static JSONObject convertDeepLinkExtras(JSONObject extra) {
        if (extra.get("cc") != null) {
            return new JSONObject(
                    "campaign_code",    extra.opt("cc"),
                    "campaign_source",  extra.opt("cs"),
                    "campaign_medium",  extra.opt("cm"),
                    "campaign_content", extra.opt("ccon")
            );
        } else if (extra.search("deep_link.query_params.campaign_code") != null) {
            return new JSONObject(
                    "campaign_code",    extra.search("deep_link.query_params.campaign_code"),
                    "campaign_source",  extra.search("deep_link.query_params.campaign_source"),
                    "campaign_medium",  extra.search("deep_link.query_params.campaign_medium"),
                    "campaign_content", extra.search("deep_link.query_params.campaign_content")
            );
        }
        return new JSONObject();
    }
}
