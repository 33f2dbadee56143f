/*
 * Checks how the started app moves between pages and leaves them. The cases are link taps and back
 * presses, error templates for missing and unreachable pages, deep links held back by an
 * environment flag, and links handed to other apps. Each test drives the phone inherited from
 * StartedApp. It then asserts on page text, dialogs, snackbars, started activities or posted app
 * messages.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest extends StartedApp {
    private static final String HOME = "http://content.example/app/index.html";


    @Test
    public void linkJumpsAndBackReturnsThenLeaves() {
        phone.tap("http://content.example/app/second.html");
        assertTrue(phone.shows("The second page"));
        phone.back();
        assertTrue(phone.shows("Welcome to grsf10"));
        // On the first page, back has no history left, so the activity is expected to finish.
        phone.back();
        assertTrue(phone.waitFor(phone.activity::isFinishing, 5));
    }

    @Test
    public void recentlyViewedPageIsKeptAndHistoryBackUrlReturns() {
        phone.tap("http://content.example/app/second.html");
        assertTrue(phone.shows("The second page"));
        // The recently viewed list is read straight from the web cache under its local storage
        // URL. It must name the second page by both title and file.
        String recent = WebCache.getInstance().get("http://localstorage/user/history/recently_viewed.json").getStringValue();
        assertTrue(recent, recent.contains("Second page") && recent.contains("second.html"));
        // This special URL goes back in history, just as the back key does.
        phone.tap("http://troposphere/history/back");
        assertTrue(phone.shows("Welcome to grsf10"));
    }

    @Test
    public void missingPageShowsErrorTemplateWithTryAgain() {
        phone.tap("http://content.example/app/missing.html");
        assertTrue(phone.shows("The page was not found."));
        // The error template links back to the same URL, so "Try again" reloads the missing page.
        assertTrue(phone.mainHtml().contains("<a href=\"http://content.example/app/missing.html\">Try again</a>"));
        phone.back();
        assertTrue(phone.shows("Welcome to grsf10"));
    }

    @Test
    public void unreachableServerShowsOfflineErrorForAPageNeverStored() {
        // The server is stopped before this page is ever fetched, so there is no stored copy and
        // the offline error is shown.
        phone.stop();
        phone.tap("http://content.example/app/never-stored.html");
        assertTrue(phone.shows("You are offline."));
    }

    @Test
    public void hudActionShowsSnackbar() {
        // The params value is URL-encoded JSON, and its text field is what the snackbar must show.
        phone.tap("action://hud/show?params=%7B%22text%22%3A%22Saved%22%7D");
        assertTrue(phone.waitFor(() -> "Saved".equals(phone.snackbar()), 5));
    }

    @Test
    public void deepLinkJumpsUnlessExternalJumpsAreBlocked() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("grsf10://open?jump_url=" + Uri.encode("http://content.example/app/second.html")));
        // The flag is set before the intent arrives, so the page must stay on the home page. The
        // same intent is then sent again after the flag is removed, and it jumps.
        Environment.env.put("block_external_jumps", true);
        phone.controller.newIntent(link);
        phone.idle(1);
        assertTrue(phone.mainHtml().contains("Welcome to grsf10"));
        Environment.env.remove("block_external_jumps");
        phone.controller.newIntent(link);
        assertTrue(phone.shows("The second page"));
    }

    @Test
    public void mailLinkWithNoAppShowsTheError() {
        // With activity checking on, Robolectric fails startActivity when no app handles the
        // intent, so the mailto link cannot open and the app shows its error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        phone.tap("mailto:desk@example.org");
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 5));
        assertEquals("No e-mail app is installed. [OK]", phone.dialog());
    }

    @Test
    public void leavingAndComingBackIsPosted() throws Exception {
        List<String> posted = new ArrayList<>();
        // The third argument of addObserver names the method to call, so this observer's method
        // must be public and named on.
        Object observer = new Object() {
            public void on(NotificationCenter.AppMessage message) {
                posted.add(message.name);
            }
        };
        NotificationCenter.addObserver(observer, "app.exit_to_background", "on");
        NotificationCenter.addObserver(observer, "app.launch_from_background", "on");
        // The full pause, stop, restart, resume cycle is expected to post exactly these two
        // messages, leaving first and then coming back.
        phone.controller.pause().stop();
        phone.controller.restart().resume();
        phone.idle(1);
        assertEquals(List.of("app.exit_to_background", "app.launch_from_background"), posted);
    }

    @Test
    public void filteredLinkOpensTheSystemBrowser() {
        phone.tap("http://www.example.org/");
        // Peeking waits without taking the intent, so getNextStartedActivity below still finds it.
        assertTrue(phone.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://www.example.org/"), intent.getData());
    }
}
