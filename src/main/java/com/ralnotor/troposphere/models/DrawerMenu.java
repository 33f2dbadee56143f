/*
 * Builds and runs the navigation drawer's menu from a JSON list of items. The constructor styles
 * the NavigationView from Config colors, and getImages requests every distinct icon URL through
 * WebCache. processResponse stores each icon by URL, and requestFinished and requestFailed count
 * down until createIcons rebuilds the menu. Each clickable item's menu id is its index in items,
 * which onNavigationItemSelected, setBadge and updateBadge use to map back to the JSON.
 * handleAction serves the "set_badge" and "reload" actions registered under "basementmenu", and a
 * "history.channel_changed" message checks the item whose name matches the channel.
 */
package com.ralnotor.troposphere.models;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import androidx.annotation.NonNull;
import com.google.android.material.R;
import com.google.android.material.navigation.NavigationView;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.views.BackgroundUpdateView;
import com.ralnotor.troposphere.views.BadgeText;

import java.util.HashMap;
import java.util.TreeSet;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Represents the drawer menu
 */

public class DrawerMenu implements WebCache.AsyncRequestListener,
    NavigationView.OnNavigationItemSelectedListener,
    ActionHandler {

    /**
     * The TAG
     */

    public static final String TAG = "DrawerMenu";

    /**
     * Menu items
     */

    private JSONArray items;

    /**
     * Menu item icons
     */

    private HashMap<String, Drawable> icons;

    /**
     * Number of loaded icons
     */

    private int iconCount;

    /**
     * A reference to DrawerLayout
     */

    private final DrawerLayout drawerLayout;

    /**
     * A reference to the navigation menu
     */

    private NavigationView navigationView;

    /**
     * A reference to NavigationManager
     */

    private final NavigationManager navigationManager;

    public DrawerMenu(JSONObject drawer, NavigationManager navigationManager,
        DrawerLayout drawerLayout, NavigationView navigationView) {

        this.items = drawer.getJSONArray("items");
        this.icons = new HashMap<>();
        this.navigationManager = navigationManager;
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;

        // Adds the optional bottom strip before any menu content exists, so it never depends on
        // icon loading.
        addBackgroundUpdateView(navigationView);

        // All fields are assigned above because getImages may call createIcons at once when no
        // item has an icon URL, and createIcons reads items, icons and navigationView.
        getImages();
        NotificationCenter.bind(this);

        navigationManager.addActionHandler("basementmenu", this);

        // One list serves both text and icon tint, so a checked or pressed item uses the selected
        // font color for its label and its icon, and any other item uses the normal font color.
        ColorStateList colorStateList = getItemTextColor();
        navigationView.setItemTextColor(colorStateList);
        navigationView.setItemIconTintList(colorStateList);
        navigationView.setItemBackground(getItemBackground());
        // Uses the same key and default as the normal item state in getItemBackground, so
        // unselected items blend into the drawer background.
        navigationView.setBackgroundColor(Config.optColor("basement_menu.background_color", "#FFFFFF"));
    }

    private void addBackgroundUpdateView(NavigationView navigationView) {
        // Without a "basement_menu.background_update" object, the drawer keeps its default layout.
        JSONObject config = (JSONObject) Config.opt("basement_menu.background_update");
        if (config == null) return;

        // The menu list gets a bottom margin equal to the strip's height, so its last items stay
        // above the 50dp strip pinned to the bottom.
        final int heightPX = Utils.dp2px(50);

        // design_navigation_view is the Material library's menu list inside NavigationView. The
        // cast assumes its parent lays it out with FrameLayout params.
        View navigationRecyclerView = navigationView.findViewById(R.id.design_navigation_view);
        FrameLayout.LayoutParams recyclerViewParams = (FrameLayout.LayoutParams) navigationRecyclerView.getLayoutParams();
        recyclerViewParams.bottomMargin = heightPX;
        navigationRecyclerView.setLayoutParams(recyclerViewParams);

        BackgroundUpdateView backgroundUpdateView = new BackgroundUpdateView(navigationView.getContext());
        backgroundUpdateView.setManager(navigationManager);

        FrameLayout.LayoutParams backgroundUpdateViewParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, heightPX);
        backgroundUpdateViewParams.gravity = Gravity.BOTTOM;

        navigationView.addView(backgroundUpdateView, backgroundUpdateViewParams);
    }

    private Drawable getItemBackground() {
        StateListDrawable selectedItemBackground = new StateListDrawable();
        int backgroundColor = Config.optColor("basement_menu.background_color", "#FFFFFF");
        int backgroundColorSelected = Config.optColor("basement_menu.item.background_color_selected", "#696969");

        ColorDrawable checked = new ColorDrawable(backgroundColorSelected);
        ColorDrawable pressed = new ColorDrawable(backgroundColorSelected);
        ColorDrawable normal = new ColorDrawable(backgroundColor);

        // StateListDrawable uses the first state that matches, so checked is tested before
        // pressed, and WILD_CARD must come last or it would match every state.
        selectedItemBackground.addState(new int[]{android.R.attr.state_checked}, checked);
        selectedItemBackground.addState(new int[]{android.R.attr.state_pressed}, pressed);
        selectedItemBackground.addState(StateSet.WILD_CARD, normal);

        return selectedItemBackground;
    }


    private ColorStateList getItemTextColor() {
        int fontColor = Config.optColor("basement_menu.item.font.color", "#696969");
        int fontColorSelected = Config.optColor("basement_menu.item.font.color_selected", "#ffffff");

        // Order matches colors below and works the same way as a first match. Checked and pressed
        // map to fontColorSelected, and everything else maps to fontColor.
        int[][] states = new int[][] {
            new int[]{android.R.attr.state_checked},
            new int[]{android.R.attr.state_pressed},
            StateSet.WILD_CARD
        };

        int[] colors = new int[] {fontColorSelected, fontColorSelected, fontColor};

        return new ColorStateList(states, colors);
    }

    private void setSelectedItemId(int id) {
        navigationView.setCheckedItem(id);
    }

    /**
     * Downloads images that are defined in {@link #items} map
     */

    private void getImages() {
        // The set drops duplicate URLs, so an icon shared by several items is requested once.
        // iconCount then equals the number of callbacks to expect.
        TreeSet<String> urls = new TreeSet<>();

        for (int i = 0, len = items.size(); i < len; i++) {
            JSONObject drawerItem = items.getJSONObject(i);

            String url = Utils.getAlternativeResourceUrl(drawerItem.opt("icon_image"), null);
            if (url != null) urls.add(url);

            String selectedUrl = Utils.getAlternativeResourceUrl(drawerItem.opt("icon_image_selected"), null);
            if (selectedUrl != null) urls.add(selectedUrl);
        }

        // With nothing to download, no callback will ever arrive, so the menu is built here.
        if (urls.isEmpty()) {
            createIcons();
            return;
        }

        iconCount = urls.size();
        icons = new HashMap<>(iconCount);

        WebCache cache = WebCache.getInstance();
        for (String url : urls) {
            // The TAG lets the "reload" action cancel requests still in flight through
            // cancelAll(TAG).
            cache.get(new CacheRequest(url, this)).setTag(TAG);
        }
    }

    /**
     * Called when an icon is downloaded
     */

    @Override
    public void requestFinished(CacheResponse cacheResponse) {
        // Each distinct URL decrements the count once, whether it loads or fails. For example,
        // with 3 URLs the menu is built after the third callback, in any order.
        iconCount--;
        if (iconCount <= 0) createIcons();
    }

    /**
     * Called when icon downloading failed
     */

    @Override
    public void requestFailed(CacheResponse cacheResponse) {
        // A failed icon still counts, so one bad URL does not block the menu. That item's
        // icons.get lookup returns null and it shows no icon.
        iconCount--;
        if (iconCount <= 0) createIcons();
    }

    /**
     * Not used
     */

    @Override
    public void onCancel() { }

    /**
     * Converts icon into a Drawable
     */

    @Override
    public void processResponse(CacheResponse response) {
        // Keys by the response URL, which createIcons resolves again from each item's icon fields
        // to look the drawable up.
        icons.put(response.getURL(), Utils.getDrawable(response));
    }

    /**
     * Populates {@link #navigationView} menu
     */

    private void createIcons() {
        int count = items.size();
        Menu menu = navigationView.getMenu();
        // The menu is rebuilt from scratch each time, so a repeated build cannot duplicate items.
        menu.clear();

        // Items go to the top-level menu until the first header item opens a group.
        SubMenu group = null;

        LayoutInflater inflater = LayoutInflater.from(navigationView.getContext());
        JSONObject config = (JSONObject) Config.opt("basement_menu.badge");

        for (int i = 0; i < count; i++) {
            JSONObject drawerItem = items.getJSONObject(i);
            String url = Utils.getAlternativeResourceUrl(drawerItem.opt("jump_url"));
            // An item without a resolvable jump_url becomes a non-clickable section header. Every
            // later item is added under it until the next header.
            if (url == null) {
                group = menu.addSubMenu(drawerItem.getString("label"));
                continue;
            }

            Drawable icon = null;
            url = Utils.getAlternativeResourceUrl(drawerItem.opt("icon_image"), null);
            if (url != null) icon = icons.get(url);

            url = Utils.getAlternativeResourceUrl(drawerItem.opt("icon_image_selected"), null);
            if (url != null) {
                Drawable selected = icons.get(url);
                // The selected image is used only if it actually loaded. Otherwise the item keeps
                // its plain icon without a state list.
                if (selected != null) {
                    StateListDrawable selectableDrawable = new StateListDrawable();
                    selectableDrawable.addState(new int[]{android.R.attr.state_checked}, selected);
                    selectableDrawable.addState(new int[]{android.R.attr.state_pressed}, selected);
                    selectableDrawable.addState(StateSet.WILD_CARD, icon);
                    icon = selectableDrawable;
                }
            }

            MenuItem item;

            if (group == null) {
                // The id is the item's index in items, so header indices are never used as ids.
                // All items share group 1 for exclusive checking.
                item = menu.add(1, i, 0, drawerItem.getString("label")).setIcon(icon);
            } else {
                item = group.add(1, i, 0, drawerItem.getString("label")).setIcon(icon);
            }

            BadgeText badge;
            // Each item gets its own inflated badge view, styled from the shared
            // "basement_menu.badge" config.
            View badgeContainer = inflater.inflate(com.ralnotor.troposphere.R.layout.drawer_item_badge, null);
            badge = (BadgeText) badgeContainer.findViewById(com.ralnotor.troposphere.R.id.badgeText);
            badge.setBadgeConfig(config);

            item.setActionView(badgeContainer);

            // Must follow setActionView, because updateBadge finds the item by id i and reads the
            // badge from its action view.
            updateBadge(i, drawerItem);

            item.setCheckable(true);

        }

        // Makes group 1 exclusive, so checking one item unchecks the previous one.
        menu.setGroupCheckable(1, true, true);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawers();
        item.setChecked(true);

        // Works because createIcons set each item's id to its index in items.
        JSONObject drawerItem = items.getJSONObject(item.getItemId());
        // Uses get, not opt, because only items with a jump_url can be selected.
        navigationManager.handleUrl(Utils.getAlternativeResourceUrl(drawerItem.get("jump_url")));

        NotificationCenter.postNotification(
            "basement_menu.select_item",
            "item_label",
            drawerItem.getString("label")
        );

        return true;
    }

    /**
     * Changes the selected menu item when channel is changed
     */

    @NotificationMethod(messages = {"history.channel_changed"})
    public void onHistoryChannelChange(NotificationCenter.AppMessage msg) {
        String channel = (String) msg.extra.get("channel");

        // Guards against a null items list, which then matches nothing.
        int len = items == null ? 0 : items.length();

        for (int i = 0; i < len; i++) {
            JSONObject item = items.getJSONObject(i);

            // Only the first item whose name equals the channel is checked. A null channel matches
            // nothing.
            if (item.optString("name").equals(channel)) {
                setSelectedItemId(i);
                return;
            }
        }
    }

    @Override
    public void handleAction(String action, JSONObject action_json, Object tag, NavigationManager.ActionRequestListener listener) {
        switch (action) {
            case "set_badge":
                // The listener is told OK before the badge is applied, and even if no item has
                // that name.
                CacheResponse.OK.notifyListener(listener);
                setBadge(action_json.getString("name"), action_json.optString("text", null));
                break;
            case "reload":
                // Stops pending icon requests from the old list before the countdown is restarted
                // for the new one.
                WebCache.getInstance().cancelAll(TAG);

                items = Config.getAsMap().searchJSONArray("basement_menu.items");
                icons.clear();
                // The old menu's ids index the old list, so it goes until createIcons builds the
                // new one.
                navigationView.getMenu().clear();

                // Rebuilds the menu either at once or after the new icons finish.
                getImages();
                CacheResponse.OK.notifyListener(listener);
                break;
            default:
                // Any other action is reported as not found.
                CacheResponse.NOT_FOUND.notifyListener(listener);
                break;
        }
    }

    private void setBadge(String name, String text) {
        int n = items == null ? 0 : items.length();
        for (int i = 0; i < n; i++) {
            JSONObject item_json = items.getJSONObject(i);
            if (item_json.optString("name").equals(name)) {
                // The text is saved into the item JSON. If the menu is not built yet (icons still
                // loading or a reload in progress), createIcons shows it later through
                // updateBadge.
                item_json.put("badge", text);
                if(navigationView.getMenu().size() == 0) return;

                updateBadge(i, item_json);
                return;
            }
        }
    }

    private void updateBadge(int i, JSONObject drawerItem) {
        // The item is found by id equal to its index, and its badge text is shown or cleared from
        // the item's "badge" field.
        MenuItem item = navigationView.getMenu().findItem(i);
        BadgeText badge = (BadgeText) item.getActionView().findViewById(com.ralnotor.troposphere.R.id.badgeText);
        badge.setBadge(drawerItem.optString("badge", null));
    }
}
