package com.ralnotor.troposphere.utils.html;

import android.text.Spanned;

/** HTML text to styled text, handed on to android.text.Html; the result is a mutable Spannable. */
public final class Html {
    /**
     * Callers can pass an image getter without naming the platform type.
     */
    public interface ImageGetter extends android.text.Html.ImageGetter {
    }

    private Html() {
    }

    public static Spanned fromHtml(String source) {
        return fromHtml(source, null, null);
    }

    public static Spanned fromHtml(String source, ImageGetter imageGetter, android.text.Html.TagHandler tagHandler) {
        // Legacy mode puts two newlines between block elements.
        return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
    }
}
