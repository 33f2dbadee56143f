// Plain stand-in for the hierarchy-viewer debug server (not rebuilt): it opens nothing.
package com.ralnotor.troposphere.utils;

import android.app.Activity;
import android.content.Context;

public class ViewServer {
    private static final ViewServer INSTANCE = new ViewServer();

    public static ViewServer get(Context context) {
        return INSTANCE;
    }

    public void addWindow(Activity activity) {
    }
}
