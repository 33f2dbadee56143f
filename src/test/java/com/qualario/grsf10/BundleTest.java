/*
 * Starts the app with Phone.start, given the content server's key file and false. It then checks
 * that the welcome page is shown, that the cache preferences record version 1, and that the web
 * cache data file exists.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BundleTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void firstStartExtractsTheBundleWhichAnswersWithTheServerGone() throws Exception {
        phone = Phone.start(new File("stubs/contentserver/server-key.der"), false);
        assertTrue(phone.waitFor(() -> phone.mainHtml() != null, 30));
        assertTrue(phone.mainHtml().contains("Welcome to grsf10"));
        Context app = RuntimeEnvironment.getApplication();
        // 0 is the default for an unset key, so 1 means a version was written.
        assertEquals(1, app.getSharedPreferences("cache", Context.MODE_PRIVATE).getInt("version", 0));
        // The web cache file sits in a webcache folder under the parent of the cache directory,
        // the app's data directory.
        assertTrue(new File(app.getCacheDir().getParent(), "webcache/webcache_data.bin").isFile());
    }
}
