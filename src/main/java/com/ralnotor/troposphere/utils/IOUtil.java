package com.ralnotor.troposphere.utils;

import android.content.Context;

import java.io.File;

/** Places of the app's own files. */
public final class IOUtil {
    private IOUtil() {
    }

    /** The named folder among the app's documents, made when missing. */
    public static File getDocumentDir(Context context, String name) {
        // Under the app's private files, e.g. documents/logs; missing parent folders are made too.
        File dir = new File(context.getFilesDir(), "documents/" + name);
        dir.mkdirs();
        return dir;
    }
}
