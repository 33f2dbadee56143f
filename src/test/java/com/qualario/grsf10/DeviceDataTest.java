/*
 * Starts the app and polls the stub server's received requests for a body under the devices path
 * containing given text. It checks the first report, a push token sent by action, and the bookmark
 * list sent after a bookmark is added.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceDataTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private boolean received(String text) {
        // Any request under the devices path whose body contains the text counts, whenever it
        // arrived.
        return phone.waitFor(() -> phone.server.received.entrySet().stream().anyMatch((Map.Entry<String, String> put) ->
                put.getKey().startsWith("http://content.example/devices/app/") && put.getValue().contains(text)), 20);
    }

    @Test
    public void deviceDataAndTheBookmarksArePutToTheServerAfterTheDelay() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitFor(() -> phone.mainHtml() != null, 30));
        // The first report carries platform_id 14 and a null bookmark list while nothing is
        // bookmarked.
        assertTrue(received("\"platform_id\":14"));
        assertTrue(received("\"bookmarked_urls\":null"));
        // The params are the URL-encoded JSON {"push_token":"abc"}.
        phone.tap("action://devicedata/send?params=%7B%22push_token%22%3A%22abc%22%7D");
        assertTrue(received("\"push_token\":\"abc\""));
        // Adding a bookmark must lead to a report that carries a bookmarks array.
        phone.tap("action://bookmarks/add?params=%7B%22url%22%3A%22http%3A%2F%2Fcontent.example%2Fapp%2Fcolumns.tropo%22%7D");
        assertTrue(received("\"bookmarks\":[{"));
    }
}
