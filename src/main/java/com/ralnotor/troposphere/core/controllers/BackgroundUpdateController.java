/*
 * Schedules a repeating background update check through `BackgroundUpdateThread`, using an
 * interval and version URLs from config. The task can be stopped by the `background_update.cancel`
 * notification or nudged by a `begin` action. `jumpToPostFailUrl` navigates to a configured page
 * unless a modal is showing or that page's path is already the current one.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.BackgroundUpdateThread;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController(preferences = "changesets")
public class BackgroundUpdateController extends BaseController {

    private BackgroundUpdateThread timer;

    public BackgroundUpdateController(NavigationManager mngr) {
        super(mngr);
    }

    @Override
    public void init() throws Exception {
        // The config value is in seconds; for example, 60 gives a 60000 ms interval.
        timer = BackgroundUpdateThread.scheduleUpdate(
                Config.getInt(getAddress("checking_interval")) * 1000,
                getAddress("version_urls"), null, this
        );
    }

    // remember the address this controller was reached with
    @Override
    public boolean handleJump(CacheResponse resp) {
        super.handleJump(resp);
        baseUrl = resp.getURL();
        return false;
    }

    @NotificationMethod(messages = "background_update.cancel")
    public void cancel() {
        if (timer != null)
            timer.cancelTask();
    }

    @Override
    public void handleAction(String name, JSONObject actionParams, Object sender, NavigationManager.ActionRequestListener callback) {
        // Only the `begin` action is handled; every other name is ignored and the callback is
        // never called.
        if ("begin".equals(name) && timer != null)
            timer.onUpdateBegin();
    }

    public void jumpToPostFailUrl() {
        // don't switch while we're in modal mode
        if (manager.getLayoutManager().isModalMode())
            return;

        // Without a configured `post_fail_url`, the method does nothing.
        final String postFailUrl = Config.opt(getAddress("post_fail_url"), null);

        if (postFailUrl == null)
            return;
        // `baseUrl` is the address recorded in `handleJump`, so this stops a jump to the page that
        // is already shown.
        if (Utils.getPath(baseUrl).equals(Utils.getPath(postFailUrl))) {
            // if it's already in post fail url, don't switch
            return;
        }

        // The jump is posted to the activity handler, so it runs later on that handler rather than
        // inside the caller.
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                manager.handleUrl(postFailUrl);
            }
        });
    }
}
