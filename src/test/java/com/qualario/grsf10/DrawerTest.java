/*
 * Robolectric tests of the navigation drawer menu. They cover its items and submenu, jumping and
 * closing on selection, the basement_menu.select_item notification, badges, rebuilding on reload
 * and the strip message. Items are found by title in the menu of the navigation view, and badges
 * are read from each item's action view.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;

import java.util.List;
import java.util.stream.Collectors;

import org.jsonmap.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest extends StartedApp {
    /**
     * Fetched again before each test, from the activity that test started with.
     */
    private Menu menu;
    private NotificationCenter.AppMessage selected;

    @Before
    public void onTheFirstPage() throws Exception {
        menu = ((NavigationView) phone.activity.findViewById(R.id.navigation_view)).getMenu();
    }

    private MenuItem item(String label) {
        // Returns null when no item has the label, which the waits below rely on while the menu is
        // still building.
        return Phone.drawerItems(menu).stream().filter(i -> label.contentEquals(i.getTitle())).findFirst().orElse(null);
    }

    private String badge(String label) {
        // The badge text sits in the badgeText view of the item's action view.
        return ((TextView) item(label).getActionView().findViewById(R.id.badgeText)).getText().toString();
    }

    /**
     * Registered by name in the first test, so it must stay public with one AppMessage parameter.
     */
    public void onSelect(NotificationCenter.AppMessage message) {
        selected = message;
    }

    @Test
    public void drawerItemJumpsClosesTheDrawerAndIsPosted() throws Exception {
        // The icon is loaded after the item appears, so the wait covers both.
        assertTrue(phone.waitFor(() -> item("Home") != null && item("Home").getIcon() != null, 10));
        List<String> labels = Phone.drawerItems(menu).stream().map(i -> i.getTitle().toString()).collect(Collectors.toList());
        // Labels come in the menu's order, with the Pages submenu entry first.
        assertEquals(List.of("Pages", "Home", "Second", "Columns"), labels);
        assertTrue(item("Pages").hasSubMenu());
        NotificationCenter.addObserver(this, "basement_menu.select_item", "onSelect");
        DrawerLayout drawer = phone.activity.findViewById(R.id.drawer_layout);
        // The home button is expected to open the drawer from the start edge.
        phone.home();
        assertTrue(phone.waitDrawn(() -> drawer.isDrawerOpen(GravityCompat.START), 5));
        menu.performIdentifierAction(item("Second").getItemId(), 0);
        assertTrue(phone.shows("The second page"));
        assertTrue(phone.waitDrawn(() -> !drawer.isDrawerOpen(GravityCompat.START), 5));
        // The notification names the chosen item in its item_label extra.
        assertEquals("Second", selected.extra.get("item_label"));
    }

    @Test
    public void channelChecksItsItemBadgesShowAndReloadRebuildsTheMenu() {
        phone.tap("http://content.example/app/second.html");
        // Showing a page checks the drawer item for it.
        assertTrue(phone.waitFor(() -> item("Second").isChecked(), 20));
        // The params are the URL-encoded JSON naming the home item and badge text 3.
        phone.tap("action://basementmenu/set_badge?params=%7B%22name%22%3A%22home%22%2C%22text%22%3A%223%22%7D");
        assertTrue(phone.waitFor(() -> "3".equals(badge("Home")), 10));
        MenuItem before = item("Home");
        phone.tap("action://basementmenu/reload");
        // Reload builds new MenuItem objects, so the item must differ from the one held before.
        assertTrue(phone.waitFor(() -> item("Home") != null && item("Home") != before, 10));
        // The badge set before the reload is shown again on the rebuilt item.
        assertEquals("3", badge("Home"));
    }

    @Test
    public void reloadedListTakesTapsAndBadgesOnlyOnceItsMenuIsBuilt() {
        assertTrue(phone.waitFor(() -> item("Home") != null && item("Home").getIcon() != null, 10));
        // Inserts a third item into the config, with an icon URL not yet fetched.
        Config.getArray("basement_menu.items").add(2, new JSONObject("label", "News", "name", "news",
                "jump_url", "http://content.example/app/columns.tropo", "icon_image", "http://content.example/app/home.png?news"));
        // Both actions run at once, as a page's do, before the new icon arrives.
        NavigationManager manager = ReflectionHelpers.getField(phone.activity, "navigationManager");
        manager.handleUrl("action://basementmenu/reload");
        // A tap on identifier 2 just after reload is not handled while the menu is rebuilt.
        assertFalse(menu.performIdentifierAction(2, 0));
        // The badge for columns is asked for before the rebuilt menu exists. It must still show
        // once the menu is built with News.
        manager.handleUrl("action://basementmenu/set_badge?params=%7B%22name%22%3A%22columns%22%2C%22text%22%3A%225%22%7D");
        assertTrue(phone.waitFor(() -> item("News") != null && "5".equals(badge("Columns")), 10));
    }

    @Test
    public void stripMessageWithoutTextTakesTheStripBackToItsStatus() {
        NavigationView drawer = phone.activity.findViewById(R.id.navigation_view);
        // A message with rich_text shows the text in the subtitle view.
        NotificationCenter.postNotification("basement_menu.display_message", "rich_text", "Read the news");
        assertTrue(phone.waitFor(() -> "Read the news".contentEquals(((TextView) drawer.findViewById(R.id.subtitle)).getText()), 5));
        // Without text, the strip goes back to showing its title view.
        NotificationCenter.postNotification("basement_menu.display_message");
        assertTrue(phone.waitFor(() -> drawer.findViewById(R.id.title).getVisibility() == View.VISIBLE, 5));
    }
}
