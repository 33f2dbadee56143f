/*
 * Checks the features a page reaches through HtmlView and special URLs. These are dialogs that
 * call back into the page, requests whose results return as JavaScript calls, app messages,
 * sharing, the date picker, cache debugging, persisted values and stored redirects. Most results
 * are seen through phone.lastJs, the last JavaScript URL the page ran. jsStarts polls it for an
 * expected prefix, because replies arrive asynchronously. Other tests read the WebCache directly
 * or watch the server log to see whether a stored page was revalidated.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Base64;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.DBThread;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.views.HtmlView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest extends StartedApp {
    private static final String APP = "http://content.example/app/";
    /**
     * Set before each test to the main web view once its first page has loaded.
     */
    private HtmlView page;

    @Before
    public void onTheFirstPage() throws Exception {
        // The page must have finished loading first, so the calls below reach a ready page.
        phone.loaded();
        page = phone.mainWebView();
    }

    private boolean jsStarts(String prefix) {
        // Polls with a limit of 20. A match only on the prefix leaves the rest of the call, such
        // as headers, free to vary.
        return phone.waitFor(() -> phone.lastJs() != null && phone.lastJs().startsWith(prefix), 20);
    }


    @Test
    public void messageBoxCallsThePageBackWithTheButtonPressed() {
        // The dialog lists the positive button first, and pressing Yes calls answered with true.
        page.messageBox("Question", "Sure?", "No", "Yes", "answered");
        assertEquals("Sure? [Yes] [No]", phone.dialog());
        phone.button("Yes");
        assertTrue(jsStarts("javascript:answered(true)"));
    }

    @Test
    public void tropoRequestCallsBackWithStatusHeadersAndBody() throws Exception {
        page.tropoRequest(APP + "data.json", "got");
        // The reply passes the status code, a headers object and the body in Base64.
        assertTrue(jsStarts("javascript:got(200, {"));
        // The expected body is the stub file encoded with NO_WRAP, so the whole string sits on one
        // line inside the quoted argument.
        String body = Base64.encodeToString(Files.readAllBytes(Paths.get("stubs/content/content.example/app/data.json")), Base64.NO_WRAP);
        assertTrue(phone.lastJs(), phone.lastJs().endsWith(", '" + body + "');"));
        page.tropoRequest(APP + "missing.html", "got");
        assertTrue(jsStarts("javascript:got(404,"));
        // An action URL whose host is not known gets 404, while a known host with an unknown
        // action gets 400.
        page.tropoRequest("action://nothing/at_all", "got");
        assertTrue(jsStarts("javascript:got(404,"));
        page.tropoRequest("action://env/unknown_action", "got");
        assertTrue(jsStarts("javascript:got(400,"));
    }

    @Test
    public void appMessageReachesThePageThatRegisteredIt() {
        page.registerAppMessage("news.updated", "onNews", false);
        phone.tap("http://troposphere/track_message?message=news.updated&params=%7B%22count%22%3A2%7D");
        // The registered callback receives the message name and its params as JSON text.
        assertTrue(jsStarts("javascript:onNews('news.updated', {\"count\":2})"));
    }

    @Test
    public void shareLinkPostsAppShare() throws Exception {
        // Registers this test instance as the observer, so onShare has to stay public under that
        // name.
        NotificationCenter.addObserver(this, "app.share", "onShare");
        phone.tap("http://troposphere/share?url=" + Uri.encode(APP + "second.html") + "&title=Second%20page");
        phone.idle(1);
        assertEquals(APP + "second.html", shared.extra.get("url"));
        assertEquals("Second page", shared.extra.get("title"));
    }

    /**
     * Filled by onShare when the share message is posted, and read after the idle.
     */
    private NotificationCenter.AppMessage shared;

    public void onShare(NotificationCenter.AppMessage message) {
        shared = message;
    }

    @Test
    public void datePickerSendsTheChosenDateToThePage() {
        phone.tap(APP + "index.html#ShowDatePicker?date=2026-03-04&field_id=start");
        phone.idle(1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date in the fragment sets the picker's initial day, which must show 4.
        assertEquals(4, picker.getDatePicker().getDayOfMonth());
        // The month index is zero-based here, so 4 makes the page receive month 05.
        picker.updateDate(2026, 4, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(jsStarts("javascript:setDate('2026-05-01', 'start')"));
    }

    @Test
    public void debugMetadataListsStoredEntries() {
        phone.tap(APP + "second.html");
        assertTrue(phone.shows("The second page"));
        // The url filter and limit narrow the metadata list to matching entries. Without them,
        // both stored pages appear.
        String list = WebCache.getInstance().get("http://troposphere/debug/webcache/metadata?url=second&limit=5").getStringValue();
        assertTrue(list, list.contains("second.html") && !list.contains("index.html"));
        String all = WebCache.getInstance().get("http://troposphere/debug/webcache/metadata").getStringValue();
        assertTrue(all, all.contains("second.html") && all.contains("index.html"));
    }

    @Test
    public void brokenMetaTagAndAFailingDatabaseOperationLeaveTheCacheAnswering() throws Exception {
        // A meta tag cut off inside its JSON value gives empty metadata instead of an exception.
        CacheResponse broken = new CacheResponse(APP + "broken.html", "<meta name='troposphere' value='{\"title\": ".getBytes(), 200, "text/html");
        assertTrue(broken.getMetadata().isEmpty());
        // The queued action throws inside the database thread. The lookup after it checks that the
        // thread still serves later requests.
        DBThread.makeAction(holder -> {
            throw new IllegalStateException("failing action");
        });
        Thread lookup = new Thread(() -> WebCache.getInstance().getHelper().getMetadata(APP + "index.html"));
        lookup.start();
        // The lookup has up to 5000 ms to finish, so a stalled database thread fails the test
        // instead of hanging it.
        lookup.join(5000);
        assertFalse(lookup.isAlive());
    }

    @Test
    public void storedRedirectsFollowRelativeLocationsAndAnOfflineCycleEnds() {
        WebCacheSQLiteHelper helper = WebCache.getInstance().getHelper();
        // The relative Location second.html is resolved against moved.html's URL. A current Date
        // with max-age 600 keeps the stored redirect fresh, so it is followed from the cache.
        helper.save(APP + "moved.html", Map.of("Location", "second.html", "Date", WebCache.DATE_FORMAT.format(new Date()),
                "Cache-Control", "max-age=600"), 301, 0);
        assertTrue(WebCache.getInstance().get(APP + "moved.html").getStringValue().contains("The second page"));
        helper.save(APP + "loop-a.html", Map.of("Location", APP + "loop-b.html"), 302, 0);
        helper.save(APP + "loop-b.html", Map.of("Location", APP + "loop-a.html"), 302, 0);
        // With the internet marked unavailable, the cycle between the two stored redirects must
        // end with status 500 instead of looping.
        Environment.env.put("internet_available", false);
        assertEquals(500, WebCache.getInstance().get(APP + "loop-a.html").getStatusCode());
    }

    @Test
    public void persistedValuesSurviveARestart() {
        phone.tap("http://troposphere/persist?json=%7B%22theme%22%3A%22dark%22%7D");
        phone.idle(1);
        // getEnvValue returns the value as JSON text, with its quotes, while search returns the
        // plain string.
        assertEquals("\"dark\"", page.getEnvValue("persist.theme"));
        // Clearing the static environment makes getInstance build a new one, which must reload the
        // persisted value.
        Environment.env = null;
        assertEquals("dark", Environment.getInstance().search("persist.theme"));
    }

    @Test
    public void storedPageIsRevalidatedAndShownWhenTheServerIsGone() {
        phone.tap(APP + "second.html");
        assertTrue(phone.shows("The second page"));
        phone.back();
        assertTrue(phone.shows("Welcome to grsf10"));
        phone.tap(APP + "second.html");
        assertTrue(phone.shows("The second page"));
        // The second visit must be revalidated. The server log needs a 304 line for the page whose
        // request carried the stored validator seen="second".
        assertTrue(phone.server.log.toString(), phone.server.log.stream().anyMatch(line ->
                line.startsWith("GET " + APP + "second.html 304 ") && line.contains("seen=\"second\"")));
        phone.back();
        assertTrue(phone.shows("Welcome to grsf10"));
        // After the server stops, the stored copy is all that is left, and it must still be shown.
        phone.stop();
        phone.tap(APP + "second.html");
        assertTrue(phone.shows("The second page"));
    }
}
