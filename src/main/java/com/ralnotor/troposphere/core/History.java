/*
 * Records navigation states in named channels and works out the state and transition for the next
 * screen. add() takes a loaded CacheResponse, applies its "history" metadata (ignore, recently
 * viewed, channel, name) and pushes its state onto the current channel unless it is a modal or
 * back transition or repeats the top URL. getJumpState() turns a target URL, including the special
 * back and current URLs, into a state carrying a transition built from the configured
 * "transitions" list, whose regexes are compiled once in the constructor. Both methods refresh the
 * "disallow_back" flag in the shared Environment.env.
 */
package com.ralnotor.troposphere.core;

import android.graphics.Color;
import android.text.Html;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Keeps track of the user navigation actions and controls transitions.
 */
public class History {
    public static final String TAG = "history";
    private static final String CHANNEL = "channel";
    /**
     * Stored list of recently viewed entries, newest first, capped at ten by addEntry.
     */
    public static final String RECENTLY_VIEWED_URL = "http://localstorage/user/history/recently_viewed.json";

    public static final String URL = "url";
    /**
     * Special URLs matched by the switch in getJumpState rather than treated as real pages.
     */
    public static final String CURRENT_URL = "http://troposphere/" + TAG + "/current";
    public static final String BACK_URL = "http://troposphere/" + TAG + "/back";

    private static final String DEFAULT_CHANNEL = "default";
    /**
     * Maps each channel name to its stack of states, oldest first; the last element is the top.
     */
    private final HashMap<String, ArrayList<JSONObject>> channels = new HashMap<>();

    /**
     * Alias of the active channel's list inside channels; size, emptiness and the no-argument back
     * check all read it.
     */
    private ArrayList<JSONObject> currentChannel;

    private String channel;
    public static final String BACK_VIEW = "back_view";

    /**
     * Read once; when false, add never switches channel even if metadata names one, though the
     * channel notification is still posted.
     */
    private boolean channelsEnabled = Config.opt("history_channels_enabled", false);
    private JSONArray matchList;
    private TroposphereActivity mActivity;

    /**
     * setChannel runs first so currentChannel exists before any other call; mActivity is only
     * needed later by getJumpState.
     */
    History(TroposphereActivity activity) {
        setChannel(DEFAULT_CHANNEL);
        parseTransitions();
        mActivity = activity;
    }

    @SuppressWarnings("deprecation")
    private void setChannel(String name) {
        // Decode HTML entities in the channel name
        name = Html.fromHtml(name).toString();
        // An existing list is reused, so returning to a channel keeps its earlier entries.
        if (!channels.containsKey(name)) {
            currentChannel = new ArrayList<>();
            channels.put(name, currentChannel);
        } else {
            currentChannel = channels.get(name);
        }
        channel = name;
    }

    public void add(CacheResponse response){
        String historyName = null;
        String channel = null;
        JSONObject metadata = response.getMetadata();
        JSONObject history = metadata.optJSONObject(TAG);

        if (history != null) {
            // An ignored page is skipped entirely, including the recently viewed list.
            if (history.optBoolean("ignore")) return;

            // Recorded before the transition check, so a modal page can still appear in recently
            // viewed.
            if (history.optBoolean("add_to_recently_viewed", false)) {
                String title = metadata.optString("title", null);
                if (title == null || title.length() == 0) title = "";
                addEntry(title, response.getLocation());
            }
            // If metadata contains a channel it implies "change to this channel"
            channel = history.optString(CHANNEL, null);
            if (channel != null) {
                NotificationCenter.postNotification("history.channel_changed", CHANNEL, channel);
            }
        }

        // A back transition is not pushed because getJumpState already popped to that entry;
        // modals never enter the stack.
        if (!shouldAddToHistory(getTransitionType(response.state))) return;

        if (history != null) {
            historyName = history.optString("name", null);

            if (channelsEnabled) {
                // We can still overwrite CHANNEL with current metadata
                channel = history.optString(CHANNEL, null);
                if (channel != null) setChannel(channel);
            }
        }

        // Don't add the page if the last is the same
        int size = currentChannel.size();
        if (size > 0) {
            HashMap<String, Object> last = currentChannel.get(size - 1);
            if (last != null) {
                String history_url = response.getLocation();
                if (((String) last.get(URL)).equals(history_url)) return;
            }
        }

        if (historyName == null) historyName = "";
        // The response's own state object is pushed, so later changes to it also change the stored
        // entry.
        response.state.put("history_name", historyName);
        response.state.put(URL, response.getLocation());

        currentChannel.add(response.state);
        updateEnvironment();
    }

