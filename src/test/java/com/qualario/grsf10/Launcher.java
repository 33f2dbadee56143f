/*
 * Runs the app from a plain command file and prints what it shows, as a manual driver rather than
 * a check. Phone.start is given a key file and a flag that is false only when the first non-blank
 * line reads offline. The driver waits for the first page or a dialog and prints the screen. It
 * then runs each non-blank line and prints the screen again after a one-unit idle. The helper
 * methods below all act on the shared phone field, so that field must be set before any command
 * runs.
 */
package com.qualario.grsf10;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.TextView;
import android.webkit.JavascriptInterface;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.qualario.grsf10.R;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (launch.sh): starts the app against the content server stand-in, then runs
 * the commands of the file named by -Dcommands, one per line, printing the screen after each.
 * It is left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Set once in run() and read by every command helper, so the helpers work only after the app
     * has started.
     */
    private Phone phone;

    @Test
    public void run() throws Exception {
        // With no commands property the list is empty, so the app still starts, prints its first
        // screen and the closing output, then stops.
        String commands = System.getProperty("commands");
        List<String> lines = commands == null ? List.of() : Files.readAllLines(new File(commands).toPath());
        // Only the first non-blank line, trimmed, is compared. That same line stays in the list
        // and later runs as the offline command, which stops the server.
        boolean offline = lines.stream().filter(line -> !line.isBlank()).findFirst().orElse("").trim().equals("offline");
        // The key path is relative to the working directory, so the launch has to run from the
        // project root.
        phone = Phone.start(new File("stubs/contentserver/server-key.der"), !offline);
        // Continues when either a main page or a dialog exists, because some starts end on a
        // dialog and never show a page.
        phone.waitFor(() -> phone.mainHtml() != null || phone.dialog() != null, 30);
        System.out.print(phone.describe() + phone.outside());
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            // Splitting at the first space only keeps the argument whole: "js app call [1, 2]"
            // becomes the verb js and the argument "app call [1, 2]".
            run(line.trim().split(" ", 2));
            // The idle lets the effects of the command settle before the screen is printed.
            phone.idle(1);
            System.out.print(phone.describe() + phone.outside());
        }
        // What the app still sends (device data waits three seconds) reaches the server before it stops.
        phone.idle(4);
        System.out.print(phone.outside());
        phone.stop();
    }

    private void run(String[] command) throws Exception {
        // A command with no argument, such as pull, gets the empty string, which drawer reads as
        // "list the items".
        String argument = command.length > 1 ? command[1] : "";
        switch (command[0]) {
            case "tap": phone.tap(argument); break;
            case "loaded": phone.loaded(); break;
            case "offline": phone.server.stop(); break;
            case "back": phone.back(); break;
            case "button": phone.button(argument); break;
            // The argument must be a decimal integer, otherwise the parse throws and ends the
            // whole run.
            case "wait": phone.idle(Integer.parseInt(argument)); break;
            case "shot": phone.shot(new File(argument)); System.out.println("shot: " + argument); break;
            // The argument splits into at most three parts: the bridge name, the method name and a
            // JSON array of arguments that may itself contain spaces.
            case "js": js(argument.split(" ", 3)); break;
            case "drawer": drawer(argument); break;
            case "pull": phone.pull(); break;
            // The VIEW intent goes to the running activity as a new intent, the way a tapped link
            // from another app would arrive.
            case "intent": phone.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(argument))); break;
            case "push": push(argument); break;
            // Pause comes before stop and restart before resume, following the lifecycle order
            // that takes the app to the background and back.
            case "background": phone.controller.pause().stop(); break;
            case "foreground": phone.controller.restart().resume(); break;
            // An unknown verb is reported and skipped, and the remaining lines still run.
            default: System.out.println("unknown command: " + command[0]);
        }
    }

    /** The page's script calls a method of a bridge object with the JSON array's arguments. */
    private void js(String[] call) throws Exception {
        Object bridge = shadowOf(phone.mainWebView()).getJavascriptInterface(call[0]);
        // Without a third part the array is empty, so only methods that take no parameters can
        // match.
        JSONArray arguments = new JSONArray(call.length > 2 ? call[2] : "[]");
        // getMethods includes inherited public methods in no fixed order, so the first method with
        // this name, the JavascriptInterface annotation and a matching parameter count is the one
        // that gets called.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(call[1]) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == arguments.length()) {
                Object[] values = new Object[arguments.length()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // JSON null becomes null, boolean and int parameters are read as those types,
                    // and every other value is passed as its text. With parameters (boolean, int,
                    // String) and [true, 3, {"a":1}], the call gets true, 3 and "{"a":1}".
                    values[i] = arguments.isNull(i) ? null
                            : type == boolean.class ? arguments.getBoolean(i)
                            : type == int.class ? arguments.getInt(i)
                            : arguments.get(i).toString();
                }
                Object result = method.invoke(bridge, values);
                // A void method returns null, so nothing is printed for it.
                if (result != null) {
                    System.out.println("js result: " + result);
                }
                return;
            }
        }
        // This is reached only when no method matched on name, annotation and argument count.
        System.out.println("no such bridge method: " + call[0] + "." + call[1]);
    }

    /** Opens the drawer and lists its items, or taps the item with this label. */
    private void drawer(String label) {
        DrawerLayout drawer = phone.activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = phone.activity.findViewById(R.id.navigation_view);
        // The drawer is opened only for the listing form. Tapping an item by label assumes the
        // menu can act while the drawer is closed.
        if (label.isEmpty()) {
            phone.home();
            if (!phone.waitDrawn(() -> drawer.isDrawerOpen(GravityCompat.START), 5)) {
                System.out.println("the drawer did not open");
            }
        }
        // The update strip is printed only when the progress view is present in the navigation
        // view.
        if (label.isEmpty() && navigation.findViewById(R.id.background_update_progress) != null) {
            System.out.println("update strip: " + ((TextView) navigation.findViewById(R.id.title)).getText()
                    + " | " + ((TextView) navigation.findViewById(R.id.subtitle)).getText());
        }
        // A label is matched against every item, so each item with that exact title is acted on,
        // not just the first.
        for (MenuItem item : Phone.drawerItems(navigation.getMenu())) {
            if (label.isEmpty()) {
                // The badge is read from the item's action view, and an empty badge adds nothing
                // to the line. Output looks like: drawer item: News (icon) (checked) [3].
                TextView badge = item.getActionView() == null ? null : item.getActionView().findViewById(R.id.badgeText);
                System.out.println("drawer item: " + item.getTitle() + (item.hasSubMenu() ? " (section)" : "")
                        + (item.getIcon() != null ? " (icon)" : "") + (item.isChecked() ? " (checked)" : "")
                        + (badge != null && badge.getText().length() > 0 ? " [" + badge.getText() + "]" : ""));
            } else if (label.contentEquals(item.getTitle())) {
                // Runs the item's action through the menu with no flags, the same path a user's
                // tap takes.
                navigation.getMenu().performIdentifierAction(item.getItemId(), 0);
            }
        }
    }

    /** A push notification's extras reach the running app. */
    private void push(String extras) {
        Intent intent = new Intent();
        // Pairs are separated by single spaces, and each pair is split at its first '='. So
        // "url=a=b flag" gives url = "a=b" and flag = "". An empty argument gives one extra whose
        // key is empty.
        for (String pair : extras.split(" ")) {
            String[] keyValue = pair.split("=", 2);
            intent.putExtra(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        // The intent has no action, only extras, and reaches the running activity as a new intent.
        phone.controller.newIntent(intent);
    }
}
