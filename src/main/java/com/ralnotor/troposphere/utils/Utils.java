/*
 * Static helpers shared across the app: network and storage checks, cache and version
 * housekeeping, image decoding into density-scaled drawables, URL resolution and placeholder
 * rewriting, JSON and map conversion, user account lookups in local storage, header parsing,
 * fonts, spans, animations and hashing. Screen metrics, density, device type, config URL patterns
 * and the project name and version are read lazily into static fields on first use, through
 * BaseApp.getInstance(), which must already be ready when the class loads because the keyboard
 * threshold is computed then. A typical image path runs from a list of candidate paths through
 * getAlternativeResourceUrl, which filters them and picks a density variant, to realUrl for
 * resolution and rewriting, then to getDrawable, which reads WebCache and scales the bitmap. UI
 * work started on other threads is posted to TroposphereActivity.handler.
 */
package com.ralnotor.troposphere.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import androidx.annotation.NonNull;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.Defines;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.iab.Base64;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;
import org.jsonmap.JSONTokener;
import org.jsonmap.ValueResolver;

@SuppressLint("DefaultLocale")
public class Utils {
	/**
	 * Addresses on the localstorage host, the same scheme getUserLicense and getUserId pass to
	 * Localstorage.get; USER_DATA_LOCATION equals the current-user path those methods build for
	 * the default project name.
	 */
	public static final String BOOKMARKS_URL = "http://localstorage/user/bookmarks";
	public static final String USER_DATA_LOCATION = "http://localstorage/haymarket/user/current.json";
	private static final String TAG = "utils";

	/**
	 * Computed while the class loads, so BaseApp.getInstance() must already return the
	 * application, and dp2px fills the density cache as a side effect. At densityDpi 480 this is
	 * 100 * 480 / 160 = 300 px.
	 */
	public static final int KEYBOARD_VISIBILIT_TRESHOLD = dp2px(100);
	public static final Typeface DROID_SANS_BOLD = Typeface.create("Droid Sans Bold", Typeface.BOLD);
	public static final Typeface DROID_SANS = Typeface.create("Droid Sans", Typeface.NORMAL);
	/**
	 * Lazily filled caches: each getter checks for null (or zero for currentDensity) and computes
	 * once. Apart from setRegion clearing configPatterns, nothing here resets them.
	 */
	private static String availableDir;

	private static JSONObject configPatterns;
	private static Float densityScale;
	private static int currentDensity;
	private static DisplayMetrics metrix;

	private static Boolean tablet;

	private static String deviceType;
	private static Boolean permanentMenuKey;
	
	static {
		// Installs a process-wide hook on the JSON library. It resolves objects that carry a
		// "$var" key to one of their variants, turns resource references into URLs through
		// getAlternativeResourceUrl, and converts dp values through dp2px. It is set once, when
		// Utils is first loaded.
		JSONObject.valueResolver = new ValueResolver() {
			@Override
			public Object resolve(JSONObject obj) {
				// Looks up the environment value named by "$var", lowercases it and uses it as a
				// key into the same object; no environment value or no matching key gives
				// "$default". Example: {"$var":"device","tablet":2,"$default":1} gives 2 when the
				// environment value is "Tablet" and 1 when it is "Phone".
				String key = obj.getString("$var");
				Object fromEnv = Environment.env.search(key);
				if (fromEnv == null) {
					return obj.opt("$default");
				}
				String envKey = fromEnv.toString().toLowerCase();

				return obj.has(envKey) ? obj.get(envKey) : obj.opt("$default");
			}
			
			@Override
			public String realUrl(Object obj, String baseUrl) {
				return Utils.getAlternativeResourceUrl(obj, baseUrl);
			}
			
			@Override
			public int dpx2px(int dpx) {
				return Utils.dp2px(dpx);
			}
		};
	}
	
