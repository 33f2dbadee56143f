/*
 * Main activity that boots the web-driven app, routes launch intents and deep links, and
 * dispatches back, menu, key, result and permission events to handlers that other code plugs in.
 * onCreate prepares Environment and NotificationCenter, and the base class then calls startApp.
 * startApp either extracts the databases or saves the launch data and initializes Config on a
 * background thread. firstJump builds the NavigationManager and, on the main thread, opens the
 * first URL and posts app.launch. Lifecycle events are published through NotificationCenter, and
 * the static handler is shared with other code for posting to the main thread.
 */
package com.ralnotor.troposphere;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import adservice.PlaceholderAdHandler;
import com.ralnotor.troposphere.cache.CacheIO;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.HardwareKeyListener;
import com.ralnotor.troposphere.interfaces.MenuHandler;
import com.ralnotor.troposphere.interfaces.PermissionHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.VideoClient;
import com.ralnotor.troposphere.utils.ViewServer;
import com.ralnotor.troposphere.views.VideoFixerLayout;

import java.util.ArrayList;

import org.jsonmap.JSONObject;

public class TroposphereActivity extends BaseActivity {
  private final static String TAG = "tropoActivity";

  /**
   * Static, and replaced with a new main-looper Handler each time an instance is constructed.
   */
  public static Handler handler;

  private NavigationManager navigationManager;
  private MenuHandler menuHandler;
  private BackHandler backHandler;
  private BackHandler modalBackHandler;
  private boolean foreground;
  private boolean initialized = false;
  /**
   * When set, the next onStart does not post app.launch_from_background. It is set on first start
   * and after a deep link in onNewIntent, whose events have already been posted.
   */
  private boolean skipLaunchFromBackgroundEvent;

  /**
   * Deep-link data saved at start-up and cleared once firstJump has used it.
   */
  private Uri param;

  private SparseArray<ActivityResultHandler> activityResultHandlers;
  private SparseArray<PermissionHandler> permissionHandlers;

  /**
   * Listeners grouped by key code; onKeyUp sends each key event to every listener in that key's
   * list.
   */
  private final SparseArray<ArrayList<HardwareKeyListener>> hardwareKeyListeners = new SparseArray<>();
  private VideoClient videoClient;
  private Menu menu;
  private WebChromeClient.CustomViewCallback callback;
  private Dialog videoDialog;
  private int orientation;
  private ActionBarDrawerToggle drawerToggle;
  private BroadcastReceiver connectivityListener;

  public TroposphereActivity() {
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // These must be set up before super.onCreate, because the base class calls startApp from
    // there, and startApp relies on them.
    Environment.getInstance();
    NotificationCenter.clear();
    NotificationCenter.bind(Environment.env);

    super.onCreate(savedInstanceState);
  }

  /**
   * Creates the request-code maps; result and permission callbacks read these maps, so init has to
   * run before any of them arrives.
   */
  void init() {
    if (initialized) {
      return;
    }

    activityResultHandlers = new SparseArray<>();
    permissionHandlers = new SparseArray<>();
    setContentView(layoutResId);
  }

  @Override
  public void startApp(){
    init();

    if (CacheIO.isDataValid()) {
      if(getSupportActionBar() != null){
        getSupportActionBar().setTitle("");
        supportInvalidateOptionsMenu();
      }

      Config.newInstance(this);

      // Suppresses the launch_from_background event from the onStart that immediately follows
      // creation.
      skipLaunchFromBackgroundEvent = true;

      param = getIntent().getData();
      // The data is taken off the intent, so later reads of getIntent().getData() do not process
      // the same deep link again.
      getIntent().setData(null);
      orientation = getResources().getConfiguration().orientation;

      Thread t = new Thread() {
        @Override
        public void run() {
          // The version check and cache clearing come before Config.init, so configuration is not
          // loaded from a cache left by another version.
          if(Utils.isVersionChanged()) {
            Utils.clearCache();
          }
          Config.init();
        }
      };
      t.start();

      if (Utils.isLoggingEnabled()) {
        ViewServer.get(this).addWindow(this);
      }
    } else {
      CacheIO.extractDatabases(this);
    }
  }

