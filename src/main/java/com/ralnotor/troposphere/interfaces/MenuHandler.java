package com.ralnotor.troposphere.interfaces;

import android.view.Menu;
import android.view.MenuItem;

/** Builds and handles the options menu of the activity. */
public interface MenuHandler {
    /**
     * Fills the Menu it is given and returns nothing, unlike the Activity's own callback.
     */
    void createOptionsMenu(Menu menu);

    void menuOpened(Menu menu);

    void menuItemSelected(MenuItem item);
}
