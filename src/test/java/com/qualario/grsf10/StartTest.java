/*
 * Tests app start-up with Phone: the first page shown with no dialog, Config read after it was
 * closed, and content signed with a freshly generated key instead of the server's own. Each test
 * starts its own Phone, and the After method stops its server. JUnit removes the temporary folder
 * that holds the generated key.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.utils.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void startShowsTheFirstPage() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitFor(() -> phone.mainHtml() != null, 30));
        assertTrue(phone.mainHtml().contains("Welcome to grsf10"));
        assertNull(phone.dialog());
    }

    @Test
    public void configReadWithNoActivityBoundStillLoadsForTheNextActivity() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitFor(() -> phone.mainHtml() != null, 30));
        // With Config closed, opt returns its default "none". newInstance and init then bind
        // Config to the activity again and load it.
        Config.close();
        assertEquals("none", Config.opt("shortname", "none"));
        Config.newInstance(phone.activity);
        Config.init();
        assertTrue(Config.isInitialized());
    }

    @Test
    public void configSignedWithAnotherKeyShowsTheConfigurationError() throws Exception {
        File otherKey = folder.newFile("other-key.der");
        // getEncoded gives a fresh RSA private key in PKCS#8 form. The server signs with it, and
        // the app rejects the result.
        Files.write(otherKey.toPath(), KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
        phone = Phone.start(otherKey);
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 30));
        // dialog() renders the message followed by each visible button in brackets, in the order
        // positive, negative, neutral.
        assertEquals("Application configuration error. [Update Config and Restart] [Exit]", phone.dialog());
        assertNull(phone.mainHtml());
        // The decode failure is also logged under the tag Crashlytics, which ShadowLog captures.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(line ->
                line.msg.equals("logException: java.lang.IllegalStateException: Unable to decode config data")));
    }
}
