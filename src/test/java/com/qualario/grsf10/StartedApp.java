package com.qualario.grsf10;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;

/** Tests that begin with the app started against the content server stand-in, its first page shown. */
public abstract class StartedApp {
    protected Phone phone;

    @Before
    public void startApp() throws Exception {
        // Each test starts its own server and app and waits for the first page to be shown.
        phone = Phone.start();
        assertTrue(phone.waitFor(() -> phone.mainHtml() != null, 30));
    }

    @After
    public void stopServer() {
        phone.stop();
    }
}
