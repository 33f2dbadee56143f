/*
 * Runs the app under Robolectric through a content update that is first blocked and then applied.
 * Once the main page loads, four update notifications are recorded in posted. The test waits for
 * the block and the drawer's subscription subtitle, then sets is_logged_in and posts
 * background_update.begin. It then expects success, the check message before content_update.start,
 * the updated drawer title and the updated welcome page.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {
    private Phone phone;
    /**
     * Copy-on-write, so contains, indexOf and toString can read the list while onMessage appends
     * to it.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        phone.stop();
    }

    /**
     * Each addObserver call registers this method by its name as a string, so a rename must change
     * that string too.
     */
    public void onMessage(NotificationCenter.AppMessage message) {
        posted.add(message.name);
    }

    @Test
    public void updateBlockedByItsCriteriaWaitsThenAppliesAndTheStripSaysSo() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitFor(() -> phone.mainHtml() != null, 30));
        for (String message : new String[]{"background_update.check", "content_update.start", "background_update.blocked",
                "background_update.success"}) {
            NotificationCenter.addObserver(this, message, "onMessage");
        }
        NavigationView drawer = phone.activity.findViewById(R.id.navigation_view);
        assertTrue(phone.waitFor(() -> posted.contains("background_update.blocked"), 40));
        assertTrue(phone.waitFor(() -> "This update needs a subscription.".contentEquals(
                ((TextView) drawer.findViewById(R.id.subtitle)).getText()), 5));
        // Success is awaited only after this login flag is set and a new begin is posted, so these
        // two steps are what the test relies on to unblock the update.
        Environment.env.put("is_logged_in", true);
        NotificationCenter.postNotification("background_update.begin");
        assertTrue(phone.waitFor(() -> posted.contains("background_update.success"), 40));
        assertTrue(posted.toString(), posted.indexOf("background_update.check") < posted.indexOf("content_update.start"));
        assertTrue(phone.waitFor(() -> "Content updated".contentEquals(((TextView) drawer.findViewById(R.id.title)).getText()), 5));
        phone.tap("http://content.example/app/index.html");
        assertTrue(phone.shows("Welcome to grsf10, updated"));
    }
}
