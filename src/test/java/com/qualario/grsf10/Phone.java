package com.qualario.grsf10;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.views.HtmlView;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of a phone for the app under Robolectric: it starts the content server
 * stand-in, points the app's HTTP at it, launches the activity, and does what a user, the system
 * and the web engine would do. It holds no app logic.
 */
public class Phone {
    /**
     * Public so that tests can read the server's log and received bodies directly.
     */
    public final ContentServer server;
    public final ActivityController<TroposphereActivity> controller;
    public final TroposphereActivity activity;
    /** The last snackbar text seen while time passed, until the screen is next described. */
    private String snackbarSeen;
    /** How many of the server's log lines outside() has read. */
    private int serverLogRead;

    /** Starts the server with the sample content and its own key, then the app. */
    public static Phone start() throws Exception {
        // The path resolves against the JVM's working directory, as does the content folder used
        // in start().
        return start(new File("stubs/contentserver/server-key.der"));
    }

    public static Phone start(File signingKey) throws Exception {
        return start(signingKey, true);
    }

    /** Starts the app, with the server up or already gone. */
    public static Phone start(File signingKey, boolean serverUp) throws Exception {
        // Sends the app's log lines to the test's standard output.
        ShadowLog.stream = System.out;
        ContentServer server = new ContentServer(new File("stubs/content"), signingKey);
        // Started even when it is meant to be down, so that there is a port to point the proxy at;
        // stopping it leaves that port with nothing listening.
        int port = server.start();
        if (!serverUp) {
            server.stop();
        }
        // The standard http.proxyHost/http.proxyPort properties route java.net HTTP through the
        // server, so the app's absolute URLs reach it. They are JVM-wide and must be set before
        // the constructor launches the activity.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return new Phone(server);
    }

