package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.interfaces.MenuHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The parts offered to other code, each with the caller's part supplied here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfferedPartsTest {
    private Phone phone;
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitFor(() -> phone.mainHtml() != null, 30));
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void fullScreenVideoShowsInADialogThatBackHides() {
        FrameLayout video = new FrameLayout(phone.activity);
        WebChromeClient client = shadowOf(phone.mainWebView()).getWebChromeClient();
        client.onShowCustomView(video, () -> events.add("hidden"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(video, ((FrameLayout) dialog.findViewById(android.R.id.content)).getChildAt(0));
        phone.back();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("hidden"), events);
    }

    @Test
    public void registeredHandlersReceiveTheirEvents() {
        phone.activity.registerHardwareKeyListener(KeyEvent.KEYCODE_VOLUME_UP, keyCode -> events.add("key " + keyCode));
        phone.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        phone.activity.setMenuHandler(new MenuHandler() {
            @Override
            public void createOptionsMenu(Menu menu) {
                menu.add(0, 7, 0, "Share");
            }

            @Override
            public void menuOpened(Menu menu) {
            }

            @Override
            public void menuItemSelected(MenuItem item) {
                events.add("menu " + item.getItemId());
            }
        });
        phone.idle(1);
        assertTrue(shadowOf(phone.activity).clickMenuItem(7));
        assertEquals(List.of("key " + KeyEvent.KEYCODE_VOLUME_UP, "menu 7"), events);
    }
}
