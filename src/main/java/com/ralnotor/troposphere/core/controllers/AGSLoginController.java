/*
 * Shows a modal page for logging in to or out of an account and keeps the login state in
 * preferences and in `Environment.env`. `init` restores any saved login into `env`, imports old
 * registration data and, if that data exists but nothing is saved yet, logs in with it.
 * `handleResources` picks a login or logout template from the URL fragment and fetches it
 * asynchronously; `resourcesDownloaded` renders it and, for logout, clears the state three seconds
 * later. Page links come back through `processUrl`, where a `Login` fragment calls the login web
 * service. A success persists the result, closes the modal and posts notifications; a failure
 * re-renders the template with an error message. `cancelDownloadingResources` tears the view down,
 * so results that arrive later no longer render.
 */
package com.ralnotor.troposphere.core.controllers;

import android.util.Pair;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.agslogin.R;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.OldRegistrationDBHelper;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import java.util.HashMap;

import org.jsonmap.JSONObject;

@TroposphereController(mimeType = "application/x-ags-login+json", preferences = "agslogin")
public class AGSLoginController extends BaseController<ModalLayout> {

    /**
     * Becomes null in `cancelDownloadingResources`; `render` checks this before loading the page.
     */
    private HtmlView htmlView;
    /**
     * Decides whether `gater.check` is posted after a login or a logout; it defaults to true when
     * the config key is absent.
     */
    private boolean checkGaterAfterLogin;
    /**
     * Email and password from old registration data; `refreshUserData` logs in with them for as
     * long as no `user_key` is stored.
     */
    private Pair<String, String> oldLoginData;
    public AGSLoginController(NavigationManager mngr) {
        super(mngr);
    }

    @Override
    protected void init() throws Exception {
        checkGaterAfterLogin = Config.opt(getAddress("check_gater_after_login"), true);

        // `user_key` holds the JSON text of the `response` object that `login` saved, so a stored
        // login survives a restart.
        String userKey = prefs().getString("user_key", null);
        if (userKey != null) {
            JSONObject login = new JSONObject(userKey);
            Environment.env.put("ags_login", login);
        }
        Environment.env.put("is_logged_in", prefs().getBoolean("is_logged_in", false));
        Environment.env.put("login_url", Config.opt(getAddress("login_url")));
        Environment.env.put("user_email", prefs().getString("user_email", null));

        // Must run before `refreshUserData`, which only migrates when this is non-null.
        oldLoginData = OldRegistrationDBHelper.importOldRegistrationData(this);

        refreshUserData();
    }

    @Override
    protected void createView() {
        view = inflate(R.layout.ags_login);
        htmlView = (HtmlView) view.findViewById(R.id.html);
    }

    @Override
    protected void handleResources() {
        String loginUrl, fragment;
        // A fragment starting with `Logout`, as in `...#Logout`, selects the logout template and
        // state. Any other fragment, or none at all, selects login.
        fragment = Utils.getFragment(baseUrl);
        if (fragment != null && fragment.startsWith("Logout")) {
            state = LoginState.LOGOUT;
            loginUrl = mResources.getString("logout_template_url");
        } else {
            state = LoginState.LOGIN;
            loginUrl = mResources.getString("login_template_url");
        }
        // The template is stored under the async key `html`, which `render` reads back through
        // `getAsyncState`.
        addAsynchronousRequest(Utils.realUrl(loginUrl, baseUrl), "html", null);

        // do it at last. it depends on other resources, that will be downloaded asynchronously
        downloadAdditionalResources();
    }

    /**
     * Set in `handleResources` and read in `resourcesDownloaded` to decide whether to log out.
     */
    private LoginState state;
    private enum LoginState {
        LOGIN, LOGOUT
    }
    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // The page is rendered first, so the logout template is visible before `logout` runs.
        render(null);

