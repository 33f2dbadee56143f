/*
 * Tests the sign-in gate against the content server. Tapping a members-only page opens a sign-in
 * modal in a second web view. Credentials go out as signin.agslogin links, and the signed-in state
 * is read back from Environment.env. The second test checks that the premium page stays closed
 * while the store reports the subscription inactive.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralnotor.troposphere.utils.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest extends StartedApp {
    private static final String APP = "http://content.example/app/";


    /**
     * The modal's HTML is the second web view's last loaded data. With fewer than two web views,
     * or nothing loaded yet, it is the empty string, so waits on contains stay false instead of
     * failing.
     */
    private String modalHtml() {
        return phone.webViews().size() < 2 || shadowOf(phone.webViews().get(1)).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(phone.webViews().get(1)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void gateSendsToSignInWhichOpensItUntilSignedOut() {
        phone.tap(APP + "members.html");
        assertTrue(phone.waitFor(() -> modalHtml().contains("Sign in"), 20));
        // Credentials travel in the link's fragment, with the @ percent-encoded as %40. A wrong
        // password keeps the modal open and shows an error.
        phone.tap(APP + "signin.agslogin#Login?email_address=reader%40example.org&password=wrong");
        assertTrue(phone.waitFor(() -> modalHtml().contains("Wrong e-mail address or password."), 20));
        phone.tap(APP + "signin.agslogin#Login?email_address=reader%40example.org&password=secret");
        // A right password closes the modal, leaving only the main web view.
        assertTrue(phone.waitFor(() -> phone.webViews().size() == 1, 20));
        assertEquals(true, Environment.env.get("is_logged_in"));
        assertEquals("reader@example.org", Environment.env.get("user_email"));
        assertEquals("reader@example.org", Environment.env.get("email_address"));
        phone.tap(APP + "index.html");
        assertTrue(phone.shows("Welcome"));
        phone.tap(APP + "members.html");
        assertTrue(phone.shows("Members only"));
        // Two seconds pass so that a sign-in modal, if the gate still sent one, would have time to
        // appear. One web view afterwards means the gate let the user through.
        phone.idle(2);
        assertEquals(1, phone.webViews().size());
        phone.tap(APP + "signin.agslogin#Logout");
        assertTrue(phone.waitFor(() -> Environment.env.get("is_logged_in") == null, 20));
        assertEquals(null, Environment.env.get("user_email"));
    }

    @Test
    public void unpaidStoreLeavesTheSubscriberGateClosed() {
        phone.tap(APP + "premium.html");
        assertTrue(phone.shows("A subscription is needed"));
        assertEquals(false, Environment.env.search("products.grsf10_sub.is_active"));
    }
}
