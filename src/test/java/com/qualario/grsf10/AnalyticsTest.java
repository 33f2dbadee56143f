/*
 * Robolectric tests that drive the started app through phone and wait for the lines the analytics
 * layer writes under the FirebaseAnalytics log tag. They cover page views, tracked events,
 * campaign deep links and the feedback action. Some tests also check the environment values and
 * what the stub server received.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.ralnotor.troposphere.utils.Environment;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsTest extends StartedApp {
    private static final String APP = "http://content.example/app/";

    /**
     * Polls the log of the given tag until some message matches, giving up at waitFor's limit of
     * 20.
     */
    private boolean logged(String tag, Predicate<String> line) {
        return phone.waitFor(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> line.test(item.msg)), 20);
    }

    @Test
    public void pagesShownAndTrackedEventsAreLogged() {
        // Showing a page is expected to log select_content, with the page's file name as item_id
        // and its title as item_name.
        phone.tap(APP + "second.html");
        assertTrue(logged("FirebaseAnalytics", line -> line.startsWith("logEvent select_content")
                && line.contains("item_id=second.html") && line.contains("item_name=Second page")));
        // A track action carrying the event name newsletter.signup is expected to come out as a
        // sign_up event.
        phone.tap("action://firebaseappmeasurement/track?params=" + Uri.encode("{\"event\":\"newsletter.signup\"}"));
        assertTrue(logged("FirebaseAnalytics", line -> line.startsWith("logEvent sign_up")));
    }

    @Test
    public void campaignFromADeepLinkIsLoggedAndItsCodeKept() {
        // The deep link comes in as a new intent with campaign query parameters. Its code must
        // reach the analytics log, campaign.code and the persisted list of past campaign codes.
        phone.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("grsf10://open?campaign_code=spring&campaign_source=mail")));
        assertTrue(logged("FirebaseAnalytics", line -> line.startsWith("logEvent campaign_details") && line.contains("campaign=spring")));
        assertEquals("spring", Environment.env.search("campaign.code"));
        assertEquals("spring", Environment.env.search("persist.campaign_codes_from_past_year.campaign_codes[0].code"));
    }

    @Test
    public void feedbackIsSentWithTheLogFilesAndAnswered() {
        phone.loaded();
        // The second argument names the JavaScript callback, so the answer is a javascript: call
        // of sent with the status code first.
        phone.mainWebView().tropoRequest("action://logger/send_feedback?params=" + Uri.encode("{\"text\":\"Nice app\"}"), "sent");
        assertTrue(phone.waitFor(() -> phone.lastJs() != null && phone.lastJs().startsWith("javascript:sent(200,"), 20));
        // The stub server keeps each body by URL; the feedback body must carry the text and name
        // the app.log file.
        String feedback = phone.server.received.get(APP + "feedback");
        assertTrue(feedback, feedback.contains("\"text\":\"Nice app\"") && feedback.contains("app.log"));
        // A logger action the app does not know is still answered, with status 404.
        phone.mainWebView().tropoRequest("action://logger/other", "other");
        assertTrue(phone.waitFor(() -> phone.lastJs().startsWith("javascript:other(404,"), 20));
    }
}