    private boolean shouldAddToHistory(String type) {
        return !"modal".equals(type) && !"back".equals(type);
    }

    /**
     * Checks the channel named by the response when channels are enabled, else the current one.
     * With one entry, back is possible only if this response would become a second entry: list [A]
     * with response B gives true, response A or a back/modal transition gives false.
     */
    public boolean isBackPossible(CacheResponse response) {
        ArrayList<JSONObject> historyList;
        String type;
        if (channelsEnabled) {
            JSONObject metadata = response.getMetadata();
            String channel = null;
            if (metadata != null) {
                JSONObject history = metadata.optJSONObject(TAG);
                if (history != null) channel = history.optString(CHANNEL, null);
            }
            // Falls back to the active channel's name when metadata names none.
            if (channel == null) channel = this.channel;
            historyList = channels.get(channel);
        } else {
            historyList = channels.get(channel);
        }

        if (historyList == null || historyList.isEmpty()) return false;

        int size = historyList.size();
        if (size > 1) return true;

        type = getTransitionType(response.state);
        if("back".equals(type) || "modal".equals(type)) return false;

        HashMap<String, Object> last = historyList.get(size - 1);
        if (last != null) {
            String history_url = response.getLocation();
            if (((String) last.get(URL)).equals(history_url)) return false;
        }
        return true;
    }

    /**
     * Returns null when the state has no transition, which shouldAddToHistory treats as pushable.
     */
    private static String getTransitionType(HashMap<String, Object> state) {
        HashMap<String, Object> transition = (HashMap<String, Object>)state.get("transition");
        if(transition == null) return null;
        return (String) transition.get("type");
    }

    /**
     * Only consults the active channel, unlike the overload that takes a response.
     */
    boolean isBackPossible() {
        return currentChannel.size() > 1;
    }

    public boolean isEmpty() {
        return currentChannel.isEmpty();
    }

    public int size() {
        return currentChannel.size();
    }

    /**
     * Calculate a state resulting from navigating to a url.
     * @param navigateToURL The URL to which the state is being calculated
     * @return A state calculated from navigation to URL
     */
    JSONObject getJumpState(String navigateToURL) {
        // Transition values that override the configured ones
        JSONObject transitionOverrides = new JSONObject();

        int historySize = currentChannel.size();
        JSONObject historyTop = null;
        int layer = -1;
        if (historySize > 0) {
            historyTop = currentChannel.get(historySize - 1);
            // Layer of the top entry before any pop, 0 if unset; -1 when the stack is empty.
            layer = currentChannel.get(historySize - 1).search("transition.layer", 0);
        }

        JSONObject state;
        switch (navigateToURL) {
            case BACK_URL:
                // Pops the top and returns the new top, carrying the popped entry's
                // transition.back so the reverse animation can follow it; with one entry or none
                // the activity is finished and null returned.
                if (historySize > 1) {
                    currentChannel.remove(historySize - 1);
                    state = currentChannel.get(historySize - 2);

                    if(historyTop != null)
                        transitionOverrides.put("back", historyTop.search("transition.back"));
                    transitionOverrides.put("type", "back");
                    transitionOverrides.put("is_back_jump", true);
                } else {
                    mActivity.finish();
                    return null;
                }
                break;
            case CURRENT_URL:
                // Returns the top unchanged in the stack, or null if the stack is empty.
                if (historySize == 0) return null;
                state = currentChannel.get(historySize - 1);
                break;
            default:
                // A fresh state holding only the URL; it is not pushed here.
                state = new JSONObject(URL, navigateToURL);
                break;
        }

        // Runs after a possible pop so disallow_back matches the new size.
        updateEnvironment();

        String url = state.getString(URL);
        JSONObject transition = findTransition(url);
        // Overrides win over configured values, so a back jump reports type "back" unless the
        // layer check below replaces it.
        transition.putAll(transitionOverrides);

        // Some transitions animate differently depending on relative layers.
        historySize = currentChannel.size();
        // Uses the size after any pop. Example: top layer 0 and matched transition layer 1 gives
        // "layer_up"; layer 2 to 1 gives "layer_down"; equal layers keep the type.
        if (transition.has("layer") && historySize > 0) {
            int nextLayer = transition.getInt("layer");
            if (nextLayer > layer) transition.put("type", "layer_up");
            if (nextLayer < layer) transition.put("type", "layer_down");
        }

        state.put("transition", transition);
        return state;
    }

