package com.ralnotor.troposphere.interfaces;

/** Takes the back key before the navigation does. */
public interface BackHandler {
    /**
     * Returns nothing, so it cannot hand the key back.
     */
    void backPressed();
}
