/*
 * Tests tropo pages, which lay several web views out as columns inside a TropoView, and modal
 * tropo pages, which show a second page over the first. Each test taps a link from the first page
 * and waits until the expected pages are on screen. It then checks one of: layout, where a link
 * lands, back navigation, a JavaScript action, pull-to-refresh, modal dismissal or the ad
 * placeholder. pages() reduces each web view's HTML to its visible words, so assertions compare
 * short strings. showsColumns waits for the three-column page that most tests use.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.views.AdContainer;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.tropo.TropoView;

import java.util.List;
import java.util.stream.Collectors;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TropoTest extends StartedApp {
    private static final String APP = "http://content.example/app/";

    /** The HTML of each web view on screen, in order. */
    private List<String> pages() {
        return phone.webViews().stream().map(view -> {
            // A web view with nothing loaded yet counts as empty. Tags become spaces and
            // whitespace runs collapse, so "<h1>Detail</h1> <p>A</p>" reads "Detail A".
            String html = shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
            return html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        }).collect(Collectors.toList());
    }

    private boolean showsColumns() {
        // The columns page is ready once three web views show and the third starts with Detail.
        // pages() is rebuilt on each call, so both checks see the current screen.
        return phone.waitFor(() -> pages().size() == 3 && pages().get(2).startsWith("Detail"), 20);
    }

    /** The column's outermost view, a child of the tropo view. */
    private static View column(View view) {
        while (!(view.getParent() instanceof TropoView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void tropoPageLaysOutAndRendersItsColumns() {
        phone.tap(APP + "columns.tropo");
        assertTrue(showsColumns());
        // The column texts appear in screen order: the first column's A B C, the news column, then
        // the detail column.
        assertEquals(List.of("A B C", "News First story Second story", "Detail A"), pages());
        View news = column(phone.webViews().get(1));
        TropoView page = (TropoView) news.getParent();
        // The news column takes the right half of the page: its width and its left edge both equal
        // half the page width.
        assertEquals(page.getWidth() / 2, news.getWidth());
        assertEquals(page.getWidth() / 2, news.getLeft());
        // The detail column starts one fifth of the way down the page.
        assertEquals(page.getHeight() / 5, column(phone.webViews().get(2)).getTop());
    }

    @Test
    public void columnLinkLoadsIntoItsTargetAndIsRestoredOnReturn() {
        phone.tap(APP + "columns.tropo");
        assertTrue(showsColumns());
        // A link tapped from the columns page lands in the third column, replacing Detail A with
        // Detail B.
        phone.tap(APP + "detail-b.html");
        assertTrue(phone.waitFor(() -> pages().get(2).equals("Detail B"), 20));
        // second.html leaves the columns for a single page. Back must then rebuild all three
        // columns, with the detail column still showing Detail B.
        phone.tap(APP + "second.html");
        assertTrue(phone.waitFor(() -> pages().size() == 1, 20));
        phone.back();
        assertTrue(phone.waitFor(() -> pages().size() == 3 && pages().get(2).equals("Detail B"), 20));
    }

    @Test
    public void callJsActionReachesTheNamedColumn() {
        phone.tap(APP + "columns.tropo");
        assertTrue(showsColumns());
        // The pages are first reported as rendered, before the action addresses a column.
        phone.loaded();
        // The params are URL-encoded JSON, {"js":"highlight()"}, sent to the column named detail.
        phone.tap("action://tropo/detail/call_js?params=%7B%22js%22%3A%22highlight()%22%7D");
        HtmlView detail = phone.webViews().get(2);
        assertTrue(phone.waitFor(() -> "javascript:highlight()".equals(shadowOf(detail).getLastLoadedUrl()), 10));
    }

    @Test
    public void pullRevalidatesAndStopsAlsoWhenTheColumnFails() throws Exception {
        phone.tap(APP + "columns.tropo");
        assertTrue(showsColumns());
        SwipeRefreshLayout pulled = phone.pull();
        assertTrue(phone.waitFor(() -> !pulled.isRefreshing(), 20));
        // The first pull revalidates the detail column, and the server's request log shows that
        // column's GET answered 304.
        assertTrue(phone.server.log.stream().anyMatch(line -> line.startsWith("GET " + APP + "detail-a.html 304")));
        // This link makes the detail column show the not-found page, and the second pull must
        // still stop refreshing.
        phone.tap(APP + "detail-missing.html");
        assertTrue(phone.waitFor(() -> pages().get(2).contains("The page was not found."), 20));
        phone.pull();
        assertTrue(phone.waitFor(() -> !pulled.isRefreshing(), 20));
    }

    @Test
    public void modalPageShowsOverThePageAndClosesWithBackOrItsAction() {
        phone.tap(APP + "modal.modaltropo");
        // A modal page adds a second web view over the first.
        assertTrue(phone.waitFor(() -> pages().size() == 2 && pages().get(1).startsWith("A modal page"), 20));
        phone.back();
        assertTrue(phone.waitFor(() -> pages().size() == 1, 10));
        assertTrue(pages().get(0).startsWith("Home"));
        phone.tap(APP + "modal.modaltropo");
        assertTrue(phone.waitFor(() -> pages().size() == 2, 20));
        // The layout manager's cancel_modal action closes the modal as back does, and must not
        // finish the activity.
        phone.tap("action://layoutmanager/cancel_modal");
        assertTrue(phone.waitFor(() -> pages().size() == 1, 10));
        assertFalse(phone.activity.isFinishing());
    }

    @Test
    public void modalWhoseDismissHasNoAnimationClosesWithBack() {
        // The second configured transition is changed in place, so that dismissing the modal runs
        // with no animation.
        JSONObject modal = Config.getArray("transitions").getJSONObject(1).getJSONObject("transition");
        modal.put("dismiss", new JSONObject("animation", "none", "direction", "bottom"));
        phone.tap(APP + "modal.modaltropo");
        assertTrue(phone.waitFor(() -> pages().size() == 2, 20));
        phone.back();
        assertTrue(phone.waitFor(() -> pages().size() == 1, 10));
    }

    @Test
    public void columnWithAnAdShowsThePlaceholderAd() {
        phone.tap(APP + "columns.tropo");
        assertTrue(showsColumns());
        HtmlView detail = phone.webViews().get(2);
        // The ad container is searched inside the detail web view. The wait passes once the
        // container holds a single TextView reading Ad.
        assertTrue(phone.waitFor(() -> {
            AdContainer container = Phone.find(detail, AdContainer.class);
            return container != null && container.getChildCount() == 1
                    && "Ad".contentEquals(((TextView) container.getChildAt(0)).getText());
        }, 10));
    }
}
