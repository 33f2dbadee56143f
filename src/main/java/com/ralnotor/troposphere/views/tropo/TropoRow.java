/*
 * Holds the columns of one layout row, all sharing the row's height. It builds each TropoCol from
 * the row JSON and splits a given pixel width among them.
 */
package com.ralnotor.troposphere.views.tropo;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

final class TropoRow {
    ArrayList<TropoCol> columns = new ArrayList<>();
    private   TropoSize mHeight;
    private   TropoView mParent;
    private   JSONObject mRowData;

    TropoRow(TropoView parent, JSONObject rowData) {
        mHeight = new TropoSize(rowData.optString("height", "*"));
        mParent  = parent;
        mRowData = rowData;
        parseColumns();
    }

    /**
     * A row without "cols" becomes a single column built from the row object itself. Null entries
     * in "cols" are skipped.
     */
    private void parseColumns() {
        JSONArray     childCols   = mRowData.optJSONArray("cols");
        if (childCols == null) {
            createColumnView(mRowData);
            return;
        }
        List<JSONObject> cols = childCols.toJSONList();
        for (JSONObject col : cols) {
            if (col == null) {
                continue;
            }
            createColumnView(col);
        }
    }

    private void createColumnView(JSONObject rowData) {
        TropoCol parsedCol = new TropoCol(mParent, mHeight, rowData);
        columns.add(parsedCol);
    }

    ArrayList<TropoCol> getColumns() {
        return columns;
    }

    boolean isStretchable() {
        return mHeight.isStretchable();
    }

    public TropoSize getHeight() {
        return mHeight;
    }

    /**
     * Fixed and percent widths are subtracted first, and percentages are taken of the full
     * width. The rest is split among "*" columns, with integer-division leftovers going to
     * later ones. For example, 100 px split across 3 stretchable columns gives 33, 33, 34.
     */
    void calculateWidth(int pixels) {
        int stretchableCols = 0;
        final int fullWidth = pixels;
        for (TropoCol col : columns) {
            TropoSize colWidth = col.getWidth();
            if (colWidth.isStretchable()) {
                ++stretchableCols;
            } else {
                pixels -= colWidth.calculateSize(fullWidth);
            }
        }
        for (TropoCol col : columns) {
            TropoSize colWidth = col.getWidth();
            if (!colWidth.isStretchable()) {
                continue;
            }
            // Each step divides what is left by the number of stretchable columns still unfilled,
            // so the last one takes the whole remainder. With no stretchable columns this loop
            // does nothing, so it never divides by zero.
            int width = pixels / stretchableCols;
            colWidth.fill(width);
            pixels -= width;
            --stretchableCols;
        }
    }
}
