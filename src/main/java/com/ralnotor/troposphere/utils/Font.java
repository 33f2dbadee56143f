package com.ralnotor.troposphere.utils;

import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import org.jsonmap.JSONObject;

/**
 * A font entry of the config: "name" (a font in assets/fonts, or a system family), "size" in dp
 * and "color". Applying it to a text view sets each value that is given; the colour only when
 * the font is made to set it.
 */
public class Font {
    private static final int DEFAULT_SIZE_DP = 14;

    private final String name;
    private final int size;
    private final String color;
    private final boolean setColor;

    public Font(JSONObject json) {
        this(json, true);
    }

    public Font(JSONObject json, boolean setColor) {
        // A null json gives a font that changes nothing on a view.
        name = json == null ? null : json.optString("name");
        size = json == null ? 0 : json.optInt("size");
        color = json == null ? null : json.optString("color");
        this.setColor = setColor;
    }

    public void setFont(TextView view) {
        if (name != null) {
            view.setTypeface(Utils.getFont(name));
        }
        // A size of 0 or less leaves the view's own text size.
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
        // With setColor false, the view keeps its colour even when one is given.
        if (setColor && color != null) {
            view.setTextColor(getTextColor());
        }
    }

    /** The text size in pixels. */
    public int getHeight() {
        // 14 dp when no size is given.
        return Utils.dp2px(size > 0 ? size : DEFAULT_SIZE_DP);
    }

    public int getTextColor() {
        // Black when no colour is given.
        return color == null ? Color.BLACK : Utils.string2color(color);
    }
}
