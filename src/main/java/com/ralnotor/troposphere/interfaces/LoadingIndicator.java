package com.ralnotor.troposphere.interfaces;

/** A view that shows and hides a loading indicator. */
public interface LoadingIndicator {
    /**
     * Pairs with hideIndicator; the interface keeps no count of repeated calls.
     */
    void showIndicator();

    void hideIndicator();
}
