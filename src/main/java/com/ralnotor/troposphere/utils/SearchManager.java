/*
 * Holds one process-wide registry that maps a type string to a SearchProvider. setProvider
 * replaces any earlier provider for the same type, and getProvider returns null for a type that
 * was never registered.
 */
package com.ralnotor.troposphere.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.HashMap;

public class SearchManager {

    private static SearchManager instance = new SearchManager();
    private HashMap<String, SearchProvider> providers;

    public static SearchManager getInstance() {
        return instance;
    }

    private SearchManager() {
        providers = new HashMap<String, SearchProvider>(5);
    }

    public void setProvider(String type, SearchProvider provider) {
        providers.put(type, provider);
    }

    public SearchProvider getProvider(String type) {
        return providers.get(type);
    }


    /**
     * Every method has a default, so a provider overrides only the callbacks it needs.
     * getImeOptions defaults to the Done action.
     */
    public interface SearchProvider {
        default void startSearch(ViewGroup aToolbar, Object o, EditText aSearch) {}

        default void endSearch() {}

        default void search(String aSearchTerm) {}

        default void textChanged(String aSearchTerm) {}

        default int getImeOptions() {return EditorInfo.IME_ACTION_DONE;}

        default void setBackground(View origin, Drawable target) {}
    }

}