	/**
	 * Returns true when any of three checks passes: the mobile network, Wi-Fi through
	 * isWiFiConnected, or the active network is connected or connecting. Any exception, such as a
	 * missing service, counts as offline.
	 */
	public static boolean isInternetAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) BaseApp.getInstance().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			boolean isConnected = mobileNetwork != null && mobileNetwork.isConnectedOrConnecting();
			isConnected = isConnected || isWiFiConnected();
			isConnected = isConnected || activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			return isConnected;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isWiFiConnected() {
		try {
			ConnectivityManager connManager = (ConnectivityManager) BaseApp.getInstance().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return wifi != null && wifi.isConnectedOrConnecting();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Wi-Fi wins over mobile when both are up. An active network of another type, which
	 * isInternetAvailable accepts, is reported here as "none".
	 */
	public static String getInternetType() {
		try {
			if(isWiFiConnected()) {
				return "wifi";
			} else {
				ConnectivityManager connManager = (ConnectivityManager) BaseApp.getInstance().getSystemService(
						Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if(mobile == null || !mobile.isConnectedOrConnecting()) {
					return "none";
				}
				return "carrier_network";
			}
		} catch (Exception e) {
			return "none";
		}
	}

	/**
	 * Computed once and cached. It is the app's folder under external storage when that storage is
	 * mounted and read permission is granted, and otherwise the internal files directory. Both
	 * branches end in "/", which getOldDatabaseDir and getChangesetsDir rely on when they append
	 * sub-folder names. The choice is not revisited if storage or permission changes later.
	 */
	public static String getAvailableDir() {
		if (availableDir == null) {
			String dir;
			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())
					&& BaseApp.getInstance().checkCallingOrSelfPermission(
							"android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
				dir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
						+ BaseApp.getInstance().getPackageName() + "/";
			} else {
				dir = BaseApp.getInstance().getFilesDir().getAbsolutePath();
				if (!dir.endsWith("/")) {
					dir = dir + "/";
				}
			}
			(new File(dir)).mkdirs();
			availableDir = dir;
		}
		return availableDir;
	}

	public static String getOldDatabaseDir() {
		return getAvailableDir() + "db/";
	}
	
	static String getChangesetsDir() {
		return getAvailableDir() + "changesets/";
	}
	
	/**
	 * The stored version is saved only after the wipe succeeds. An exception in clearDB therefore
	 * leaves the old value in place, and isVersionChanged keeps reporting the change.
	 */
	public static void clearCache() {
		try {
			clearDB();
			saveVersion();
		} catch (Exception e) {
			TropoLogger.e(TAG, e, "Initialization interrupted");
		}
	}

	private static void clearDB() throws Exception {
		// The databases directory is found by asking for the path of a placeholder database name
		// and taking its parent; no file of that name is created.
		File dir = BaseApp.getInstance().getDatabasePath("dummy").getParentFile();
		dir.mkdirs();

		// Remove old files only if there are any: changesets/*
		File changesetsDir = new File(getChangesetsDir());
		if (changesetsDir.exists()) {
			File[] listFiles = changesetsDir.listFiles();
			for (File file : listFiles) {
				file.delete();
			}
		}

		// Remove old database files: db/*
		File oldDir = new File(getOldDatabaseDir());
		// Because mkdirs runs before the exists check, the listing below also runs on first use,
		// over an empty directory.
		oldDir.mkdirs();
		if (oldDir.exists()) {
			File[] listFiles = oldDir.listFiles();
			for (File file : listFiles) {
				file.delete();
			}
		}

		// Remove web cache files and *.sqlite files from the databases directory
		for (File file : dir.listFiles()) {
			String name = file.getName();
			// Matching is by substring and suffix: any name containing "webcache_" anywhere, and
			// any name ending in "sqlite" with or without a dot, is removed. Other files in the
			// databases folder stay.
			if (name.contains("webcache_") || name.endsWith("sqlite")) {
				boolean deleted = file.delete();
				if (isLoggingEnabled()) {
					TropoLogger.v(TAG, "deleted: %b -> %s", deleted, file.getPath());
				}
			}
		}
	}

	public static Drawable getDrawable(final String urlStr) {
		return getDrawable(urlStr, null);
	}
	
	/**
	 * A null URL gives null without touching WebCache; otherwise the response WebCache returns for
	 * the URL is decoded by the CacheResponse overload.
	 */
	public static Drawable getDrawable(final String urlStr, HashMap<String, Object> options) {
		if (urlStr == null) {
			return null;
		}

		return getDrawable(WebCache.getInstance().get(urlStr), options);
	}
	
	public static Drawable getDrawable(CacheResponse response) {
		return getDrawable(response, null);
	}
	
	/**
	 * Decodes the response bytes and picks the drawable type in this order: a bitmap carrying a
	 * compiled nine-patch chunk; a URL ending in "9.png", converted by Png2NinePatchConverter; a
	 * "fill_mode" option of "ninepatch" (same conversion) or "tile" (repeating bitmap); and
	 * otherwise a plain bitmap. A failed conversion falls through to the next choice. Every bitmap
	 * result goes through scaleBitmapToDensity, and running out of memory yields null rather than
	 * an error.
	 */
	public static Drawable getDrawable(CacheResponse response, HashMap<String, Object> options) {
		try {
			if (response == null || !response.isValid()) {
				return null;
			}
			byte[] data = response.getData();

			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				return null;
			}
			String urlStr = response.getURL();
			
			byte[] chunk = bitmap.getNinePatchChunk();
			boolean result = NinePatch.isNinePatchChunk(chunk);
			if (result) {
				return new NinePatchDrawable(BaseApp.getInstance().getResources(), scaleBitmapToDensity(bitmap), chunk, new Rect(), urlStr);
			} else if (response.getURL().endsWith("9.png")) {
				try {
					return Png2NinePatchConverter.convert(bitmap, urlStr);
				} catch (Exception e) {
				}
			}
			
			// The option value must be a String. Any fill_mode other than the two handled ones
			// still returns a plain, non-repeating BitmapDrawable from this branch.
			if(options != null && options.containsKey("fill_mode")) {
				String fillMode = (String) options.get("fill_mode");
				if(fillMode.equals("ninepatch")) {
					try {
						return Png2NinePatchConverter.convert(bitmap, urlStr);
					} catch (Exception e) {
					}
				}
				BitmapDrawable drawable = new BitmapDrawable(BaseApp.getInstance().getResources(), scaleBitmapToDensity(bitmap));
				if(fillMode.equals("tile")) {
					drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
				return drawable;
			}
			return new BitmapDrawable(BaseApp.getInstance().getResources(), scaleBitmapToDensity(bitmap));
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
	
	/**
	 * Cached once: a screen diagonal above 6.5 inches counts as a tablet. For example, 1080 x 1920
	 * px at 480 dpi on both axes is about 4.6 inches, so the device is a phone.
	 */
	public static boolean isTablet() {
		if (tablet == null) {
			tablet = getSizeInInches() > 6.5;
		}
		return tablet;
	}
	
	public static String getDeviceType() {
		if (deviceType == null) {
			deviceType = isTablet() ? "tablet" : "phone";
		}
		return deviceType;
	}
	
	/**
	 * Works out the diagonal by Pythagoras from each axis's pixel count divided by that axis's
	 * exact physical dpi reported by the display, not by the density bucket.
	 */
	public static double getSizeInInches() {
		DisplayMetrics metrics = getMetrix();
		return Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2)
				+ Math.pow(metrics.heightPixels / metrics.ydpi, 2));
	}
	
	/**
	 * Both flags come from comparing fixed strings when the class loads. "release" equals neither
	 * "debug" nor "test", so both flags are false and the verbose logging in clearDB stays off.
	 */
	private static boolean debugEnabled = "release".equalsIgnoreCase("debug");
	private static boolean loggingEnabled = debugEnabled || "release".equalsIgnoreCase("test");
	
	public static boolean isDebugEnabled() {
		return debugEnabled;
	}
	
	
	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}
	
	/**
	 * Starts from the screen width minus one 56 dp slot and estimates the search field at one 56
	 * dp slot per menu item. It then asks getMaxActionItemsVisible how many items fit beside a
	 * search field of the remaining width, never less than 160 dp, and keeps what is left after
	 * those items, capped at 320 dp. Example at densityDpi 480 on a 1080 px screen with 2 items:
	 * width 912, searchWidth 336, both items fit, so the result is min(912 - min(2 * 168, 336),
	 * 960) = 576 px.
	 */
	public static int getSearchMaxWidth(int numItemsInOptionsMenu) {
		int width = getMetrix().widthPixels - dp2px(56);
		int searchFields = dp2px(56);
		

		int searchWidth = numItemsInOptionsMenu * searchFields;
		searchWidth = Math.min(width - Math.min(getMaxActionItemsVisible(true, Math.max(dp2px(160), width - searchWidth), numItemsInOptionsMenu) * searchFields, searchWidth), dp2px(320));
		return searchWidth;
	}
	
	/**
	 * Divides the width left after 50 dp of reserved space into 56 dp slots. When search is
	 * visible, its width is also taken off first, or one slot when that width is zero or less.
	 * Example at densityDpi 480 on a 1080 px screen with a 576 px search field: (1080 - 150 - 576)
	 * / 168 = 2 slots. Two items then both show, while three show only 1 unless the device has a
	 * hardware menu key.
	 */
	public static int getMaxActionItemsVisible(boolean isSearchVisible, int searchMaxWidth, int totalActionItemsCount) {
		int width = getMetrix().widthPixels;
		int actionItemWidth = dp2px(56);
		int remaining;
		if (isSearchVisible) {
			remaining = width - dp2px(50) - (searchMaxWidth > 0 ? searchMaxWidth : actionItemWidth);
		} else {
			remaining = width - dp2px(50);
		}
		
		int actionsVisible = (remaining / actionItemWidth);
		// one slot is reserved for the overflow menu button when not all items fit
		actionsVisible = totalActionItemsCount <= actionsVisible || hasPermanentMenuKey() ? actionsVisible : actionsVisible - 1;
		return Math.min(totalActionItemsCount, actionsVisible);
	}
	
	/**
	 * Cached after the first query of the application's ViewConfiguration.
	 */
	public static boolean hasPermanentMenuKey() {
		if (permanentMenuKey == null) {
			permanentMenuKey = ViewConfiguration.get(BaseApp.getInstance()).hasPermanentMenuKey();
		}
		return permanentMenuKey;
	}
	
	/**
	 * Never throws and never returns null: any parse failure gives an empty object, and json2list
	 * below does the same with an empty array.
	 */
	public static JSONObject jsonString2map(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
		}

		return new JSONObject();
	}

	public static JSONArray json2list(String json) {
		try {
			return new JSONArray(json);
		} catch (Exception e) {
		}

		return new JSONArray();
	}

	/**
	 * A null stream gives an empty array instead of an exception; otherwise bytes are copied in
	 * 10000-byte chunks until read reports the end of the stream.
	 */
	public static byte[] readDataFromStream(InputStream is) throws IOException {
		if (is == null) {
			return new byte[] {};
		}
		ByteArrayOutputStream responseStream = new ByteArrayOutputStream();

		byte[] buffer = new byte[10000];
		int len = 0;
		try {
			while ((len = is.read(buffer)) != -1) {
				responseStream.write(buffer, 0, len);
			}
		} finally {
			// The stream is closed after a full read and when a read throws.
			is.close();
		}

		return responseStream.toByteArray();
	}

	/**
	 * Cuts from the last '#' onward. The check is > 0, so a string starting with '#' comes back
	 * unchanged. removeParams does the same with the last '?', so "a?b#c" becomes "a".
	 */
	public static String removeFragment(String urlStr) {
		int indxOfHash = urlStr.lastIndexOf('#');
		if (indxOfHash > 0) {
			return urlStr.substring(0, indxOfHash);
		}
		return urlStr;
	}

	public static String removeParams(String urlStr) {
		int indxOfQ = urlStr.lastIndexOf('?');
		if (indxOfQ > 0) {
			return urlStr.substring(0, indxOfQ);
		}
		return urlStr;
	}

	/**
	 * Prefers the country stored in the user's account details, then falls back to the device
	 * locale, and turns "GB" into "UK". Anything outside the four codes below, including an empty
	 * locale country, becomes "ROW". Example: a German locale with no account gives "DE", and so
	 * "ROW".
	 */
	public static String getUserCountryCode() {
		String cc = null;

		try {
			JSONObject userJsonObject = getUserLicense();

			if (userJsonObject != null) {
				// A NullPointerException while reading this dotted path is swallowed and leaves cc
				// null, which triggers the locale fallback.
				cc = (String) userJsonObject.search("Address.Country.Name");
			}

		} catch (NullPointerException e) {
		}

		if (cc == null) {
			cc = Locale.getDefault().getCountry().toUpperCase();
		}

		if (cc.equals("GB")) {
			cc = "UK";
		}

		if (cc.equals("US") || cc.equals("UK") || cc.equals("CA") || cc.equals("IN")) { // IN - India
			return cc;
		} else {
			return "ROW";
		}

	}

	public static JSONObject getUserLicense() {
		return getUserLicense("haymarket");
	}
	
	/**
	 * Makes two local-storage reads: current.json for the signed-in user's id, then the
	 * account_details.json path built from that id after URL encoding, so id "a b" gives
	 * ".../a+b/account_details.json". Missing or empty data at either step gives null.
	 */
	private static JSONObject getUserLicense(String projectName) {
		try {
			byte[] userDetailsData = Localstorage.get(String.format("http://localstorage/%s/user/current.json", projectName));
			if (userDetailsData != null && userDetailsData.length > 0) {
				String userId = new JSONObject(userDetailsData).getString("id");
				byte[] data = Localstorage.get(String.format("http://localstorage/%s/%s/account_details.json",
						projectName, URLEncoder.encode(userId, "UTF-8")));
				if (data == null || data.length == 0) {
					return null;
				}

				return new JSONObject(new String(data));
			}
		} catch (UnsupportedEncodingException e) {
		}
		
		return null;
	}
	
	public static String getUserId() {
		return getUserId(null);
	}
	
	public static String getUserId(boolean escaped) {
		return getUserId(null, escaped);
	}
	
	public static String getUserId(String defaultId) {
		return getUserId(defaultId, true);
	}
	
	public static String getUserId(String defaultId, boolean escaped) {
		return getUserId("haymarket", defaultId, escaped);
	}
	
	/**
	 * Returns defaultId when no current user is stored or its JSON cannot be read. The escaped
	 * form URL-encodes the id with '+' for spaces, matching how getUserLicense builds its paths.
	 * The shorter overloads default to a null fallback, escaping turned on and the default project
	 * name.
	 */
	public static String getUserId(String projectName, String defaultId, boolean escaped) {
		try {
			byte[] userDetailsData = Localstorage.get(String.format("http://localstorage/%s/user/current.json", projectName));
			if (userDetailsData != null && userDetailsData.length > 0) {
				String userId = new JSONObject(new String(userDetailsData)).getString("id");
				return escaped ? URLEncoder.encode(userId, "UTF-8") : userId;
			}
		} catch (UnsupportedEncodingException | JSONException e) {
		}
		
		return defaultId;
	}

	/**
	 * Uses integer arithmetic against the 160 dpi baseline. The cast applies to dpx first, so 1.5
	 * dp counts as 1 dp, and the division truncates. At densityDpi 420, 100 dp gives 100 * 420 /
	 * 160 = 262 px.
	 */
	public static int dp2px(float dpx) {
		int pixel = 0;

		int density = getDensity();

		pixel = (int) dpx * density / 160;

		return pixel;
	}

	/**
	 * Inverse of dp2px, using float math before truncating: 262 px at densityDpi 420 gives 99 dp.
	 */
	public static int px2dpx(float px) {
		return (int) (px * 160 / getDensity());
	}
	
	/**
	 * Uses the horizontal physical dpi, so 0.5 inch at an xdpi of 403.4 gives 201 px.
	 */
	public static int in2px(float in) {
		return (int) (in * getMetrix().xdpi);
	}
	
	public static String realUrl(String absoluteUrlStr) {
		return realUrl(absoluteUrlStr, null, (JSONObject) null);
	}
	
	public static String realUrl(String absoluteUrlStr, String relativePath) {
		return realUrl(absoluteUrlStr, relativePath, (JSONObject) null);
	}
	
	public static String realUrl(String absoluteUrlStr, String relativePath, Object... params) {
		return realUrl(absoluteUrlStr, relativePath, new JSONObject(params));
	}
	
	public static String realUrl(String absoluteUrlStr, String relativePath, JSONObject params) {
		String localStorageUrl = absoluteUrlStr;
		if (localStorageUrl == null) {
			return null;
		}
		
		if (relativePath != null) {
			// A base or path that is not a valid URI leaves the string unresolved instead of
			// failing.
			try {
				URI uri = new URI(relativePath);
				localStorageUrl = uri.resolve(localStorageUrl).normalize().toString();
			} catch (URISyntaxException | IllegalArgumentException e) {
			}
		}
		
		if (localStorageUrl.contains(REWRITE_PATTERN)) {
			String replacement = String.format("/%s/%s%s", Config.getString("shortname"), getProjectVersion(), "/");
			localStorageUrl = localStorageUrl.replace(REWRITE_PATTERN, replacement);
		}
		
		localStorageUrl = replacePatterns(localStorageUrl, params);
		localStorageUrl = replacePatterns(localStorageUrl, getConfigPatterns());
		
		return localStorageUrl;
	}
	
	/**
	 * Replaces each key's "$key" text with the key's string value. Placeholders whose key is
	 * absent stay in the URL, either for the next pass or for good.
	 */
	private static String replacePatterns(String localStorageUrl, JSONObject patterns) {
		if (patterns == null) {
			return localStorageUrl;
		}

		String urlStr = localStorageUrl;
		Set<String> keys = patterns.keySet();
		for (String key : keys) {
			String pattern = format("$%s", key);
			if (urlStr.contains(pattern)) {
				urlStr = urlStr.replace(pattern, patterns.getString(key));
			}
		}
		
		return urlStr;
	}
	
	/**
	 * Read from config once config is initialized, then cached. Until then it stays null and is
	 * looked up again on every call. setRegion clears it so the next URL sees the new region.
	 */
	private static JSONObject getConfigPatterns() {
		if (configPatterns == null && Config.isInitialized()) {
			configPatterns = (JSONObject) Config.opt("url_rewrite", null);
		}

		return configPatterns;
	}
	
	private static String projectVersion;
	private static String shortName;

	private static final String REWRITE_PATTERN = "/$shortname/$version/";
	
	public static String getProjectVersion() {
		if (projectVersion == null) {
			parseInitialUrl();
		}
		return projectVersion;
	}
	
	public static String getShortName() {
		if (shortName == null) {
			parseInitialUrl();
		}
		return shortName;
	}

	/**
	 * Takes the word just before the first "<digits><any char><digits>" segment as the short name
	 * and that segment as the version; for example ".../app/1.0/index.json" gives "app" and "1.0".
	 * With no match both stay null, so each getter parses again on its next call.
	 */
	private static void parseInitialUrl() {
		String initialUrl = Config.getInitialUrl();
		String projectNamePattern = ".*?(\\w+)/(\\d+.\\d+).*?";
		Pattern pattern = Pattern.compile(projectNamePattern);
		Matcher matcher = pattern.matcher(initialUrl);
		if (matcher.matches()) {
			shortName = matcher.group(1);
			projectVersion = matcher.group(2);
		}
	}

	/**
	 * Returns the digest as hex through BigInteger; the empty string comes back only when MD5 is
	 * unavailable.
	 */
	public static String md5(byte[] bytes) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(bytes);
			byte[] digest = messageDigest.digest();
			BigInteger bigInt = new BigInteger(1, digest);
			return bigInt.toString(16);
		} catch (NoSuchAlgorithmException e) {
			TropoLogger.e(TAG, e, "MD5");
		}
		return "";
	}
	
	/**
	 * Recursively turns nested Lists and Maps into JSONArray and JSONObject; every other value,
	 * null included, is put in as it is.
	 */
	private static JSONArray list2json(List<?> list) throws org.jsonmap.JSONException {
		JSONArray jsonArray = new JSONArray();
		
		for (Object item : list) {
			if (item instanceof List) {
				jsonArray.put(list2json((List<?>) item));
			} else if (item instanceof Map) {
				jsonArray.put(map2json((Map<?, ?>) item));
			} else {
				jsonArray.put(item);
			}
		}
		return jsonArray;
	}
	
	/**
	 * Keys are cast to String, so a map with any other key type throws ClassCastException.
	 */
	public static JSONObject map2json(Map<?, ?> map) throws org.jsonmap.JSONException {
		JSONObject jsonObject = new JSONObject();
		for (Object key : map.keySet()) {
			Object value = map.get(key);
			if (value instanceof List) {
				jsonObject.put((String) key, list2json((List<?>) value));
			} else if (value instanceof Map) {
				jsonObject.put((String) key, map2json((Map<?, ?>) value));
			} else {
				jsonObject.put((String) key, value);
			}
		}
		return jsonObject;
	}
	
	/**
	 * Expects a leading '#', which is dropped unchecked, followed by RRGGBB or RRGGBBAA; the
	 * optional alpha comes last in the text but moves to the top byte. Example: "#FF000080" gives
	 * 0x80FF0000, and "#00FF00" gives 0xFF00FF00. Null or empty returns 0, fully transparent, and
	 * non-hex text throws NumberFormatException.
	 */
	public static int string2color(String textColor) {
		if (TextUtils.isEmpty(textColor)) {
			return 0;
		}

		String colorStr = textColor.toLowerCase().substring(1, textColor.length());
		String alpha = "ff";
		if (colorStr.length() == 8) {
			alpha = colorStr.substring(6);
			colorStr = colorStr.substring(0, 6);
		}

		int parsed = Integer.parseInt(colorStr, 16) + ((0xff & Integer.parseInt(alpha, 16)) << 24);
		return parsed;
	}

	/**
	 * Splits the text after the last '?' on '&' and then on '='. A bare name or "name=" maps to
	 * "", a pair with more than one '=' is dropped, and values stay URL-encoded. Example:
	 * "p?a=1&b&c=x=y" gives {a=1, b=""}. A fragment after the query stays in the last value.
	 */
	public static HashMap<String, String> parseParameters(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (url == null) {
			return params;
		}

		int indxOfQMark = url.lastIndexOf('?');
		if (indxOfQMark > 0) {
			String substring = url.substring(indxOfQMark + 1);
			String[] pairs = substring.split("&");
			for (String pair : pairs) {
				String[] split = pair.split("=");
				if (split.length == 1) {
					params.put(split[0], "");
				} else if (split.length == 2) {
					params.put(split[0], split[1]);
				}
			}
		}
		return params;
	}

	/**
	 * Parses the same way as parseParameters, but passes each value through decode, so "q=a+b%21"
	 * gives "a b!".
	 */
	public static HashMap<String, String> decodeParameters(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (url == null) {
			return params;
		}

		int indxOfQMark = url.lastIndexOf('?');
		if (indxOfQMark > 0) {
			String substring = url.substring(indxOfQMark + 1);
			String[] pairs = substring.split("&");
			for (String pair : pairs) {
				String[] split = pair.split("=");
				if (split.length == 1) {
					params.put(split[0], "");
				} else if (split.length == 2) {
					params.put(split[0], decode(split[1]));
				}
			}
		}
		return params;
	}
	
	/**
	 * Walks a dotted path through nested HashMaps, where "[n]" on a segment indexes an ArrayList,
	 * so "items[2].name" reads the name of the third item. A missing map between segments returns
	 * null. Wrong container types throw ClassCastException, and a bad index throws
	 * IndexOutOfBoundsException.
	 */
	public static Object getFromMap(String key, Object map) {
		if (map == null) {
			return null;
		}

		String[] elements = key.split("\\.");
		Object result = null;
		Pattern BRACKETS = Pattern.compile("(.*?)\\[(\\d+)\\]");
		for (int i = 0; i < elements.length; i++) {
			if (map == null) {
				return null;
			}

			String element = elements[i];
			Matcher matcher = BRACKETS.matcher(element);
			if (matcher.matches()) {
				key = matcher.group(1);
				int index = Integer.parseInt(matcher.group(2));
				
				if (i == elements.length - 1) {
					result = ((ArrayList<?>) ((HashMap<?, ?>) map).get(key)).get(index);
				} else {
					map = ((ArrayList<?>) ((HashMap<?, ?>) map).get(key)).get(index);
				}
			} else {
				if (i == elements.length - 1) {
					result = ((HashMap<?, ?>) map).get(element);
				} else {
					map = ((HashMap<?, ?>) map).get(element);
				}
			}
		}

		return result;
	}

	/**
	 * Adds to orig only the keys whose lookup there gives null. Where both sides hold a JSONObject
	 * under a key the merge recurses, and any other existing value is kept. Example: orig {a:1,
	 * b:{c:1}} and newOne {a:2, b:{d:2}, e:3} give {a:1, b:{c:1, d:2}, e:3}. orig is changed in
	 * place, and added values are shared, not copied.
	 */
	public static void merge(JSONObject orig, JSONObject newOne) {
		if (orig == null || newOne == null) {
			return;
		}

		Set<String> keys = newOne.keySet();
		String key = null;
		for (String string : keys) {
			key = string;
			Object newObj = newOne.get(key);
			Object substr = orig.get(key);

			if (substr != null) {
				if (substr instanceof JSONObject && newObj instanceof JSONObject) {
					merge(orig.getJSONObject(key), (JSONObject) newObj);
				}
				continue;
			}

			orig.put(key, newObj);
		}
	}
	
	/**
	 * Rebuilds nested Maps and Lists as new JSONObject and JSONArray containers, so adding or
	 * removing entries in the copy does not reach the original. Leaf values are the same objects
	 * in both. Null or empty input gives a new empty container, and the List overload below works
	 * the same way.
	 */
	@NonNull
	public static JSONObject deepCopy(final Map<String, ?> original) {
		if(original == null || original.isEmpty()) {
			return new JSONObject();
		}
		JSONObject copy = new JSONObject();
		Set<String> keySet = original.keySet();
		for (String key : keySet) {
			Object value = original.get(key);
			if(value instanceof Map) {
				value = deepCopy((Map<String, ?>) value);
			} else if(value instanceof List) {
				value = deepCopy((List<Object>) value);
			}
			copy.put(key, value);
		}
		return copy;
	}
	
	public static JSONArray deepCopy(final List<Object> original) {
		if(original == null || original.isEmpty()) {
			return new JSONArray();
		}
		JSONArray copy = new JSONArray();
		for (Object value : original) {
			if(value instanceof Map) {
				value = deepCopy((Map<String, ?>) value);
			} else if(value instanceof List) {
				value = deepCopy((List<Object>) value);
			}
			copy.add(value);
		}
		return copy;
	}
	
	/**
	 * Compares the major.minor part of the installed versionName with what saveVersion stored
	 * under "current_project_version". Nothing stored counts as changed. A versionName without a
	 * third part, such as "3.2", does not match the pattern and reports no change. Example: stored
	 * "3.1" and installed "3.2.15" give true.
	 */
	public static boolean isVersionChanged() {
		BaseApp app = BaseApp.getInstance();
		String version = app.getSharedPreferences("db", Context.MODE_PRIVATE).getString("current_project_version", null);
		if (version == null) {
			return true;
		}

		try {
			String appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			Matcher matcher = Pattern.compile("(\\d+\\.\\d+)\\..*").matcher(appVersion);
			
			return matcher.matches() && ! matcher.group(1).equals(version);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Stores "3.2" for versionName "3.2.15". When the name lacks that shape, it stores the project
	 * version parsed from the initial URL instead, which may be null.
	 */
	public static void saveVersion() throws PackageManager.NameNotFoundException {
		BaseApp app = BaseApp.getInstance();
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		Matcher matcher = Pattern.compile("(\\d+\\.\\d+)\\..*").matcher(version);
		
		if (matcher.matches()) {
			version = matcher.group(1);
			app.getSharedPreferences("db", Context.MODE_PRIVATE).edit().putString("current_project_version", version)
					.apply();
		} else {
			app.getSharedPreferences("db", Context.MODE_PRIVATE).edit().putString("current_project_version", getProjectVersion()).apply();
		}
	}
	
	/**
	 * searchJSONArray reads the list of candidate paths under key; the ArrayList overload below
	 * chooses among them.
	 */
	public static String getAlternativeResourceUrl(JSONObject params, String key, String relativePath) {
		if (params == null) {
			return null;
		}

		return getAlternativeResourceUrl(params.searchJSONArray(key), relativePath);
	}
	
	public static Drawable getAlternativeBitmap(JSONObject params, String key, String relativePath) {
		if (params == null) {
			return null;
		}

		// params serves twice: as the source of the candidate list and as the options map for
		// getDrawable, so a "fill_mode" key in it applies to the image.
		return getAlternativeBitmap(params.searchJSONArray(key), relativePath, params);
	}
	
	public static Drawable getAlternativeBitmap(ArrayList<?> objectPaths, String relativePath, HashMap<String, Object> params) {
		String alternativeResourceUrl = getAlternativeResourceUrl(objectPaths, relativePath);
		return getDrawable(alternativeResourceUrl, params);
	}

	public static String getAlternativeResourceUrl(Object paths) {
		return getAlternativeResourceUrl(paths, null);
	}
	
	/**
	 * A single String is resolved directly, and an ArrayList goes through variant selection; null
	 * or any other type gives null.
	 */
	public static String getAlternativeResourceUrl(Object paths, String relativePath) {
		if (paths == null) {
			return null;
		}

		if (paths instanceof String) {
			return realUrl((String) paths, relativePath);
		}

		if (paths instanceof ArrayList<?>) {
			return getAlternativeResourceUrl((ArrayList<?>) paths, relativePath);
		}

		return null;
	}
	
	/**
	 * Drops candidates tagged for another platform, device type or orientation, then picks one by
	 * density tag in the fallback order for the current densityDpi bucket. If no tag matches, it
	 * takes the first remaining candidate. Tags match as substrings anywhere in the path, and
	 * elements must be Strings. The input is copied first, so the caller's list is not changed.
	 * Example at densityDpi 420: from ["a-ios.png", "a-mdpi.png", "a-xhdpi.png"], "a-xhdpi.png"
	 * wins. Filtering everything away gives null.
	 */
	public static String getAlternativeResourceUrl(ArrayList<?> paths, String relativePath) {
		if (paths == null) {
			return null;
		}
		ArrayList<String> specialDemandPaths = new ArrayList<String>(paths.size());

		@SuppressWarnings("unchecked")
		ArrayList<String> entirePathList = new ArrayList<String>((ArrayList<String>) paths);

		final boolean isLandscape = BaseApp.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		// skip paths meant for another platform, device type or orientation
		String[] EXCEPTIONS = new String[] { "-ios", isTablet() ? "-phone" : "-tablet", isLandscape ? "-portrait" : "-landscape" };
		for (String string : entirePathList) {
			for (String exception : EXCEPTIONS) {
				if (string.contains(exception)) {
					specialDemandPaths.add(string);
					break;
				}
			}
		}

		entirePathList.removeAll(specialDemandPaths);

		if (entirePathList.isEmpty()) {
			return null;
		}

		String[] mdpi = new String[]{"-mdpi", "-hdpi", "-xhdpi"};
		String[] hdpi = new String[]{"-hdpi", "-xhdpi", "-mdpi"};
		String[] xhdpi = new String[]{"-xhdpi", "-hdpi", "-mdpi"};
		String[] xxhdpi = new String[]{"-xxhdpi", "-xhdpi", "-hdpi", "-mdpi"};
		String[] xxxhdpi = new String[]{"-xxxhdpi", "-xxhdpi", "-xhdpi", "-hdpi", "-mdpi"};

		String[] source = mdpi;

		// Called only for its side effect: currentDensity is read directly below and is filled
		// only once getDensity has run.
		getDensity();
		if (currentDensity > 480) {
			source = xxxhdpi;
		} else if (currentDensity > 320) {
			source = xxhdpi;
		} else if (currentDensity > 240) {
			source = xhdpi;
		} else if (currentDensity > 160) {
			source = hdpi;
		}

		String path = null;

		for (String muiltipliedPostfix : source) {
			for (String x : entirePathList) {
				if (x.contains(muiltipliedPostfix)) {
					path = x;
					break;
				}
			}
			if (path != null) {
				break;
			}
		}

		return path != null ? realUrl(path, relativePath) : realUrl(entirePathList.get(0), relativePath);
	}
	
	/**
	 * Caches densityDpi and derives densityScale as its ratio to the top of its bucket: 640, 480,
	 * 320 or 240, or 160 at mdpi and below. Examples: 420 gives 420 / 480 = 0.875, 480 gives 1.0,
	 * and 120 gives 0.75. Zero in currentDensity marks the value as not yet read.
	 */
	public static int getDensity() {
		if (currentDensity == 0) {
			currentDensity = getMetrix().densityDpi;
			int to = 160;

			if (currentDensity > 480) {
				to = 640;
			} else if (currentDensity > 320) {
				to = 480;
			} else if (currentDensity > 240) {
				to = 320;
			} else if (currentDensity > 160) {
				to = 240;
			}

			densityScale = currentDensity / (float) to;
		}
		return currentDensity;
	}
	
	/**
	 * The boxed Float stays null until getDensity has run, so it is filled here before unboxing.
	 */
	public static float getDensityScale() {
		if (densityScale == null) {
			getDensity();
		}
		return densityScale;
	}
	
	/**
	 * Scales by densityScale, so an asset picked for the top of the device's bucket is brought
	 * down to the actual density; at 0.875, a 200 px wide bitmap becomes 175 px wide. A new
	 * filtered bitmap is created, and the input is not recycled.
	 */
	public static Bitmap scaleBitmapToDensity(Bitmap bitmap) {
		if (densityScale == null) {
			getDensity();
		}
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = densityScale;
		float scaleHeight = densityScale;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}

	/**
	 * Only "right" and "center" are recognised; null or any other value, "left" included, gives
	 * LEFT.
	 */
	public static int getGravity(String align) {
		if (align == null) {
			return Gravity.LEFT;
		}
		if (align.equals("right")) {
			return Gravity.RIGHT;
		}

		if (align.equals("center")) {
			return Gravity.CENTER_HORIZONTAL;
		}

		return Gravity.LEFT;
	}
	
	/**
	 * Accepts only an integer followed by "dpx", with spaces allowed, so "12 dpx" gives dp2px(12).
	 * Anything else, including "12dp" or "1.5dpx", gives 0.
	 */
	public static int dpxString2px(String dpxStr) {
		int result = 0;

		if (dpxStr == null) {
			return result;
		}

		if (dpxStr.endsWith("dpx")) {
			dpxStr = dpxStr.substring(0, dpxStr.length() - 3).trim();
			try {
				result = dp2px(Integer.parseInt(dpxStr));
			} catch (NumberFormatException e) {
			}
		}

		return result;
	}
	
	/**
	 * Decodes with the platform default charset and trims surrounding whitespace.
	 */
	public static String getStringFromResponse(InputStream is) throws IOException {
		byte[] bytes = readDataFromStream(is);
		if (bytes == null) {
			return null;
		}
		String obj = new String(bytes).trim();

		return obj;
	}
	
	/**
	 * Chooses array or object from the first character after trimming. Text that is not valid JSON
	 * gives null, while read errors still propagate.
	 */
	public static Object getJsonFromResponse(InputStream is) throws IOException {
		String json = getStringFromResponse(is);
		if (json == null) {
			return null;
		}
		try {
			if (json.startsWith("[")) {
				return new JSONArray(json);
			} else {
				return new JSONObject(json);
			}
		} catch (JSONException jse) {
			return null;
		}
	}

	/**
	 * JSONObject is used as a HashMap throughout this class, so the cast is direct; a JSON array
	 * or unparsable text gives null.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getMapFromJsonResponse(InputStream is)
			throws IOException {
		Object json = getJsonFromResponse(is);
		if (json instanceof JSONObject) {
			return (HashMap<String, Object>) json;
		}
		return null;
	}
	
	/**
	 * Returns everything after the first '#', query included, so "p#page?a=b" gives "page?a=b"; no
	 * '#' gives null. Unlike removeFragment, a '#' at index 0 counts here.
	 */
	public static String getFragment(String url) {
		int hashCharIndex = url.indexOf('#');
		if (hashCharIndex >= 0) {
			return url.substring(hashCharIndex + 1);
		}

		return null;
	}
	
	/**
	 * Return 'hash' part of URL. It does not include the query parameters. E.g. URL <i>path#page?a=b</i> will return <i>page</i>.
	 * 
	 * @param url
	 *            URL to parse
	 * @return page name from URL without parameters or <code>null</code> when not present
	 */
	public static String getFragmentWithoutParams(String url) {
		int hashCharIndex = url.indexOf('#');
		if (hashCharIndex >= 0) {
			
			int extCharIndex = url.indexOf('?', hashCharIndex);
			if (extCharIndex > 0) {
				return url.substring(hashCharIndex + 1, extCharIndex);
			}
			
			return url.substring(hashCharIndex + 1);
		}
		
		return null;
	}
	
	/**
	 * Decodes each %XX escape into the single char with that code and keeps everything else, so
	 * "a%20b" becomes "a b". An escape needs two characters after the '%', and non-hex digits
	 * leave the '%' in place. Multi-byte UTF-8 escapes become separate chars, one per byte.
	 */
	public static String unifyPath(String path) {
		StringBuilder sb = new StringBuilder();
		int length = path.length();
		for (int i = 0; i < length; i++) {
			char ch = path.charAt(i);
			if (ch == '%' && i < length - 2) {
				try {
					int ch2 = Integer.parseInt(path.substring(i + 1, i + 3), 16);
					ch = (char) ch2;
					i += 2;
				} catch (NumberFormatException e) {
				}
			}
			sb.append(ch);
		}
		
		return sb.toString();
	}
	
	public static JSONObject mapFromArray(Object... variables) {
		return new JSONObject(variables);
	}

	/**
	 * Cached on first use from the application's resources.
	 */
	public static DisplayMetrics getMetrix() {
		if (metrix == null) {
			metrix = BaseApp.getInstance().getResources().getDisplayMetrics();
		}
		return metrix;
	}
	
	/**
	 * When the tags object at the path searched below is missing, creates it and the enclosing
	 * object in the environment. It then stores the result of getUserCountryCode there under "cc",
	 * so readers of that path see the current code.
	 */
	public static void refreshCountryCode() {
		JSONObject tags = Environment.env.searchJSONObject("google_ads.tags");
		if (tags  == null) {
			tags = new JSONObject();
			JSONObject googleAdsJSONObject = new JSONObject();
			googleAdsJSONObject.put("tags", tags);
			Environment.env.put("google_ads", googleAdsJSONObject);
		}
		
		tags.put("cc", getUserCountryCode());
	}
	
	public static boolean isAmazonDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("amazon");
	}
	
	/**
	 * Paints a column 1 px wide. The whole height gets the color brightened by 0.01 in HSV value,
	 * then the top half is overlaid with a top-to-bottom gradient from +0.3 to +0.1. A height of
	 * zero or less means 44 dp, which at densityDpi 480 is 132 px with a 66 px gradient.
	 */
	public static Drawable getGlossyBackground(int color, int height) {
		height = height > 0 ? height : dp2px(44);
		Bitmap bitmap = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getBrighterColor(color, 0.01f));
		canvas.drawRect(new Rect(0, 0, 1, height), paint);
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				getBrighterColor(color, 0.3f), getBrighterColor(color, 0.1f) });
		gradientDrawable.setCornerRadius(0f);
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradientDrawable.setBounds(0, 0, 1, height >> 1);
		gradientDrawable.draw(canvas);

		Drawable drawable = new BitmapDrawable(BaseApp.getInstance().getResources(), bitmap);

		return drawable;
	}

	/**
	 * Adds value to the HSV brightness of the RGB part only; the input alpha is ignored, and
	 * Color.HSVToColor returns an opaque color.
	 */
	public static int getBrighterColor(int color, float value) {
		float[] hsv = new float[3];
		int r = (color & 0x00ff0000) >> 16;
		int g = (color & 0x0000ff00) >> 8;
		int b = (color & 0x000000ff);
		Color.RGBToHSV(r, g, b, hsv);
		hsv[2] += value;
		return Color.HSVToColor(hsv);
	}
	
	public static void processResponse(CacheResponse response, HashMap<String, Object> params, String mimetype) {
		if (params != null && params.containsKey("no_process")) {
			return;
		}
		
		if (mimetype == null || response.getData() == null) {
			return;
		}

		if (mimetype.startsWith("image/")) {
			response.value = getDrawable(response, params);
		} else if (mimetype.equals("application/json")) {
			String responseStr = new String(response.getData());
			JSONTokener tokener = new JSONTokener(responseStr);
			response.value = tokener.nextValue();
		} else if (mimetype.startsWith("text/")) {
			response.value = response.getStringValue();
		} else if (mimetype.contains("json")) {
			try {
				String responseStr = new String(response.getData());
				JSONTokener tokener = new JSONTokener(responseStr);
				response.value = tokener.nextValue();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Finds a header line case-insensitively and returns its value with surrounding whitespace
	 * trimmed, including a trailing carriage return. The key must be lowercase, since only the
	 * header text is lowercased for the comparison. Example: "Content-Type: text/html" followed by
	 * a carriage return and newline, with key "content-type", gives start 13, moved to 14, and end
	 * 24, trimmed to 23, so the result is "text/html".
	 */
	public static String getHeader(String headers, String key) {
		if (headers == null) {
			return null;
		}

		if (key.length() > headers.length()) {
			return null;
		}

		int index = indexOf(headers, key);
		if (index >= 0) {
			int keylength = key.length();
			int start = index + keylength + 1; // add colon
			int end = headers.indexOf('\n', index);
			if (end < 0) {
				end = headers.length();
			}
			while (start < end && Character.isWhitespace(headers.charAt(start))) {
				start++;
			}
			while (end > start && Character.isWhitespace(headers.charAt(end - 1))) {
				end--;
			}

			String value = headers.substring(start, end);
			return value;
		}
		return null;
	}
	
	/**
	 * Returns the offset of the first line that begins with key immediately followed by ':', or -1
	 * if there is none. A header whose name only contains the key, or that has a space before its
	 * colon, is not matched.
	 */
	private static int indexOf(String field, String key) {
		final char match = key.charAt(0);

		final int range = key.length();
		// Last index at which the key can still start with a colon after it; e.g. a 20-char field
		// and a 4-char key give 15, so field.charAt(end) below reads at most the last character.
		final int last = field.length() - range - 1;

		for (int current = 0; current <= last; current++) {
			// skip to the next occurrence of the first key character
			if (lower(field, current) != match) {
				while (++current <= last && lower(field, current) != match) {
				}
			}
			// The start of the text counts as the start of a line.
			char before = current == 0 ? '\n' : field.charAt(current - 1);
			// the key must start a line and be followed by a colon
			if (current <= last && (before == '\n' || before == '\r')) {
				final int end = current + range;
				int i = current + 1;
				int j = 1;
				for (; i < end && lower(field, i) == key.charAt(j); i++, j++) {
				}
				if (i == end && field.charAt(i) == ':') {
					return current;
				}
			}
		}
		return -1;
	}

	private static char lower(String buf, int pos) {
		return Character.toLowerCase(buf.charAt(pos));
	}

	private static final HashMap<String, Typeface> typefaces = new HashMap<>();
	
	public static Typeface getFont(String font) {
		// A style of -1 leaves the loaded typeface's style unchanged.
		return getFont(font, -1);
	}

	/**
	 * Looks for the asset "fonts/<name>.ttf", opening it first because assets.open throws
	 * IOException for a missing file. That sends control to the system-family fallback, where a
	 * name containing "bold" gets the bold style. The result is cached by name, with style applied
	 * when it is 0 or more. A null name gives the default typeface, uncached.
	 */
	public static Typeface getFont(String font, int style) {
		if (font == null) {
			return Typeface.DEFAULT;
		}
		Typeface typeface = typefaces.get(font);
		if (typeface == null) {
			AssetManager assets = BaseApp.getInstance().getAssets();
			try {
				String fileName = String.format("fonts/%s.ttf", font);
				InputStream open = assets.open(fileName);
				open.close();
				typeface = Typeface.createFromAsset(assets, fileName);
			} catch (NullPointerException | IOException e) {
			}
			if (typeface == null) {
				typeface = Typeface.create(font, font.toLowerCase().contains("bold") ? Typeface.BOLD : Typeface.NORMAL);
			}
			if (style >= 0) {
				typeface = Typeface.create(typeface, style);
			}
			typefaces.put(font, typeface);
		}
		return typeface;
	}
	
	/**
	 * Each view gets its own instance built from the drawable's constant state, so its bounds and
	 * state are separate from other views; a drawable without constant state is set and shared as
	 * it is.
	 */
	public static void setBackground(final View view, Drawable originalDrawable) {
		if (view == null) {
			return;
		}
		view.setBackground(copyDrawable(originalDrawable));
	}
	
	/**
	 * Animations must start on the main thread, so calls from other threads are posted to
	 * TroposphereActivity.handler; a null view is ignored. fadeOutView below follows the same
	 * rule.
	 */
	public static void fadeInView(final View view) {
		if (view == null) {
			return;
		}
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			uiFadeInView(view);
		} else {
			TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					uiFadeInView(view);
				}
			});
		}
	}

	private static void uiFadeInView(final View view) {
		LayoutAnimator.getFadeAnimator(view, 0.2f, 1.0f, 200);
	}
	
	public static void fadeOutView(final View view) {
		if (view == null) {
			return;
		}
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			uiFadeOutView(view, true);
		} else {
			TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					uiFadeOutView(view, true);
				}
			});
		}
	}

	/**
	 * When the animation ends, the view becomes GONE if hide is true. The listener is then removed
	 * from view.animate(), the view's single reused animator, so it does not fire again on that
	 * view's next animation.
	 */
	private static void uiFadeOutView(final View view, final boolean hide) {
		LayoutAnimator.getFadeAnimator(view, 1.0f, 0.2f, 330).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if(hide) {
					view.setVisibility(View.GONE);
				}
				view.animate().setListener(null);
			}
		});
	}
	
	/**
	 * Returns a new instance sharing the original's constant state. Null gives null, and a
	 * drawable without constant state is returned itself.
	 */
	public static Drawable copyDrawable(Drawable originalDrawable) {
		if (originalDrawable == null) {
			return null;
		}
		if (originalDrawable.getConstantState() == null) {
			return originalDrawable;
		}
		return originalDrawable.getConstantState().newDrawable();
	}
	
	/**
	 * Writes the region into the config "url_rewrite" object, creating the object if absent, and
	 * reports the region through DeviceDataManager. It then clears the cached patterns so realUrl
	 * uses the new "$region" value from its next call on.
	 */
	public static void setRegion(String region) {
		JSONObject urlRewrite = (JSONObject) Config.opt("url_rewrite");
		if (urlRewrite == null) {
			urlRewrite = new JSONObject();
			Config.getAsMap().put("url_rewrite", urlRewrite);
		}
		
		urlRewrite.put("region", region);
		
		DeviceDataManager.getInstance().send(new JSONObject("region", region));
		
		configPatterns = null;
	}
	
	/**
	 * Falls back to the current time when the package cannot be found.
	 */
	public static long getFirstInstallationTime() {
		Context context = BaseApp.getInstance();
		String myPackage = context.getPackageName();
		try {
			PackageInfo myPackageInfo = context.getPackageManager().getPackageInfo(myPackage, 0);
			return myPackageInfo.firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return System.currentTimeMillis();
	}
	
	/**
	 * status becomes every corner radius in px, one x and one y value for each of the four
	 * corners, so 0 gives square corners.
	 */
	public static Drawable getBadgeDrawable(int color, int status) {
		float[] radii = new float[8];
		for (int i = 0; i < radii.length; i++) {
			radii[i] = status;
		}

		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
		drawable.getPaint().setColor(color);
		return drawable;
	}
	
	/**
	 * Shared by all link spans made in one styleUrls call; top starts null and then holds the
	 * font-metrics top of the first line measured.
	 */
	public static final class UrlSpanValidator {
		public Integer top;
	}
	
	/**
	 * Link span that colors links with fieldLinkFont's text color and makes underlining optional.
	 * It pads only lines whose metrics top matches the first line seen: spacing in dp is converted
	 * to px, halved, and added above and below. Example: spacing 8 at densityDpi 480 gives 24 px,
	 * so 12 px on each side.
	 */
	public static class URLSpanNoUnderline extends URLSpan implements LineHeightSpan {
		private final Font fieldLinkFont;
		private final boolean underline;
		private final int spacing;
		private final UrlSpanValidator sv;

		public URLSpanNoUnderline(String url, boolean underline, int spacing, Font fieldLinkFont, UrlSpanValidator sv) {
			super(url);
			this.underline = underline;
			this.fieldLinkFont = fieldLinkFont;
			this.sv = sv;
			this.spacing = dp2px(spacing) / 2;
		}

		@Override
		public void updateDrawState(@NonNull TextPaint ds) {
			super.updateDrawState(ds);

			ds.setColor(fieldLinkFont.getTextColor());
			ds.setUnderlineText(underline);
		}

		@Override
		public void chooseHeight(CharSequence charSequence, int start, int end, int spanstartv, int lineHeight,
				Paint.FontMetricsInt fmi) {
			if (sv.top == null) {
				sv.top = fmi.top;
			}

			// Lines with a different top keep their own height.
			if (sv.top == fmi.top) {
				fmi.top -= spacing;
				fmi.ascent -= spacing;
				fmi.bottom += spacing;
				fmi.descent += spacing;
			}
		}
	}

	/**
	 * Swaps every URLSpan for a URLSpanNoUnderline that keeps the same range and shares one
	 * UrlSpanValidator; with no links it returns false and changes nothing. The
	 * ForegroundColorSpans are then removed and set again over the same ranges, so they come after
	 * the link spans in span order.
	 */
	public static boolean styleUrls(final Spannable strBuilder, int spacing, Font font, boolean underline) {
		final URLSpan[] spans = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
		if (spans.length == 0) {
			return false;
		}

		UrlSpanValidator sv = new UrlSpanValidator();

		int start;
		int end;
		for (final URLSpan span : spans) {
			start = strBuilder.getSpanStart(span);
			end = strBuilder.getSpanEnd(span);
			strBuilder.removeSpan(span);
			strBuilder.setSpan(new URLSpanNoUnderline(span.getURL(), underline, spacing, font, sv), start, end, 0);
		}
		
		final ForegroundColorSpan[] colorSpans = strBuilder.getSpans(0, strBuilder.length(), ForegroundColorSpan.class);
		for (final ForegroundColorSpan span : colorSpans) {
			start = strBuilder.getSpanStart(span);
			end = strBuilder.getSpanEnd(span);
			strBuilder.removeSpan(span);
			strBuilder.setSpan(span, start, end, 0);
		}

		return true;
	}
	
	/**
	 * Uses the system ANDROID_ID unless it is null or equals the single excluded value below.
	 * Otherwise it generates a random UUID once and keeps it in the "device" preferences, so the
	 * fallback id survives restarts but not clearing the app's data.
	 */
	public static String getVendorId() {
		Context context = BaseApp.getInstance();
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId != null && !androidId.equals("9774d56d682e549c")) {
			return androidId;
		}

		SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String prefsIdentifier = prefs.getString("identifier",null);
		if(prefsIdentifier == null) {
			prefsIdentifier = UUID.randomUUID().toString();
			prefs.edit().putString("identifier",prefsIdentifier).apply();
		}
		return prefsIdentifier;
	}
	
	/**
	 * Maps content-mode names to ImageView scale types; null and unknown names crop-fill, like
	 * "ScaleAspectFill".
	 */
	public static ImageView.ScaleType getScaleType(String contentMode) {
		if (contentMode == null || contentMode.equals("ScaleAspectFill")) {
			return ImageView.ScaleType.CENTER_CROP;
		} else {
			if (contentMode.equals("ScaleAspectFit")) {
				return ImageView.ScaleType.CENTER_INSIDE;
			} else {
				if (contentMode.equals("ScaleToFill")) {
					return ImageView.ScaleType.FIT_XY;
				} else {
					return ImageView.ScaleType.CENTER_CROP;
				}
			}
		}
	}

	public static boolean isUiThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	/**
	 * Null passes through. URLEncoder turns spaces into '+', unlike encodeWithUri, which uses
	 * Uri.encode and gives "%20".
	 */
	public static String encode(String string) {
		try {
			return string == null ? null : URLEncoder.encode(string, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		return string;
	}
	
	public static String decode(String string) {
		try {
			return string == null ? null : URLDecoder.decode(string, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		return string;
	}
	
	/**
	 * Adds each element's string form, "null" for null. A delimiter is added only once the builder
	 * is non-empty, so leading empty strings produce none: ["", "a"] joined by "," gives "a".
	 */
	public static String join(Collection<?> s, String delimiter) {
		StringBuilder builder = new StringBuilder();
		Iterator<?> iter = s.iterator();
		while (iter.hasNext()) {
			if (builder.length() > 0) {
				builder.append(delimiter);
			}
			Object next = iter.next();
			builder.append(next);
		}
		return builder.toString();
	}
	
	public static String getLastPathComponent(URI uri) {
		return getLastPathComponent(uri.getPath());
	}
	
	/**
	 * String.split drops trailing empty parts, so "/a/b/" gives "b", while "/" splits into nothing
	 * and gives null.
	 */
	public static String getLastPathComponent(String path) {
		String[] split = path.split("/");
		if (split.length > 0) {
			return split[split.length - 1];
		}
		return null;
	}

	/**
	 * Returns the first activity declared in the manifest whose class name starts with the package
	 * name, or null if none does.
	 */
	public static String getMainActivityName(Context context) throws PackageManager.NameNotFoundException {
		Intent intentMain = new Intent(Intent.ACTION_MAIN);
		intentMain.addCategory(Intent.CATEGORY_LAUNCHER);

		PackageManager pManager = context.getPackageManager();
		String packageName = context.getPackageName();
		PackageInfo packageInfo = pManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		if (packageInfo == null) {
			return null;
		}
		ActivityInfo[] activities = packageInfo.activities;
		if (activities == null) {
			return null;
		}
		for (ActivityInfo activityInfo : activities) {
			String className = activityInfo.name;
			if (className != null && className.startsWith(packageName)) {
				return className;
			}
		}
		return null;
	}
	
	/**
	 * Any failure, including a null name from getMainActivityName, falls back to Context.class.
	 */
	public static Class<?> getMainActivityClass(Context context) {
		try {
			return Class.forName(getMainActivityName(context));
		} catch (Exception e) {
			return Context.class;
		}
	}
	
	/**
	 * Collects activities from every order in OrderHistory, keeping each ActivityId once; the
	 * TreeSet makes the first occurrence win. Activities with IsForApp false are skipped without
	 * claiming their id, so a later entry with the same id can still count. A missing IsForApp
	 * counts as true, and a missing ActivityId counts as 0. An ExpirationDate above zero, in
	 * seconds, gets an English formatted copy added. The activity objects are changed in place and
	 * stay shared with acctDetails.
	 */
	public static JSONArray getPaidActivities(JSONObject acctDetails) {
		JSONArray paidActivities = new JSONArray();
		
		if (acctDetails == null) {
			return paidActivities;
		}
		
		JSONArray orderArray = acctDetails.optJSONArray("OrderHistory");
		if (orderArray == null) {
			return paidActivities;
		}
		
		TreeSet<Integer> activies = new TreeSet<>();
		
		List<JSONObject> orderHistory = orderArray.toJSONList();
		for (JSONObject jsonObject : orderHistory) {
			JSONArray activities = jsonObject.optJSONArray("Activities");
			if (activities == null) {
				continue;
			}
			
			for (JSONObject activity : activities.toJSONList()) {
				if (activity.optBoolean("IsForApp", true) && activies.add(activity.optInt("ActivityId"))) {
					long expDate = activity.optLong("ExpirationDate", -1);
					if (expDate > 0) {
						activity.put("ExpirationDateFormatted", formatDate(expDate * 1000));
					}
					paidActivities.add(activity);
				}
			}
		}
		
		return paidActivities;
	}
	
	/**
	 * optInt gives 0 for entries without an ActivityId.
	 */
	public static JSONArray activitiesToIds(JSONArray paidActivities) {
		JSONArray activityIds = new JSONArray();
		for (JSONObject activity : paidActivities.toJSONList()) {
			int optInt = activity.optInt("ActivityId");
			activityIds.add(optInt);
		}
		return activityIds;
	}
	
	/**
	 * The stored last-update value is in seconds and is converted to ms. Without a positive value,
	 * the environment's "first_run" entry is returned as stored, and it must be a Long.
	 */
	public static long getLastUpdateTime() {
		Number number = (Number) Environment.env.search("persist.background_update.last_update_date", null);
		if (number != null && number.longValue() > 0) {
			return number.longValue() * 1000;
		}

		return (Long) Environment.env.get("first_run");
	}
	
	/**
	 * "a.b.c" with 5 gives {a:{b:{c:5}}}, and a path without dots gives a one-level object.
	 */
	public static JSONObject createDictFromPath(String path, Object value) {
		JSONObject result = new JSONObject();
		String[] split = path.split("\\.");
		JSONObject current = result;
		for (int i = 0; i < split.length; i++) {
			String string = split[i];
			if (i == split.length - 1) {
				current.put(string, value);
			} else {
				JSONObject next = new JSONObject();
				current.put(string, next);
				current = next;
			}
		}
		return result;
	}
	
	/**
	 * An unparsable string is returned unchanged; a parsable one without a path, such as
	 * "mailto:x", gives null from getPath.
	 */
	public static String getPath(String urlString) {
		URI result = null;
		try {
			result = new URI(urlString);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return urlString;
		}
		return result.getPath();
	}
	
	/**
	 * Looks up the raw value and decodes it; a missing name gives null.
	 */
	public static String decodeParamFromUrl(String url, String paramName) {
		HashMap<String, String> parseParameters = parseParameters(url);
		return decode(parseParameters.get(paramName));
	}
	
	/**
	 * Uses English month names in the device's default time zone; time is in ms, as in the
	 * overloads below.
	 */
	public static String formatDateLong(long time) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
		return dateFormat.format(new Date(time));
	}
	
	public static String formatDate(long time) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
		return dateFormat.format(new Date(time));
	}
	
	public static String formatDate(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
		return dateFormat.format(date);
	}
	
	/**
	 * A heuristic on build fields: any one of these markers counts as an emulator.
	 */
	public static boolean isRunningOnEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
		|| Build.FINGERPRINT.startsWith("unknown")
		|| Build.MODEL.contains("google_sdk")
		|| Build.MODEL.contains("Emulator")
		|| Build.MODEL.contains("Android SDK built for x86")
		|| Build.MANUFACTURER.contains("Genymotion")
		|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
		|| "google_sdk".equals(Build.PRODUCT);
	}
	
	/**
	 * Any non-empty installer package name counts, whichever store it names; errors count as not
	 * installed from a store.
	 */
	public static boolean isStoreVersion(Context context) {
		try {
			String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			return !TextUtils.isEmpty(installerPackageName);
		} catch (Throwable e) {
		}
		return false;
	}
	
	public static String createActionUrl(String target, String path, JSONObject params) {
		return String.format("action://%s/%s%s", target, path, params == null ? "" : String.format("?params=%s", encode(params.toString())));
	}
	
	public static String createActionUrl(String target, String path, Object... params) {
		return String.format("action://%s/%s%s", target, path, params.length == 0 ? "" : String.format("?params=%s", encode(new JSONObject(params).toString())));
	}
	
	/**
	 * The fixed English locale keeps digits and separators ASCII whatever the device language.
	 */
	public static String format(String format, Object... args) {
		return String.format(Locale.ENGLISH, format, args);
	}
	
	/**
	 * Parses the response on the calling thread, then reports on the main thread through
	 * TroposphereActivity.handler: failed when isError is set, finished otherwise. An action
	 * listener that is cancelled by the time the post runs gets no call.
	 */
	public static void notifyAsyncListener(final WebCache.AsyncRequestListener listener, @NonNull final CacheResponse response) {
		if (listener == null) {
			return;
		}
		
		processResponse(response, null, response.getContentType());
		
		TroposphereActivity.handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				if (listener instanceof NavigationManager.ActionRequestListener) {
					NavigationManager.ActionRequestListener actionRequestListener = (NavigationManager.ActionRequestListener) listener;
					if (actionRequestListener.isCancelled()) {
						return;
					}
				}
				
				if (response.isError) {
					listener.requestFailed(response);
				} else {
					listener.requestFinished(response);
				}
			}
		});
	}
	
	public static CharSequence getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager());
	}
	
	/**
	 * A null view is ignored; off the main thread, the teardown is posted to
	 * TroposphereActivity.handler.
	 */
	public static void destroyView(final View view) {
		if (view == null) {
			return;
		}
		
		if (isUiThread()) {
			destroyViewInUiThread(view);
		} else {
			TroposphereActivity.handler.post(new Runnable() {

				@Override
				public void run() {
					destroyViewInUiThread(view);
				}
			});
		}
	}
	
	/**
	 * An HtmlView is flagged to destroy itself on detach when its attached check is true, and
	 * otherwise destroyed with 1000 passed to destroy. Other ViewGroups are emptied from the last
	 * child to the first, so indices stay valid during removal, and each child is torn down
	 * recursively. AdapterViews are skipped because they do not support removeViewAt.
	 */
	private static void destroyViewInUiThread(View view) {
		if (view instanceof HtmlView) {
			HtmlView webView = (HtmlView) view;
			if (webView.isAttachedToWindowPreKitKat()) {
				webView.setDestroyOnDetachFromWindow();
			} else {
				webView.destroy(1000);
			}
		} else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = vg.getChildCount() - 1; i >= 0; i--) {
				View v = vg.getChildAt(i);
				vg.removeViewAt(i);
				destroyViewInUiThread(v);
			}
		}
	}
	
	/**
	 * A shallow copy: values go in as Bundle returns them, nested Bundles included.
	 */
	public static JSONObject bundleToJson(Bundle bundle) {
		JSONObject jsonBundle = new JSONObject();
		for (String key : bundle.keySet()) {
			jsonBundle.put(key, bundle.get(key));
		}
		return jsonBundle;
	}
	
	/**
	 * Interleaves the two byte arrays from Defines, the first at even positions and the second at
	 * odd ones while it still has bytes, then Base64-encodes the result. With 3 bytes each, the
	 * order is d0 s0 d1 s1 d2 s2. The even index stays inside the buffer only if the second array
	 * is no more than one byte shorter than the first.
	 */
	public static String rand() {
		byte[] devTest = Defines.DEV_TEST;
		byte[] randomSub = Defines.RANDOM_SUB;
		byte[] buffer = new byte[devTest.length + randomSub.length];
		for (int i = 0; i < devTest.length; i++) {
			buffer[i * 2] = devTest[i];
			if (i < randomSub.length) {
				buffer[i * 2 + 1] = randomSub[i];
			}
		}
		return Base64.encode(buffer);
	}
	
	/**
	 * Rebuilds the tree into new JSONObject and JSONArray containers, recursing through nested
	 * ones. Each value is taken as get and iteration return it, and leaf values are not copied.
	 * The JSONArray overload below works the same way.
	 */
	public static JSONObject executeVariants(JSONObject object) {
		JSONObject result = new JSONObject();
		Set<String> keySet = object.keySet();
		for (String key : keySet) {
			Object value = object.get(key);
			if (value instanceof JSONObject) {
				value = executeVariants((JSONObject) value);
			} else if (value instanceof JSONArray) {
				value = executeVariants((JSONArray) value);
			}
			result.put(key, value);
		}
		return result;
	}
	
	public static JSONArray executeVariants(JSONArray array) {
		JSONArray result = new JSONArray();
		for (Object value : array) {
			if (value instanceof JSONObject) {
				value = executeVariants((JSONObject) value);
			} else if (value instanceof JSONArray) {
				value = executeVariants((JSONArray) value);
			}
			result.add(value);
		}
		return result;
	}

	public static JSONObject json(Object... values) {
		return new JSONObject(values);
	}

	/**
	 * Hashes the strings in sequence with the platform default charset, so sha256("a", "b") equals
	 * sha256("ab"). The result is zero-padded to 64 lowercase hex digits.
	 */
	public static String sha256(String... values) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (String data : values) {
			digest.update(data.getBytes());
		}
		byte[] hash = digest.digest();
		return String.format("%0" + (hash.length * 2) + "x", new BigInteger(1, hash));
	}

	/**
	 * A single String argument selects this fixed-arity overload over the varargs one. It returns
	 * null on any failure, including a null value, instead of throwing.
	 */
	public static String sha256(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(value.getBytes());
			byte[] hash = digest.digest();
			return String.format("%0" + (hash.length * 2) + "x", new BigInteger(1, hash));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Reads the platform dimension resource by name and gives 0 when it does not exist.
	 */
	public static int getStatusBarHeight() {
		Resources resources = BaseApp.getInstance().getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	/**
	 * Gives two lowercase hex digits per byte, high nibble first, keeping leading zeros: {0x0f,
	 * 0xa0} gives "0fa0".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	private final static char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * Null-safe; Uri.encode percent-encodes spaces as "%20".
	 */
	public static String encodeWithUri(String value) {
		if (value == null) {
			return null;
		}
		return Uri.encode(value);
	}
}
