package com.ralnotor.troposphere.logger;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

/**
 * Controller that uses LogUtil to provide the logging functionality
 * and handles the 'send_feedback' action to send the log.
 */
@TroposphereController
public class LoggerController extends BaseController {
    /**
     * Registered as a controller through the TroposphereController annotation; the navigation
     * manager is handed straight to the base class.
     */
    public LoggerController(NavigationManager navigationManager) {
        super(navigationManager);
    }

    @Override
    protected void init() throws Exception {
        // File logging is enabled once, when the controller is initialised, before any action can
        // arrive.
        LogUtil.addFileLogger();
    }

    @Override
    public void handleAction(String path, JSONObject requestData, Object tag, NavigationManager.ActionRequestListener actionListener) {
        // Only "send_feedback" is handled; any other action path answers the listener with a
        // not-found response.
        switch (path) {
            case "send_feedback":
                sendFeedback(requestData, actionListener);
                break;
            default:
                Utils.notifyAsyncListener(actionListener, CacheResponse.notFoundResponse("action"));
        }
    }


    /**
     * Creates a request to send the feedback to the configured feedback_url
     * @param requestData
     * @param actionListener
     */
    private void sendFeedback(JSONObject requestData, NavigationManager.ActionRequestListener actionListener) {
        // The address configured as feedback_url is resolved through Config before the request is
        // built.
        String url = Config.getURL(getAddress("feedback_url"));
        // The caller's listener is wrapped so that the feedback outcome is reported back through
        // it.
        FeedbackRequestListener feedbackListener = new FeedbackRequestListener(actionListener);
        new LogFeedbackRequest(url, requestData, feedbackListener).execute();
    }
}