        if (state == LoginState.LOGOUT) {
            // The 3000 ms delay leaves the logout page on screen for three seconds before the
            // modal is cleared.
            TroposphereActivity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logout();
                }
            }, 3000);
        }
    }

    private void render(JSONObject resp) {
        // A null response renders the bare template; login errors pass an object with an "error"
        // key.
        // The view can be torn down by cancelDownloadingResources before an async result arrives,
        // and the template is not loaded then either.
        if (htmlView != null)
            htmlView.loadDataWithBaseUrl(baseUrl, renderTemplate((String) getAsyncState("html").value, resp));
    }

    private void logout() {
        Environment.env.remove("user_email");
        Environment.env.remove("ags_login");
        Environment.env.remove("is_logged_in");
        // Wipes every value in this controller's preferences, including `user_key`, so the next
        // `init` starts logged out.
        prefs().edit().clear().apply();
        manager.getLayoutManager().clearModal();
        NotificationCenter.postNotification("ags.logout");
        NotificationCenter.postNotification("appstore.reload");
        if (checkGaterAfterLogin) {
            NotificationCenter.postNotification("gater.check");
        }
    }

    @Override
    public void processUrl(String url) {
        // `Cancel` closes the modal, and `Login` starts a login from the query parameters. Every
        // other URL goes to the base handling.
        String fragment = Utils.getFragment(url);
        if (fragment != null) {
            if (fragment.startsWith("Cancel")) {
                manager.getLayoutManager().removeModal();
                return;
            }
            if (fragment.startsWith("Login")) {
                htmlView.showIndicator();
                HashMap<String, String> params = Utils.parseParameters(url);
                // The decoded email is put into `env`, where it stays available, for example for
                // re-rendering the page after a failed login.
                Environment.env.put("email_address", Utils.decode(params.get("email_address")));
                login(params);
                return;
            }
        }
        super.processUrl(url);
    }

    private void login(final HashMap<String, ?> params) {
        String templateUrl = Config.getString(getAddress("login_ws"));
        // The form parameters fill the `login_ws` template to build the request URL.
        String url = renderTemplate(templateUrl, Utils.<HashMap<String, String>>deepCopy(params));
        WebCache.getInstance().get(new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse resp) {
                try {
                    // A status other than 200 is reported through `showError` with the real
                    // response.
                    if (resp.getStatusCode() != 200) {
                        showError(resp);
                        return;
                    }
                    JSONObject data = resp.getJSONResources();
                    // A reply with neither `response` nor `error` changes nothing.
                    if (data.containsKey("response")) {
                        // logged in
                        String email = Utils.decode(((String) params.get("email_address")));
                        JSONObject login = data.getJSONObject("response");
                        // These are the same keys and defaults that `init` reads back.
                        prefs().edit()
                                .putString("user_key", login.toString())
                                .putBoolean("is_logged_in", true)
                                .putString("user_email", email)
                                .apply();
                        Environment.env.put("ags_login", login);
                        Environment.env.put("is_logged_in", true);
                        Environment.env.put("user_email", email);

                        // The modal is closed before the notifications go out.
                        manager.getLayoutManager().clearModal();
                        // clear old registration data once
                        if (oldLoginData != null) {
                            oldLoginData = null;
                        }
                        // Marked as migrated after any successful login, whether or not it came
                        // from old data.
                        OldRegistrationDBHelper.setMigrated(AGSLoginController.this, true);
                        NotificationCenter.postNotification("ags.login");
                        NotificationCenter.postNotification("appstore.reload");
                        NotificationCenter.postNotification("background_update.begin");
                        if (checkGaterAfterLogin) {
                            NotificationCenter.postNotification("gater.check");
                        }
                    } else if (data.containsKey("error")) {
                        // TODO: use error code
                        String errorStr = data.getJSONObject("error").getString("description");
                        // The description is wrapped under `error`, so the template renders it as
                        // a message.
                        JSONObject error = new JSONObject("error", errorStr);
                        render(error);
                    }
                } catch (Exception e) {
                    // Any exception while reading the reply becomes a generic error through a
                    // synthetic response.
                    showError(null);
                }

            }

            @Override
            public void requestFailed(CacheResponse resp) {
                showError(resp);
            }

            private void showError(CacheResponse resp) {
                if (resp == null) {
                    // A null response is replaced by one with status 500, so `getErrorString`
                    // always has a status to work from.
                    resp = new CacheResponse(null, null, 500);
                }
                String errorStr = getErrorString(resp);
                JSONObject error = new JSONObject("error", errorStr);
                render(error);
            }
        }));
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        if (view == null)
            return;
        destroyView(view);
        view = null;
        htmlView = null;
        mResources = null;
        baseUrl = null;
    }

    @NotificationMethod(messages = "app.launch_from_background")
    public void refreshUserData() {
        // migrate data
        if (oldLoginData != null && prefs().getString("user_key", null) == null) {
            login(new JSONObject("email_address", oldLoginData.first, "password", oldLoginData.second));
        }
    }

}
