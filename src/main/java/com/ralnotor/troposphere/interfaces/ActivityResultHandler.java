package com.ralnotor.troposphere.interfaces;

import android.content.Intent;

/** Gets the result of an activity started for a request code. */
public interface ActivityResultHandler {
    /**
     * resultCode and data are what the started activity set.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
