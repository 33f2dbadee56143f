/*
 * Robolectric tests of the bookmark actions: toggling and adding the shown page, the modal list
 * view, and converting bookmarks stored in format 1.0. The notifications bookmark.added and
 * bookmark.deleted are caught into posted. The stored bookmarks are read as a JSON string from the
 * web cache's localstorage URL, and the list's HTML is read from the second web view.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.widget.Button;

import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarksTest extends StartedApp {
    private static final String APP = "http://content.example/app/";
    /**
     * One "name url" entry per bookmark notification, in the order they came.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();

    @Before
    public void onTheFirstPage() throws Exception {
        // Both messages are routed by method name, so onMessage must stay public under that name
        // with its one AppMessage parameter.
        NotificationCenter.addObserver(this, "bookmark.added", "onMessage");
        NotificationCenter.addObserver(this, "bookmark.deleted", "onMessage");
    }

    public void onMessage(NotificationCenter.AppMessage message) {
        posted.add(message.name + " " + message.extra.get("url"));
    }

    private String stored() {
        // The whole stored bookmark list as one JSON array string.
        return WebCache.getInstance().get("http://localstorage/user/bookmarks").getStringValue();
    }

    private String listHtml() {
        // The list is shown in a second web view; the result stays null until that view exists and
        // has loaded data.
        ShadowWebView.LoadDataWithBaseURL list = phone.webViews().size() < 2 ? null
                : shadowOf(phone.webViews().get(1)).getLastLoadDataWithBaseURL();
        return list == null ? null : list.data;
    }

    @Test
    public void togglingAddsOnceThenRemovesThePageShown() {
        phone.tap(APP + "second.html");
        assertTrue(phone.shows("The second page"));
        phone.tap("action://bookmarks/toggle");
        // Toggling a page that is not bookmarked adds it and sets is_bookmarked to true.
        assertTrue(phone.waitFor(() -> Boolean.TRUE.equals(Environment.env.get("is_bookmarked")), 10));
        phone.tap("action://bookmarks/add");
        phone.idle(1);
        // A second add of the same page must not duplicate it. Splitting with limit -1 keeps
        // trailing empty pieces, so one match gives 2 pieces, hence the count is pieces minus one.
        assertEquals(stored(), 1, stored().split("\"url\":\"second.html\"", -1).length - 1);
        assertTrue(stored(), stored().contains("\"title\":\"Second page\""));
        // Two adds, only one added notification.
        assertEquals(List.of("bookmark.added second.html"), posted);
        phone.tap("action://bookmarks/toggle");
        // Toggling again removes the page; posted then holds the added and the deleted
        // notification.
        assertTrue(phone.waitFor(() -> Boolean.FALSE.equals(Environment.env.get("is_bookmarked")), 10));
        assertTrue(stored(), !stored().contains("second.html"));
        assertEquals(2, posted.size());
    }

    @Test
    public void listViewShowsTheBookmarksAsAModalThatDoneCloses() {
        phone.tap(APP + "list.bookmarks");
        // With nothing stored, the list shows its empty text.
        assertTrue(phone.waitFor(() -> listHtml() != null && listHtml().contains("No bookmarks yet."), 20));
        Button done = ShadowDialog.getLatestDialog().findViewById(R.id.done);
        assertEquals("Done", done.getText().toString());
        done.performClick();
        // Done closes the modal and its web view, leaving only the main one.
        assertTrue(phone.waitFor(() -> phone.webViews().size() == 1, 10));
        // Add can bookmark a URL and title given in params instead of the page shown; the list
        // then shows it as a link.
        phone.tap("action://bookmarks/add?params=" + Uri.encode("{\"url\":\"" + APP + "columns.tropo\",\"title\":\"Columns\"}"));
        phone.idle(1);
        phone.tap(APP + "list.bookmarks");
        assertTrue(phone.waitFor(() -> listHtml() != null && listHtml().contains("<a href=\"" + APP + "columns.tropo\">Columns</a>"), 20));
    }

    @Test
    public void storedBookmarksOfAnEarlierVersionAreConvertedOnce() {
        // Seeds the list in format 1.0, with an old-style URL, and marks the stored format as 1.0
        // in the preferences.
        Localstorage.put("http://localstorage/user/bookmarks",
                "[{\"url\":\"old-second.html\",\"title\":\"Second page\",\"version\":\"1.0\"}]".getBytes());
        RuntimeEnvironment.getApplication().getSharedPreferences("bookmarks", Context.MODE_PRIVATE).edit()
                .putString("bookmarks_version", "1.0").commit();
        // Stopping and restarting the activity runs the conversion.
        phone.controller.pause().stop();
        phone.controller.restart().resume();
        // After conversion the URL is rewritten and both the entries and the preference say 1.1.
        assertTrue(phone.waitFor(() -> stored().contains("\"url\":\"second.html\""), 20));
        assertTrue(stored().contains("\"version\":\"1.1\""));
        assertEquals("1.1", RuntimeEnvironment.getApplication().getSharedPreferences("bookmarks", Context.MODE_PRIVATE)
                .getString("bookmarks_version", null));
    }
}