    private Phone(ContentServer server) {
        this.server = server;
        // The phone's storage: 400 MB free where the app keeps its files.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
        // setup() takes the activity through create, start and resume before it is returned.
        controller = Robolectric.buildActivity(TroposphereActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Lets time pass, running posted work, until the condition holds or the time is up. A
     * condition that cannot be read yet (a view not there during a transition) counts as false.
     */
    public boolean waitFor(BooleanSupplier condition, int seconds) {
        // Wall-clock time, because the server and the app's background threads run in real time.
        // Each turn advances the main looper's clock by 50 ms but sleeps only 20 ms of real time,
        // so posted delays come due faster than the wall clock.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Recorded on every turn because a snackbar can appear and go between two calls to
            // describe().
            snackbarSeen = snackbar() != null ? snackbar() : snackbarSeen;
            if (holds(condition)) {
                return true;
            }
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt ends the wait as not met.
                return false;
            }
        }
        // One last look, for a condition that background threads made true during the final sleep,
        // or for a wait of zero seconds.
        return holds(condition);
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            return false;
        }
    }

    public void idle(int seconds) {
        // The condition never holds, so this always runs for the whole time.
        waitFor(() -> false, seconds);
    }

    /** Lets time pass until the main web view's HTML holds the text. */
    public boolean shows(String text) {
        // A null mainHtml() throws here, which holds() counts as not yet shown.
        return waitFor(() -> mainHtml().contains(text), 20);
    }

    /** The HTML loaded into the main web view, or null. */
    public String mainHtml() {
        HtmlView view = mainWebView();
        // Null when the view's content came from loadUrl rather than from loaded HTML.
        ShadowWebView.LoadDataWithBaseURL data = view == null ? null : shadowOf(view).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    public HtmlView mainWebView() {
        List<HtmlView> views = webViews();
        // The last one is the dialog's when a non-alert dialog shows, otherwise the last in the
        // main window's tree order.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** The web views on screen: the main window's, then a dialog's. */
    public List<HtmlView> webViews() {
        List<HtmlView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog() may return a dismissed dialog, hence the isShowing check; alert
        // dialogs are read by dialog() instead.
        if (dialog != null && dialog.isShowing() && !(dialog instanceof AlertDialog)) {
            collect(dialog.getWindow().getDecorView(), found);
        }
        return found;
    }

    private static void collect(View view, List<HtmlView> found) {
        // isShown() also excludes views whose ancestors are hidden.
        if (view instanceof HtmlView && view.isShown()) {
            found.add((HtmlView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * The user taps a link: the web engine hands it to the WebViewClient of the page that shows
     * it (the web view whose HTML names the link's last path part), or of the main page.
     */
    public void tap(String url) {
        HtmlView view = mainWebView();
        String name = url.substring(url.lastIndexOf('/') + 1);
        for (HtmlView candidate : webViews()) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(candidate).getLastLoadDataWithBaseURL();
            // A later match replaces an earlier one, so the last web view naming the link wins.
            if (!name.isEmpty() && data != null && data.data.contains(name)) {
                view = candidate;
            }
        }
        // The client is called directly and its return value ignored. Throws if no web view is on
        // screen.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** The web engine reports the pages shown as rendered. */
    public void loaded() {
        for (HtmlView view : webViews()) {
            ((EngineWebView) Shadow.extract(view)).progress = 100;
            // Every web view on screen must have had HTML loaded, or this throws.
            shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
            view.onNewPicture(view, null);
        }
    }

    /** The user pulls the first pull-to-refresh view on screen; returns it, or null. */
    public SwipeRefreshLayout pull() throws Exception {
        // Searches only the main window, not dialogs.
        SwipeRefreshLayout layout = find(activity.getWindow().getDecorView(), SwipeRefreshLayout.class);
        if (layout != null) {
            // The listener is read from a private field because SwipeRefreshLayout exposes no
            // getter; a rename of that field in the library breaks this.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // Set first so that the layout is refreshing, as after a real pull, and the app's
            // stopping it can be seen.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        }
        return layout;
    }

    /** The drawer's items, each section followed by its own. */
    public static List<MenuItem> drawerItems(Menu menu) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
            if (menu.getItem(i).hasSubMenu()) {
                // Depth first, so a submenu's items follow their section directly.
                items.addAll(drawerItems(menu.getItem(i).getSubMenu()));
            }
        }
        return items;
    }

    /** The first view of the type shown in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The root itself counts, so find(x, type) returns x if it matches.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user presses the action bar's home button (the drawer's button when there is a drawer). */
    public void home() {
        // Throws if there is no action bar or no image button shown in it.
        find(activity.findViewById(androidx.appcompat.R.id.action_bar), ImageButton.class).performClick();
    }

    public void back() {
        // The activity acts on Back only on a key up that follows a down, so both are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Presses the button with this text in the dialog shown. */
    public boolean button(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            // Tried in this order; the first button whose text matches exactly is pressed.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && text.contentEquals(button.getText())) {
                    // True only if the button had a click listener to call.
                    return button.performClick();
                }
            }
        }
        return false;
    }

    /**
     * Draws the window, as the screen's next frame would: what moves while drawn (the drawer
     * sliding) moves on. Robolectric draws no frames of its own.
     */
    public Bitmap draw() {
        View root = activity.getWindow().getDecorView();
        // Throws before the window is laid out, since a bitmap cannot have a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Waits as waitFor does, drawing a frame each time: for what moves only while drawn. */
    public boolean waitDrawn(BooleanSupplier condition, int seconds) {
        // draw() never returns null; the check only makes a frame be drawn before each reading of
        // the condition.
        return waitFor(() -> draw() != null && condition.getAsBoolean(), seconds);
    }

    public void shot(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value makes no difference.
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The last JavaScript sent to the main web view, or null. */
    public String lastJs() {
        // Throws when no web view is shown. A page loaded after the script hides it, since only
        // the last loaded URL is kept.
        String url = shadowOf(mainWebView()).getLastLoadedUrl();
        return url != null && url.startsWith("javascript:") ? url : null;
    }

    /** The alert dialog shown, as its message and buttons, or null. */
    public String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        TextView message = dialog.findViewById(android.R.id.message);
        text.append(message == null ? "" : message.getText());
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                // Hidden buttons are left out, for example "Application configuration error.
                // [Update Config and Restart] [Exit]".
                text.append(" [").append(button.getText()).append(']');
            }
        }
        return text.toString();
    }

    /** The text of the snackbar shown, or null. */
    public String snackbar() {
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // isShown() excludes a snackbar that has been dismissed but is still in the view tree.
        return snackbar != null && snackbar.isShown() ? snackbar.getText().toString() : null;
    }

    /** What the screen shows, as text. */
    public String describe() {
        StringBuilder out = new StringBuilder("== screen\n");
        if (activity.getSupportActionBar() != null) {
            out.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        }
        for (HtmlView view : webViews()) {
            ShadowWebView shadow = shadowOf(view);
            ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
            int[] place = new int[2];
            view.getLocationOnScreen(place);
            // The base URL when HTML was loaded, otherwise the last URL loaded.
            out.append("web view: ").append(data == null ? shadow.getLastLoadedUrl() : data.baseUrl)
                    .append(String.format(" at %d,%d%n", place[0], place[1]));
            if (data != null) {
                // Whitespace is collapsed and the HTML cut to its first 300 characters.
                String html = data.data.replaceAll("\\s+", " ").trim();
                out.append("  html: ").append(html, 0, Math.min(300, html.length())).append('\n');
            }
            String url = shadow.getLastLoadedUrl();
            if (url != null && url.startsWith("javascript:")) {
                out.append("  last js: ").append(url).append('\n');
            }
        }
        String dialog = dialog();
        if (dialog != null) {
            out.append("dialog: ").append(dialog).append('\n');
        }
        String snackbar = snackbar() != null ? snackbar() : snackbarSeen;
        // Cleared once read, so each remembered snackbar is described only once.
        snackbarSeen = null;
        if (snackbar != null) {
            out.append("snackbar: ").append(snackbar).append('\n');
        }
        return out.toString();
    }

    /**
     * What left the app since the last call: each activity of another app that it started (its
     * intent's action and data, and a chooser's inner intent with its extras), and each PUT or
     * POST that the server kept (method, URL and body).
     */
    public String outside() {
        StringBuilder out = new StringBuilder();
        // getNextStartedActivity() removes each intent it returns, so every intent is reported
        // once.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            out.append("started: ").append(intent.getAction()).append(intent.getData() == null ? "" : " " + intent.getData());
            // A chooser carries the intent it offers in EXTRA_INTENT.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) {
                out.append(" (").append(inner.getAction());
                for (String key : inner.getExtras() == null ? Set.<String>of() : inner.getExtras().keySet()) {
                    out.append(' ').append(key).append('=').append(inner.getExtras().get(key));
                }
                out.append(')');
            }
            out.append('\n');
        }
        // serverLogRead is a cursor into the log, so each line is read once across calls.
        for (; serverLogRead < server.log.size(); serverLogRead++) {
            // A line starts with the method and then the URL; the limit of 3 keeps the rest of the
            // line together.
            String[] request = server.log.get(serverLogRead).split(" ", 3);
            if (!request[0].equals("GET")) {
                // The body is looked up by URL, so two requests to the same URL both show what
                // received holds for it now.
                out.append("server received: ").append(request[0]).append(' ').append(request[1])
                        .append(' ').append(server.received.get(request[1])).append('\n');
            }
        }
        return out.toString();
    }

    public void stop() {
        // Stops only the server; the activity stays as it is.
        server.stop();
    }
}