  /**
   * Works out the start URL before anything else. block_external_jumps forces it to null;
   * otherwise it comes from the intent and the saved deep link. The method stops if Config reports
   * an error or the NavigationManager did not initialize; otherwise the rest runs on the main
   * thread.
   */
  public void firstJump() {
    String url;
    if( Environment.env.optBoolean("block_external_jumps")) {
      url = null;
    }
    else {
      url = getJumpUrl(getIntent(), param);
    }

    if (Config.isError()) {
      return;
    }

    navigationManager = new NavigationManager(this);
    navigationManager.setAdHandler(new PlaceholderAdHandler());
    if (!navigationManager.isInitialized()) {
      return;
    }

    // Everything in this block touches views, so it is posted to the main-looper handler.
    handler.post(() -> {
      navigationManager.initLayoutManager();

      View view = findViewById(R.id.drawer_layout);
      if (view != null) {
        view.setBackgroundColor(Color.WHITE);
      }

      LayoutManager.clearParentView(TroposphereActivity.this.findViewById(R.id.expansion_layout));

      Intent intent = getIntent();
      if (intent == null) {
        intent = new Intent();
      }
      boolean fromPush = isJumpFromPush(intent);
      if (fromPush) {
        broadcastPushParams(intent, true);
      }

      if (param != null) {
        // Deep-link launches always report from_push as false, even when push extras were present.
        NotificationCenter.postNotification("app.launch",
            "deep_link_url", param.toString(),
            "deep_link", getDeepLink(param, url),
            "from_push", false);
      } else {
        NotificationCenter.postNotification("app.launch", "from_push", fromPush);
      }

      param = null;
      String firstUrl = url;
      if (firstUrl == null) {
        // When neither the intent nor the deep link gave a URL, the configured first_jump_url is
        // used instead.
        firstUrl = Utils.getAlternativeResourceUrl(Config.opt("first_jump_url"));
      }

      navigationManager.handleUrl(firstUrl);
      // A throwaway WebView supplies the platform's default user-agent string to the web cache.
      WebCache.setUserAgent(new WebView(this).getSettings().getUserAgentString());

      // The window background is removed 100 ms later, after the first content has had time to
      // draw.
      handler.postDelayed(() -> getWindow().setBackgroundDrawable(null), 100);
    });
  }

