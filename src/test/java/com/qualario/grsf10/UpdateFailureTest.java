/*
 * Checks that a background update whose record handling throws ends in an error notification. The
 * test adds a handler to the activity's navigation manager that fails on every record and marks
 * the user as signed in. It then observes both the success and the error message and waits up to
 * 40 seconds for the first to arrive. Exactly one message, the error, must be posted.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.bson.BSONParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** On its own, as UpdateTest is, so that the first update check finds the content not yet updated. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateFailureTest extends StartedApp {
    /**
     * The wait loop reads this list while messages are added, and a copy-on-write list keeps each
     * read consistent.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();

    /**
     * NotificationCenter reaches this method through the name "onMessage" given to addObserver, so
     * renaming it breaks both subscriptions.
     */
    public void onMessage(NotificationCenter.AppMessage message) {
        posted.add(message.name);
    }

    @Test
    public void updateThatFailsWhileApplyingIsReportedAsAnError() throws Exception {
        NavigationManager manager = ReflectionHelpers.getField(phone.activity, "navigationManager");
        manager.addBackgroundUpdateHandler(new BackgroundUpdateHandler() {
            @Override
            public void start(JSONObject data) {
            }

            @Override
            public void handleRecord(BSONParser.BSON record) {
                // Every record fails, so applying the update can never succeed.
                throw new IllegalStateException("no room left");
            }

            @Override
            public boolean end(boolean success) {
                return true;
            }
        });
        Environment.env.put("is_logged_in", true);
        NotificationCenter.addObserver(this, "background_update.success", "onMessage");
        NotificationCenter.addObserver(this, "background_update.error", "onMessage");
        assertTrue(phone.waitFor(() -> !posted.isEmpty(), 40));
        assertEquals(List.of("background_update.error"), posted);
    }
}
