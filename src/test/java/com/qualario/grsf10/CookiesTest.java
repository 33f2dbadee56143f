/*
 * Shows second.html so the server sets a cookie, then reads it back through a newly built
 * PersistentCookieStore, standing in for a restart. A cookie added with a one-second lifetime must
 * be gone from the next new store after 1.5 seconds, while the server's cookie stays.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.cache.PersistentCookieStore;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** On its own, so that the web cache's cookie store is made with this test's application. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CookiesTest {
    private static final String APP = "http://content.example/app/";
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void serverCookiesAreKeptAcrossARestartForTheRestOfTheirLifetime() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitFor(() -> phone.mainHtml() != null, 30));
        phone.tap(APP + "second.html");
        assertTrue(phone.shows("The second page"));
        // A new store over the same application and CookieManager sees only what was kept, as it
        // would after a restart.
        PersistentCookieStore restarted = new PersistentCookieStore(RuntimeEnvironment.getApplication(),
                android.webkit.CookieManager.getInstance());
        // A cookie the server set while serving second.html is expected for index.html too, so it
        // applies across the app's pages.
        HttpCookie cookie = restarted.get(URI.create(APP + "index.html")).get(0);
        assertEquals("seen=second", cookie.getName() + "=" + cookie.getValue());
        HttpCookie brief = new HttpCookie("brief", "1");
        // Lifetime of one second; the 1500 ms sleep outlasts it.
        brief.setMaxAge(1);
        restarted.add(URI.create(APP), brief);
        Thread.sleep(1500);
        List<String> names = new PersistentCookieStore(RuntimeEnvironment.getApplication(), android.webkit.CookieManager.getInstance())
                .get(URI.create(APP + "index.html")).stream().map(HttpCookie::getName).collect(Collectors.toList());
        // Only the server's cookie is left: the expired one is dropped on reading.
        assertEquals(List.of("seen"), names);
    }
}
