/*
 * Classifies a URL against a configured list of match rules and opens external URLs through the
 * system. filterUrl normalizes the URL with Utils helpers and tests each rule in turn. The last
 * rule that matches decides the result, and null means no rule matched. handleExternalUrl posts a
 * navigation notification and starts a browsable view intent. If that fails, it shows an error
 * dialog whose message depends on whether the URL is a mail link, a PDF or anything else.
 */
package com.ralnotor.troposphere.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralnotor.troposphere.TroposphereActivity;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.util.List;

/**
 * Decides how URLs are handled, based on the configured filter list.
 */

public class UrlFilter {
    /**
     * If this is null, filterUrl returns null for every URL.
     */
    private final JSONArray filterList;
    private TroposphereActivity mActivity;
    public static final String JUMP_OS_BROWSER = "os_browser";
    private static final String JUMP_APP_BROWSER = "app_browser";
    private static final String JUMP_INTERNAL = "internal";

    public UrlFilter(TroposphereActivity aActivity) {
        mActivity = aActivity;
        filterList = Config.getArray("url_filter.filter_list");

    }

    public String filterUrl(String url) {
        url = Utils.removeParams(Utils.removeFragment((url)));
        url = Utils.unifyPath(url);
        String result = null;
        if (filterList != null) {
            List<JSONObject> items = filterList.toJSONList();
            // The loop does not stop at a match, so when several rules match, the last one in the
            // list wins.
            for(JSONObject match_handler : items) {
                JSONObject match = match_handler.getJSONObject("match");
                // Starts true and is ANDed with the test for each key of the match object, so
                // every listed condition must hold. A rule whose match object is empty, or has
                // only unknown keys, matches every URL.
                boolean match_success = true;
                for(String match_type : match.keySet()) {
                    String match_val = (String) match.get(match_type);
                    // Rule values go through the same unifyPath call as the URL, so both sides are
                    // compared in the same form.
                    match_val = Utils.unifyPath(match_val);
                    switch(match_type) {
                        case "prefix" :
                            match_success &= url.startsWith(match_val);
                            break;
                        case "suffix" :
                            match_success &= url.endsWith(match_val);
                            break;
                        case "exact" :
                            match_success &= url.equals(match_val);
                            break;
                    }
                }
                if(match_success) {
                    String handler = match_handler.optString("handler", null);
                    if(handler != null ) {
                        switch (handler) {
                            // Both browser handlers map to the OS browser result, and any other
                            // handler string means internal.
                            case JUMP_APP_BROWSER:
                            case JUMP_OS_BROWSER:
                                result = JUMP_OS_BROWSER;
                                break;
                            default:
                                result = JUMP_INTERNAL;
                        }
                    }
                    else {
                        // Without a handler key, the external flag chooses between the two
                        // results.
                        result = match_handler.getBoolean("external") ? JUMP_OS_BROWSER : JUMP_INTERNAL;
                    }
                }
            }
        }
        return result;
    }


    public void handleExternalUrl(String urlString) {
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(urlString));
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // The notification is posted before startActivity, so it fires even when no activity
            // can handle the URL and the error dialog follows.
            NotificationCenter.postNotification("navigation.external_jump", "url", urlString);
            mActivity.startActivity(viewIntent);

        } catch (Exception e) {
            final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(mActivity)
                    .create();

            String message;
                    // Checked on the raw URL, before any normalization, so a mailto link gets the
                    // email-specific message.
                    if (urlString.toLowerCase().startsWith("mailto:")) {
                        message = Config.getString("lang.error.android.email_activity_not_found");
                    } else {

                        // The path goes through the same Utils helpers used by filterUrl and is
                        // then lowercased, so an extension written as .PDF also matches.
                        String path= Utils.removeParams(Utils.removeFragment(urlString)).toLowerCase();
                        if (path.endsWith(".pdf")) {
                            message = Config.getString("lang.error.android.pdf_activity_not_found");
                        } else {
                            message = Config.getString("lang.error.android.activity_not_found");
                        }
                    }

            alertDialog.setMessage(message);
            alertDialog.setTitle(Config.getString("lang.label.error"));
            alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, Config.getString("lang.label.ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

}