  @Override
  protected void onStart() {
    super.onStart();

    // A new receiver is made and registered on every start, and onStop unregisters it, so the two
    // calls stay paired.
    connectivityListener = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Environment.env.refreshInternetState();
      }
    };

    IntentFilter mNetworkStateChangedFilter = new IntentFilter();
    mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    mNetworkStateChangedFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    registerReceiver(connectivityListener, mNetworkStateChangedFilter);

    if (skipLaunchFromBackgroundEvent) {
      skipLaunchFromBackgroundEvent = false;
      return;
    }

    if (Config.isInitialized()) {
      NotificationCenter.postNotification("app.launch_from_background", "from_push",
          getIntent().hasExtra("jump_url"));
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    setIntent(intent);
    super.onNewIntent(intent);

    if( Environment.env.optBoolean("block_external_jumps")) {
      return;
    }

    // Called before the navigation check, so deep_link_jump_url in Environment is updated even
    // when the method returns early.
    String jumpUrl = getJumpUrl(intent, null);
    boolean fromPush = isJumpFromPush(intent);

    if (navigationManager == null || !navigationManager.isInitialized()) {
      return;
    }

    if (fromPush) {
      broadcastPushParams(intent, false);
    }

    if( intent.getData() != null ) {
      Uri uri = intent.getData();
      NotificationCenter.postNotification("app.launch_from_background",
          "deep_link_url", uri.toString(),
          "deep_link", getDeepLink(uri, jumpUrl),
          "from_push", fromPush);

      // The deep-link event has been posted here, so the next onStart skips its generic
      // background-launch event.
      skipLaunchFromBackgroundEvent = true;
    }

    if (TextUtils.isEmpty(jumpUrl)) {
      // if Troposphere was in background, and resumed with url scheme, then jump to first url
      if((intent.hasExtra("foreground") || intent.getData() != null) && !foreground) {
        String url = Config.getURL("first_jump_url");
        navigationManager.handleUrl(url);
      } else {
        return;
      }
    } else {
      navigationManager.handleUrl(jumpUrl);
    }
  }

  /**
   * True if any of the three push extras is a non-empty string.
   */
  private boolean isJumpFromPush(Intent intent) {
    String message = intent.getStringExtra("notification_message");
    String jumpFromMessage = intent.getStringExtra("notification_message_jump_url");
    String jumpUrl = intent.getStringExtra("jump_url");
    return !TextUtils.isEmpty(message)
        || !TextUtils.isEmpty(jumpFromMessage)
        || !TextUtils.isEmpty(jumpUrl);
  }

  /**
   * Stores the resolved push jump URL in Environment. It then posts the raw extras and an open
   * event, named foreground when colddBoot is true (from firstJump) and background when it is
   * false (from onNewIntent).
   */
  private void broadcastPushParams(Intent intent, boolean colddBoot) {
    if (intent == null) {
      return;
    }

    String message = intent.getStringExtra("notification_message");
    String jumpFromMessage = intent.getStringExtra("notification_message_jump_url");
    String jumpUrl = intent.getStringExtra("jump_url");

    if (jumpUrl != null) {
      jumpUrl = Utils.realUrl(jumpUrl, Config.getInitialUrl());
      Environment.env.put("deep_link_jump_url", jumpUrl);
    }

    NotificationCenter.postNotification("app.received_push_notification", getExtrasAsJson(intent));
    NotificationCenter.postNotification(
        colddBoot ? "push_notification.open.foreground" : "push_notification.open.background",
        "notification_message", message,
        "notification_message_jump_url", jumpFromMessage);
  }

  /**
   * Returns null when the intent has no extras. Otherwise it copies every extra, key by key, into
   * a new JSON object.
   */
  private JSONObject getExtrasAsJson(Intent intent) {
    if (intent.getExtras() == null) {
      return null;
    }
    Bundle extras = intent.getExtras();
    JSONObject result = new JSONObject();
    for (String key : extras.keySet()) {
      result.put(key, extras.get(key));
    }
    return result;
  }


  @Override
  protected void onStop(){

    // The video is closed before the activity stops, so its callback is told the custom view was
    // hidden.
    if (videoClient != null) {
      hideVideo();
    }

    super.onStop();
    NotificationCenter.postNotification("app.exit_to_background");

    unregisterReceiver(connectivityListener);
    connectivityListener = null;
  }

  @Override
  public void finish() {
    NotificationCenter.postNotification("app.exit");
    // NotificationCenter is cleared after app.exit is posted, so listeners still receive that last
    // event.
    NotificationCenter.clear();
    super.finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Posts only on a real change from the stored value. For example, stored portrait and new
    // landscape posts "landscape"; any value other than portrait is reported as landscape.
    if (newConfig.orientation != orientation) {
      NotificationCenter.postNotification("app.orientation_changed", "orientation",
          newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
      orientation = newConfig.orientation;
    }
  }

  @Override
  public void onBackPressed() {
    onBackPressed("Hardware");
  }

  /**
   * Checks in priority order: an open video is closed first. A jump in progress swallows the
   * press. In modal mode the modal back handler runs, or else a dismissable modal is removed. Only
   * when none of these apply is navigation_bar.back posted and the page back handler called.
   */
  private void onBackPressed(String source) {
    if (videoClient != null) {
      hideVideo();
      return;
    }

    if (navigationManager != null) {
      if (navigationManager.isJumping()) {
        return;
      }
      final LayoutManager lm = navigationManager.getLayoutManager();
      if (lm != null && lm.isModalMode()) {
        if (modalBackHandler != null) {
          modalBackHandler.backPressed();
        } else if (navigationManager != null
            && navigationManager.isModalDismissable()) {
          navigationManager.getLayoutManager().removeModal();
        }
        return;
      }
    }

    NotificationCenter.postNotification("navigation_bar.back", "source", source);

    if (backHandler != null) {
      backHandler.backPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true on every path, so selected items are always marked as handled here.
    if (navigationManager == null) {
      return true;
    }

    if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
      NotificationCenter.postNotification("navigation_bar.menu");
      return true;
    }

    if (item.getItemId() == android.R.id.home) {
      // The Up button goes through the same back logic, tagged "Navigation Bar"; while a jump is
      // in progress it is only consumed.
      if (!navigationManager.isJumping()) {
        onBackPressed("Navigation Bar");
        return true;
      } else {
        return true;
      }
    }

    if (menuHandler != null) {
      menuHandler.menuItemSelected(item);
    }
    return true;
  }

  @Override
  public boolean onMenuOpened(int featureId, Menu menu) {
    if (menuHandler != null) {
      menuHandler.menuOpened(menu);
    }
    return super.onMenuOpened(featureId, menu);
  }

  @Override
  public synchronized boolean onCreateOptionsMenu(final Menu menu) {
    // The menu is kept so that a handler set later through setMenuHandler can still fill it.
    this.menu = menu;

    if (menuHandler != null) {
      menuHandler.createOptionsMenu(this.menu);
    }

    return true;
  }

  public synchronized void setMenuHandler(final MenuHandler menuHandler) {
    this.menuHandler = menuHandler;
    if (menu != null && menuHandler != null) {
      menuHandler.createOptionsMenu(menu);
    }
  }

  public void setBackHandler(final BackHandler handler) {
    backHandler = handler;
  }

  public synchronized void showVideo(View view, VideoClient videoClient, WebChromeClient.CustomViewCallback callback) {
    // On Amazon devices the video view is wrapped in a VideoFixerLayout before it is shown.
    if(Utils.isAmazonDevice()) {
      view = new VideoFixerLayout(this, view);
    }
    videoDialog = new Dialog(this, R.style.ModalView);
    videoDialog.setContentView(view);

    this.callback = callback;
    this.videoClient = videoClient;

    videoDialog.show();
  }

  public synchronized void hideVideo() {

    // callback is set in showVideo together with videoClient, so it is present whenever
    // videoClient is not null.
    if (videoClient != null) {
      videoClient.clear();
      callback.onCustomViewHidden();
      videoClient = null;
    }

    if (videoDialog != null) {
      videoDialog.dismiss();
      videoDialog = null;
    }
  }

  @Override
  public void setRequestedOrientation(int requestedOrientation) {
    // Whatever value is passed in, the requested orientation becomes unspecified.
    super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /**
   * Adding the same listener twice puts two entries in the key's list, so it is called twice for
   * each key press.
   */
  public synchronized void registerHardwareKeyListener(int keyCode, HardwareKeyListener handler) {
    ArrayList<HardwareKeyListener> keyListenerList = hardwareKeyListeners.get(keyCode);
    if (keyListenerList == null) {
      keyListenerList = new ArrayList<>();
      hardwareKeyListeners.put(keyCode, keyListenerList);
    }
    keyListenerList.add(handler);
  }

  public boolean isPrestitialAllowed() {
    SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
    // Defaults to true when the preference has never been written.
    return sp.getBoolean("prestitials_enabled", true);
  }

  public void setPrestitialAllowed(boolean allowed) {
    SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
    sp.edit().putBoolean("prestitials_enabled", allowed).apply();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
    // The back key is handled on key-up and always consumed, with source "Hardware". A registered
    // key is consumed after all of its listeners have run.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onBackPressed();
      return true;
    }
    final ArrayList<HardwareKeyListener> handlers = hardwareKeyListeners.get(keyCode);
    if (handlers != null) {
      for (HardwareKeyListener handler : handlers) {
        handler.onHardwareKey(keyCode);
      }
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Query parameters missing from the URI are passed to Utils.json as null values.
   */
  private static JSONObject getDeepLink(Uri uri, String jumpUrl) {
    return Utils.json("query_params", Utils.json(
        "jump_url",        jumpUrl,
        "campaign_code",   uri.getQueryParameter("campaign_code"),
        "campaign_medium", uri.getQueryParameter("campaign_medium"),
        "campaign_source", uri.getQueryParameter("campaign_source"),
        "campaign_content", uri.getQueryParameter("campaign_content")
    ));
  }

  /**
   * Clears deep_link_jump_url first. A jump_url extra is resolved against the initial URL. A
   * jump_url query parameter on the given URI, or else on the intent's data, then overrides it.
   * For example, if both the extra and the query parameter are present, the query value is
   * returned and stored.
   */
  private static String getJumpUrl(Intent intent, Uri uri) {
    String url = null;
    Environment.env.put("deep_link_jump_url", null);

    if (intent.hasExtra("jump_url")) {
      url = intent.getExtras().getString("jump_url");
      url = Utils.realUrl(url, Config.getInitialUrl());
      Environment.env.put("deep_link_jump_url", url);
    }

    if (uri == null) {
      uri = intent.getData();
    }
    if (uri != null && uri.getQueryParameter("jump_url") != null) {
      url = Utils.realUrl(uri.getQueryParameter("jump_url"), Config.getInitialUrl());
    }
    Environment.env.put("deep_link_jump_url", url);

    return url;
  }

  public void setDrawerToggle(ActionBarDrawerToggle toggle) {
    drawerToggle = toggle;
  }

  @Override
  protected void onPause() {
    super.onPause();
    foreground = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    foreground = true;
  }

  public boolean isForeground() {
    return foreground;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Handlers are looked up by request code, and addActivityResultHandler replaces any handler
    // already stored for the same code. Codes with no handler go to the default implementation.
    final ActivityResultHandler handler = activityResultHandlers.get(requestCode);
    if (handler != null) {
      handler.onActivityResult(requestCode, resultCode, data);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    final PermissionHandler handler = permissionHandlers.get(requestCode);
    if (handler != null) {
      handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  public void addActivityResultHandler(final int requestCode, final ActivityResultHandler handler) {
    activityResultHandlers.put(requestCode, handler);
  }

  public void clearResultHandler(final int requestCode) {
    activityResultHandlers.remove(requestCode);
  }

  public void addPermissionHandler(final int requestCode, final PermissionHandler handler) {
    permissionHandlers.put(requestCode, handler);
  }

  public void setModalBackHandler(BackHandler handler) {
    modalBackHandler = handler;
  }
}