    /**
     * Rebuilds the stored list: a non-OK cache status starts a new one, the first entry with the
     * same URL is removed, the new entry goes first. Viewing A with [B, A] stored gives [A, B].
     */
    private static void addEntry(String title, String url) {
        JSONObject entry = new JSONObject();
        entry.put("title", title);
        entry.put("url", url);

        JSONArray viewed;
        CacheResponse cr = WebCache.getInstance().get(RECENTLY_VIEWED_URL);
        if (cr.getStatusCode() == HttpURLConnection.HTTP_OK) {
            viewed = Utils.json2list(cr.getStringValue());
        } else {
            viewed = new JSONArray();
        }

        for (int i=0; i < viewed.size(); i++) {
            JSONObject o = viewed.getJSONObject(i);
            if (((String)o.get("url")).equals(url)){
                viewed.remove(i);
                break;
            }
        }
        viewed.add(0, entry);
        // Drops the oldest entries beyond ten.
        while (viewed.size() > 10) {
            viewed.remove(10);
        }

        Localstorage.put(RECENTLY_VIEWED_URL, viewed.toString().getBytes());
    }

    private void updateEnvironment() {
        // Creates the env "history" object on first use; disallow_back is true while the active
        // channel has fewer than two entries.
        JSONObject history = Environment.env.optJSONObject(TAG);
        if(history == null){
            history = new JSONObject();
            Environment.env.put(TAG, history);
        }
        boolean isBackPossible = isBackPossible();
        history.put("disallow_back", !isBackPossible);
    }

    /**
     * Every matching config element is merged in order, so later matches overwrite earlier keys;
     * the background color is converted and the image copied, and the color defaults to white.
     */
    private JSONObject findTransition(String url) {
        url = Utils.unifyPath(url);

        JSONObject transition = new JSONObject();
        transition.put("color", Color.WHITE); // Default the animation backg color to white
        try {
            if(matchList == null) return transition;
            int size = matchList.size();
            for (int i = 0; i < size; i++) {
                JSONObject element = (JSONObject)matchList.get(i);
                // Extract match section
                JSONObject match = (JSONObject)element.get("match");
                if (match == null) continue;

                boolean matchFound = true;
                // All match criteria must hold.
                for(String key : match.keySet()) {
                    // Unknown keys leave matchFound true; a layout other than "tablet" or "phone"
                    // never matches.
                    Object val = match.get(key);
                    if (key.equals("regex")) {
                        // find() accepts a match anywhere in the unified path, not only the whole
                        // path.
                        matchFound &= ((Pattern)val).matcher(url).find();
                    } else if(key.equals("layout")) {
                        matchFound &= (val.equals("tablet")&&Utils.isTablet()) || (val.equals("phone")&&!Utils.isTablet());
                    }
                }
                if(matchFound){
                    // Find transition section.
                    JSONObject srcTrans = (JSONObject)element.get("transition");
                    if (srcTrans == null) continue;
                    // Deep copy keeps later puts on the returned transition, such as overrides and
                    // layer types, out of the config.
                    transition.putAll(Utils.deepCopy(srcTrans));
                    JSONObject background = (JSONObject)srcTrans.get("background");
                    if (background != null) {
                        if(background.containsKey("color")){
                            transition.put("color", Utils.string2color((String) background.get("color")));
                        }
                        if(background.containsKey("image")){
                            transition.put("image", background.get("image"));
                        }
                    }
                }
            }
        } catch(ClassCastException e) {
            // Malformed transitions config is ignored
        }

        return transition;
    }

    /** Compiles the regex patterns of the configured transitions. */
    private void parseTransitions() {
        // Regex strings are replaced in place by compiled Patterns, which findTransition casts the
        // values to.
        matchList = Config.getArray("transitions");

        try {
            if(matchList == null) return;
            int size = matchList.size();
            for (int i = 0; i < size; i++) {
                JSONObject element = this.matchList.getJSONObject(i);
                // Extract match section
                JSONObject match = element.getJSONObject("match");
                if (match == null) continue;

                for(String key : match.keySet()) {
                    if(key.equals("regex")) match.put(key, Pattern.compile(match.getString(key)));
                }
            }
        } catch(ClassCastException e) {
            // Malformed transitions config is ignored
        }
    }

    /**
     * Destroys cached back views in every channel and removes the key, leaving the history entries
     * themselves in place.
     */
    void clearViewCache() {
        for (ArrayList<JSONObject> historyList : channels.values()) {
            if (historyList == null) continue;
            for (JSONObject historyElement : historyList) {
                View cachedView = (View)historyElement.get(BACK_VIEW);
                if (cachedView != null) {
                    Utils.destroyView(cachedView);
                    historyElement.remove(BACK_VIEW);
                }
            }
        }
    }
}
