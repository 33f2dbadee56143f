/*
 * Uses the library's public pieces the way outside code would, supplying the caller's side in each
 * test. These pieces are the web view's full-screen video and location prompts, custom views'
 * measuring and layout, key and menu handlers, binding adapters, a controller with its mod, and
 * the search result model. Callbacks append to the events list, and each test then compares that
 * list or the resulting view state with exact expected values. The NavigationManager is read from
 * the activity's private field, so these tests share the app's live navigation state.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.MenuHandler;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.sample.Mod;
import com.ralnotor.troposphere.sample.SampleController;
import com.ralnotor.troposphere.utils.BindingAdapters;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.ControllerDelegate;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AnimatedSearchBar;
import com.ralnotor.troposphere.views.BadgeButton;
import com.ralnotor.troposphere.views.ModalLayout;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The parts offered to other code, each with the caller's part supplied here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfferedPartsTest extends StartedApp {
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void fullScreenVideoShowsInADialogThatBackHides() {
        FrameLayout video = new FrameLayout(phone.activity);
        WebChromeClient client = shadowOf(phone.mainWebView()).getWebChromeClient();
        // The callback records "hidden" only when the full-screen view is dismissed.
        client.onShowCustomView(video, () -> events.add("hidden"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The video view is placed as the first child of the dialog's content frame, as the same
        // instance.
        assertSame(video, ((FrameLayout) dialog.findViewById(android.R.id.content)).getChildAt(0));
        // Back must close the dialog and fire the hide callback exactly once.
        phone.back();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("hidden"), events);
    }

    @Test
    public void locationPromptAsksTheUserAndKeepsNoGrant() {
        WebChromeClient client = shadowOf(phone.mainWebView()).getWebChromeClient();
        // The callback records origin, allow and retain joined by spaces.
        client.onGeolocationPermissionsShowPrompt("http://content.example", (origin, allow, retain) -> events.add(origin + " " + allow + " " + retain));
        assertEquals("http://content.example wants to use your location. [Allow] [Deny]", phone.dialog());
        // Denying must report allow false and retain false, so the page gets no stored grant.
        phone.button("Deny");
        assertTrue(phone.waitFor(() -> !events.isEmpty(), 5));
        assertEquals(List.of("http://content.example false false"), events);
    }

    @Test
    public void offeredViewsKeepTheirStyleAndPlaceTheirChildrenInTheirOwnBounds() {
        // Built with null attributes, the button still gets a background.
        assertNotNull(new BadgeButton(phone.activity, null).getBackground());
        ModalLayout modal = new ModalLayout(phone.activity);
        modal.setPercentageWidth(80);
        View content = new View(phone.activity);
        modal.addView(content);
        // With an exact width of 500 and setPercentageWidth(80), the child is measured at 500 × 80
        // / 100 = 400.
        modal.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        assertEquals(400, content.getMeasuredWidth());
        AnimatedSearchBar bar = new AnimatedSearchBar(phone.activity);
        View search = new View(phone.activity);
        search.setId(R.id.search);
        View cancel = new View(phone.activity);
        cancel.setId(R.id.cancel);
        bar.addView(search);
        bar.addView(cancel);
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        // The bar is laid out from 100 to 500, yet its search child runs from 0 to 400. Children
        // are placed in the bar's own coordinates and the search view fills the full width of 400.
        bar.layout(100, 0, 500, 50);
        assertEquals(List.of(0, 400), List.of(search.getLeft(), search.getRight()));
    }

    @Test
    public void registeredHandlersReceiveTheirEvents() {
        // The listener is registered for one key code and receives that code on the key-up
        // dispatched next.
        phone.activity.registerHardwareKeyListener(KeyEvent.KEYCODE_VOLUME_UP, keyCode -> events.add("key " + keyCode));
        phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // The handler adds a menu item with id 7, and its selection callback records that id.
        phone.activity.setMenuHandler(new MenuHandler() {
            @Override
            public void createOptionsMenu(Menu menu) {
                menu.add(0, 7, 0, "Share");
            }

            @Override
            public void menuOpened(Menu menu) {
            }

            @Override
            public void menuItemSelected(MenuItem item) {
                events.add("menu " + item.getItemId());
            }
        });
        // The menu click comes only after an idle, and the expected order puts the key event first
        // and then the menu selection.
        phone.idle(1);
        assertTrue(shadowOf(phone.activity).clickMenuItem(7));
        assertEquals(List.of("key " + KeyEvent.KEYCODE_VOLUME_UP, "menu 7"), events);
    }

    /** A controller of the caller's, holding the jump's resources. */
    public static class Page extends BaseController<View> {
        public Page(NavigationManager manager, JSONObject resources) {
            super(manager);
            mResources = resources;
        }
    }

    @Test
    public void bindingAdaptersSetViewsFromTheJumpResourcesAndDropAnEarlierImageLoad() {
        // The resources give header.title a string and header.padding a four-number array.
        Page page = new Page(ReflectionHelpers.getField(phone.activity, "navigationManager"),
                new JSONObject("header", new JSONObject("title", "Today", "padding", new JSONArray().put(1).put(2).put(3).put(4))));
        TextView title = new TextView(page);
        // The second argument is a dotted path into the controller's resources.
        BindingAdapters.setResourceText(title, "header.title");
        assertEquals("Today", title.getText().toString());
        BindingAdapters.setResourcePadding(title, "header.padding");
        // The array [1, 2, 3, 4] maps its fourth number to the left edge and its first three
        // numbers to top, right and bottom. Each number is converted with dp2px.
        assertEquals(List.of(Utils.dp2px(4), Utils.dp2px(1), Utils.dp2px(2), Utils.dp2px(3)),
                List.of(title.getPaddingLeft(), title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom()));
        ImageView image = new ImageView(page);
        BindingAdapters.setImageUrl(image, "http://content.example/app/home.png", false);
        // The image's tag holds its current cache request. Loading a different URL into the same
        // view must cancel the earlier request.
        CacheRequest first = (CacheRequest) image.getTag();
        BindingAdapters.setImageUrl(image, "http://content.example/app/home.png?again", false);
        assertTrue(first.isCanceled());
    }

    @Test
    public void modControllerGetsTheModOfItsPackageFilledFromItsConfig() throws Exception {
        NavigationManager manager = ReflectionHelpers.getField(phone.activity, "navigationManager");
        JSONArray controllers = Config.getArray("controllers");
        int bookmarks = 0;
        // Scans the controllers config array for the index of the entry whose class_name is
        // Bookmarks, and init receives that index.
        while (!"Bookmarks".equals(controllers.getJSONObject(bookmarks).getString("class_name"))) {
            bookmarks++;
        }
        SampleController controller = new SampleController(manager);
        controller.init(bookmarks);
        Mod mod = controller.getMod();
        // The mod points back to the controller that created it, and its base URL comes from that
        // controller's config entry.
        assertSame(controller, mod.getController());
        assertEquals("http://content.example/app/", mod.getBaseUrl());
        // The delegate must hand out the same activity and layout manager that the navigation
        // manager holds.
        ControllerDelegate<SampleController> delegate = new ControllerDelegate<>(controller);
        assertSame(phone.activity, delegate.getActivity());
        assertSame(manager.getLayoutManager(), delegate.getLayoutManager());
    }

    @Test
    public void searchHitBecomesAResultRow() {
        // The constructor takes alternating keys and values, so these are the layout settings the
        // result row reads: margins, padding, icon size and fonts.
        JSONObject settings = new JSONObject("resultItemVerticalPadding", 4, "resultItemLabelLeftMargin", 8,
                "resultItemLabelRightMargin", 8, "resultItemLabelBottomMargin", 2, "resultItemFont", new Font(null),
                "resultItemIconBorderWidth", 1, "resultItemIconWidth", 24, "resultItemIconHeight", 24,
                "resultItemDateLabelLeftMargin", 8, "resultItemDateLabelRightMargin", 8, "resultItemDateLabelBottomMargin", 2,
                "dateLabelFont", new Font(null));
        // The hit gives a relative _id and a source holding the title and a date.
        JSONObject hit = new JSONObject("{\"_id\": \"second.html\", \"_source\": {\"title\": \"Second page\", \"date\": 86400}}");
        ClinadMenuSearchModel model = ClinadMenuSearchModel.getInstance();
        // The model is a shared singleton, so it is cleared before this hit is added and rebuilt
        // before a row is asked for.
        model.clear();
        model.addItemToStruct(new ClinadMenuSearchModel.ClinadMenuSearchResultItem(new ColorDrawable(Color.WHITE), settings, hit,
                "http://content.example/app/", null));
        model.rebuild();
        View row = model.getView(0, null, new ListView(phone.activity));
        assertEquals("Second page", ((TextView) row.findViewById(R.id.text)).getText().toString());
        // A hit that carries a date shows the date label.
        assertEquals(View.VISIBLE, row.findViewById(R.id.date).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.right_icon_parent).getVisibility());
        // The item's URL is the base URL passed in with the hit's _id appended.
        assertEquals("http://content.example/app/second.html", ((ClinadMenuSearchModel.ClinadMenuSearchItem) model.getItem(0)).getUrl());
    }
}
