package com.ralnotor.troposphere.views.tropo;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.controllers.TropoController;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The view of a tropo page: the rows listed under "rows" in the page's JSON, stacked top to
 * bottom, each a line of columns (TropoRow, TropoCol). Row heights and column widths are
 * TropoSizes: fixed and percentage sizes first, then "*" sizes share what is left.
 *
 * Each column's page reaches this view as the JavaScript object "locationSaver":
 * locationSaver.saveLocation(name, url, scrollPosition) reports where the column named name is,
 * and saveState writes it into the jump state as name.last_url and name.scroll_position, from
 * which TropoCol restores the column when the page is shown again.
 */
public class TropoView extends ViewGroup {
    private final TropoController mController;
    private final ArrayList<TropoRow> mRows = new ArrayList<>();
    private final HashMap<String, TropoCol> mTargets = new HashMap<>();
    private final HashMap<String, TropoCol> mFriendlyNames = new HashMap<>();
    private final HashMap<String, JSONObject> mLocations = new HashMap<>();
    private final JSONObject mOwnJumpState = new JSONObject();
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public TropoView(TropoController controller) {
        // The controller also serves as the view's context.
        super(controller);
        mController = controller;
    }

    public TropoController getController() {
        return mController;
    }

    /**
     * Appends, so rows from an earlier call stay. A page without "rows" adds none.
     */
    public void parse(JSONObject resources) {
        JSONArray rows = resources.optJSONArray("rows");
        for (JSONObject row : rows == null ? new ArrayList<JSONObject>() : rows.toJSONList()) {
            mRows.add(new TropoRow(this, row));
        }
    }

    /**
     * Built anew on each call, in row order and then column order within each row.
     */
    private ArrayList<TropoCol> columns() {
        ArrayList<TropoCol> columns = new ArrayList<>();
        for (TropoRow row : mRows) {
            columns.addAll(row.getColumns());
        }
        return columns;
    }

    public void render() {
        for (TropoCol col : columns()) {
            col.render();
        }
    }

    /**
     * An unknown name is ignored.
     */
    public void renderSubview(String name) {
        TropoCol col = mTargets.get(name);
        if (col != null) {
            col.render();
        }
    }

    public void onDataDownloaded() {
        for (TropoCol col : columns()) {
            col.onDataDownloaded();
        }
    }

    /** Shows the error in the column whose request of that friendly name failed. */
    public void setError(String name, CacheResponse response) {
        TropoCol col = mFriendlyNames.get(name);
        if (col != null) {
            col.renderError(response);
        }
    }

    void mapFriendlyNameToColumn(String name, TropoCol col) {
        // A later column under the same name replaces the earlier one.
        mFriendlyNames.put(name, col);
    }

    void addTarget(String name, TropoCol col) {
        mTargets.put(name, col);
    }

    TropoCol getJumpTarget(String name) {
        // A null name finds nothing, even if some column was registered under null.
        return name == null ? null : mTargets.get(name);
    }

    public void loadJavascript(String column, String js) {
        TropoCol col = mTargets.get(column);
        if (col != null) {
            // The "javascript:" URL runs the script in the column's current page. An unknown
            // column is ignored.
            col.getHtmlView().loadUrl("javascript:" + js);
        }
    }

    /** The state kept with this page in the history, or one of the view's own when there is none. */
    public JSONObject getJumpState() {
        JSONObject state = mController.getJumpState();
        // The view's own state lives only as long as this view.
        return state != null ? state : mOwnJumpState;
    }

    /**
     * Called by the page's JavaScript on a WebView thread, not the main thread. Only the latest
     * report per name is kept.
     */
    @JavascriptInterface
    public void saveLocation(String name, String url, int scrollPosition) {
        mLocations.put(name, new JSONObject("last_url", url, "scroll_position", scrollPosition));
    }

    /** Writes each named column's last URL and scroll position into the jump state. */
    public void saveState() {
        // Only columns registered as targets are saved. Reports for other names are skipped.
        JSONObject state = getJumpState();
        for (String name : mTargets.keySet()) {
            JSONObject colState = state.optJSONObject(name);
            if (colState == null) {
                state.put(name, colState = new JSONObject());
            }
            // The view's own scroll position first, so a report from the page, merged after it,
            // takes its place.
            colState.put("scroll_position", mTargets.get(name).getHtmlView().getScrollY());
            JSONObject reported = mLocations.get(name);
            if (reported != null) {
                colState.putAll(reported);
            }
        }
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout layout) {
        mSwipeRefreshLayout = layout;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Fixed and percentage heights are taken off first. What is left goes to the "*" rows.
        int left = height;
        int stretchableRows = 0;
        for (TropoRow row : mRows) {
            if (row.isStretchable()) {
                stretchableRows++;
            } else {
                // Heights can exceed the view, leaving left negative; stretchable rows then get 0.
                left -= row.getHeight().calculateSize(height);
            }
        }
        for (TropoRow row : mRows) {
            if (row.isStretchable()) {
                // stretchableRows is at least 1 here, because this row is counted. Each row takes
                // left over the rows remaining: 800 over three rows gives 266, 267 and 267.
                int rowHeight = Math.max(0, left / stretchableRows);
                row.getHeight().fill(rowHeight);
                left -= rowHeight;
                stretchableRows--;
            }
            // Column widths need the row's final height set first, and each column is measured
            // after that.
            row.calculateWidth(width);
            for (TropoCol col : row.getColumns()) {
                col.measure();
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Relies on the sizes onMeasure filled in. Columns sit left to right, rows top to bottom,
        // with no gaps, relative to this view.
        int y = 0;
        for (TropoRow row : mRows) {
            int x = 0;
            int rowHeight = row.getHeight().getSize();
            for (TropoCol col : row.getColumns()) {
                int colWidth = col.getWidth().getSize();
                col.getView().layout(x, y, x + colWidth, y + rowHeight);
                x += colWidth;
            }
            y += rowHeight;
        }
    }
}
