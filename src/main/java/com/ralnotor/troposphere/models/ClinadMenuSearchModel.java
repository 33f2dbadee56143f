/*
 * Holds the rows of a search result list in one shared adapter instance. Callers add single items
 * or ArrayLists of items to struct in display order, then rebuild flattens them into items and
 * tells the list to refresh, so additions and removals show only after rebuild. Each row is one of
 * three item kinds whose getType values 0, 1 and 2 match the three view types. Each item inflates
 * and styles its own row from the same layout, using sizes, fonts and colors looked up in its
 * settings object. Result rows load a remote icon and restyle themselves when imageLoaded reports
 * the outcome.
 */
package com.ralnotor.troposphere.models;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.jsonmap.JSONObject;

/**
 * The model that represents all search results in search view
 */
public class ClinadMenuSearchModel extends BaseAdapter {
    /**
     * Flat list the adapter serves; rebuilt from struct and read by getCount, getItem and getView.
     */
    private final ArrayList<ClinadMenuSearchItem> items = new ArrayList<>();
    //keeps single items and lists of items in the order they were added
    private final ArrayList<Object> struct = new ArrayList<>();

    /**
     * Private so the only instance is the one held by ModelHolder.
     */
    private ClinadMenuSearchModel() {
    }

    public static ClinadMenuSearchModel getInstance() {
        return ModelHolder.model;
    }

    /**
     * The list recycles rows only within the same view type, which lets each item treat a recycled
     * view's layout and tag as its own kind.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // One type per item kind: result, header and show-more.
        return 3;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are dropped here instead of being passed to the base class, which rejects
        // them.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(convertView, parent);
    }

    public void addItemToStruct(Object object) {
        struct.add(object);
    }

    /**
     * Objects that are neither an item nor an ArrayList are skipped. Lists are copied element by
     * element at this moment, so later changes to a list appear only after the next rebuild.
     */
    public void rebuild() {
        //flattens struct into items: single items are added as they are, lists are expanded
        items.clear();
        for (Object object : struct) {
            if (object instanceof ClinadMenuSearchItem) {
                items.add((ClinadMenuSearchItem) object);
            } else if (object instanceof ArrayList) {
                ArrayList<ClinadMenuSearchItem> buffer = (ArrayList<ClinadMenuSearchItem>) object;
                items.addAll(buffer);
            }
        }
        notifyDataSetChanged();
    }

    public void removeItemFromStruct(Object object) {
        // Uses equals, so only the first matching entry goes and an ArrayList is matched by its
        // contents; items keeps the old rows until rebuild.
        struct.remove(object);
    }

    /**
     * Unlike removeItemFromStruct, empties both lists and refreshes the list at once.
     */
    public void clear() {
        items.clear();
        struct.clear();
        notifyDataSetChanged();
    }

    //abstraction to represent differences between items in ListView
    public abstract static class ClinadMenuSearchItem {
        /**
         * Row background used by every row this item builds.
         */
        protected final Drawable background;
        protected JSONObject settings;
        /**
         * Per-item layout params, full width and content height unless a subclass changes them;
         * each instance has its own copy.
         */
        protected AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        boolean itemView;
        boolean moreView;

        ClinadMenuSearchItem(Drawable searchCellBackground, JSONObject settings) {
            this.background = searchCellBackground;
            this.settings = settings;
        }

        public boolean isItemView() {
            return itemView;
        }

        public boolean isMoreView() {
            return moreView;
        }

        /**
         * @return 0 -> ClinadMenuSearchResultItem
         * 1 -> ClinadMenuSearchHeaderItem
         * 2 -> ClinadMenuSearchShowMoreItem
         */
        public abstract int getType();

        /**
         * @return null unless overridden
         */
        public String getUrl(){
            return null;
        }

        public abstract View getView(View convertView, ViewGroup parent);
    }

    //lazy holder of the singleton instance
    private static final class ModelHolder {
        public static final ClinadMenuSearchModel model = new ClinadMenuSearchModel();
    }

    public static class ClinadMenuSearchResultItem extends ClinadMenuSearchItem
            implements NetworkImageView.NetworkImageListener {
        private final String iconUrl;
        private final Html.ImageGetter imageGetter;
        protected String label;
        private String dateLabel;
        private final String url;

        /**
         * Reads the id, title, icon and date from item and its "_source" object; the id is
         * combined with localHost by Utils.realUrl.
         */
        public ClinadMenuSearchResultItem(Drawable searchCellBackground,
                                          JSONObject settings, final JSONObject item,
                                          final String localHost, Html.ImageGetter imageGetter) {
            super(searchCellBackground, settings);
            this.imageGetter = imageGetter;
            itemView = true;
            url = Utils.realUrl(item.getString("_id"), localHost);
            label = item.searchString("_source.title");
            iconUrl = item.searchString("_source.icon");
            Integer date = item.searchInt("_source.date", null);
            if (date != null) {
                // The date is in seconds; widening to long before multiplying by 1000 keeps values
                // such as 1,700,000,000 from overflowing int.
                dateLabel = Utils.formatDate(new Date((long) date * 1000));
            }
            JSONObject item_source = item.getJSONObject("_source");
            // Prepends an image tag whose source "icon" is resolved by imageGetter when the label
            // is rendered.
            if (item_source.optBoolean("show_title_icon", false)) {
                label = "<img src='icon'>" + label;
            }
        }

        @Override
        public String getUrl() {
            return url;
        }

        /**
         * Inflates a new row and caches its child views in a ViewHolder, or takes the holder from
         * a recycled row's tag. Every per-item field is then set, since a recycled row still shows
         * the previous item.
         */
        @Override
        public View getView(View convertView, ViewGroup parent) {
            ViewHolder vH;
            View v;
            if (convertView == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.clinad_search_result_item, parent, false);
                //cache all heavy views in ViewHolder
                vH = new ViewHolder(v);
                v.setTag(vH);
            } else {
                vH = (ViewHolder) convertView.getTag();
                v = convertView;
            }
            vH.text.setText(Html.fromHtml(label, imageGetter, null));
            // The border stays transparent while loading; imageLoaded sets the configured color on
            // success.
            vH.indicator.setBackgroundColor(Color.TRANSPARENT);
            if (iconUrl == null) {
                vH.rightIconParent.setVisibility(View.GONE);
            } else {
                vH.indicator.showIndicator();
                vH.rightIconParent.setVisibility(View.VISIBLE);
            }
            vH.rightIcon.setImageUrl(iconUrl, WebCache.getImageLoader());
            if (dateLabel != null) {
                vH.date.setText(dateLabel);
                vH.date.setVisibility(View.VISIBLE);
            } else {
                vH.date.setVisibility(View.GONE);
            }
            return v;
        }

        /**
         * The image view's tag is the ViewHolder stored in its constructor. On success the icon
         * shows with the border color from settings; on failure its container is hidden.
         */
        @Override
        public void imageLoaded(NetworkImageView imageView, boolean value) {
            ViewHolder vH = (ViewHolder) imageView.getTag();
            vH.indicator.hideIndicator();
            if (value) {
                vH.rightIconParent.setVisibility(View.VISIBLE);
                int borderColor = settings.getInt("resultItemIconBorderColor");
                vH.indicator.setBackgroundColor(borderColor);
            } else {
                vH.rightIconParent.setVisibility(View.GONE);
            }
        }

        @Override
        public int getType() {
            return 0;
        }

        //holder associated with ClinadMenuSearchResultItem
        private class ViewHolder {
            TextView text;
            TextView date;
            IndicatorContainer indicator;
            NetworkImageView rightIcon;
            View rightIconParent;

            /**
             * Applies the paddings, fonts and icon sizes from settings once, when the row is
             * inflated. It also stores itself in the icon's tag so imageLoaded can reach these
             * views.
             */
            public ViewHolder(View view) {
                view.setPadding(0, (Integer) settings.get("resultItemVerticalPadding"), 0, (Integer) settings.get("resultItemVerticalPadding"));
                text = (TextView) view.findViewById(R.id.text);
                text.setGravity(Gravity.START);
                text.setVisibility(View.VISIBLE);
                text.setPadding(settings.getInt("resultItemLabelLeftMargin"), 0,
                        settings.getInt("resultItemLabelRightMargin"), settings.getInt("resultItemLabelBottomMargin"));
                ((Font) settings.get("resultItemFont")).setFont(text);

                indicator = (IndicatorContainer) view.findViewById(R.id.right_icon_indicator);
                int padding = settings.getInt("resultItemIconBorderWidth");
                indicator.setPadding(padding, padding, padding, padding);

                rightIconParent = view.findViewById(R.id.right_icon_parent);
                rightIconParent.setPadding(settings.optInt("resultItemIconLeftMargin"), 0, settings.optInt("resultItemIconRightMargin"), 0);
                rightIcon = (NetworkImageView) indicator.findViewById(R.id.right_icon);
                rightIcon.setImageListener(ClinadMenuSearchResultItem.this);
                rightIcon.setTag(this);
                indicator.getLayoutParams().width = (Integer) settings.get("resultItemIconWidth");
                indicator.getLayoutParams().height = (Integer) settings.get("resultItemIconHeight");

                date = (TextView) view.findViewById(R.id.date);
                date.setPadding(settings.getInt("resultItemDateLabelLeftMargin"), 0,
                        settings.getInt("resultItemDateLabelRightMargin"),
                        settings.getInt("resultItemDateLabelBottomMargin"));
                ((Font) settings.get("dateLabelFont")).setFont(date);

                view.setLayoutParams(params);
                view.findViewById(R.id.left_icon).setVisibility(View.GONE);
                // Each row gets its own drawable made from the background's constant state;
                // requireNonNull throws if the drawable has none.
                Utils.setBackground(view, Objects.requireNonNull(background.getConstantState()).newDrawable());
            }
        }
    }

    //section header with an icon and the section name
    public static class ClinadMenuSearchHeaderItem extends ClinadMenuSearchItem {
        private final Drawable icon;
        private String sectionName;

        /**
         * Upper-casing happens once here, with the default locale, so getView only displays the
         * stored name.
         */
        public ClinadMenuSearchHeaderItem(Drawable searchCellBackground, JSONObject settings, Drawable icon, String sectionName, boolean setUpperCase) {
            super(searchCellBackground, settings);
            this.icon = icon;
            if (setUpperCase) {
                this.sectionName = sectionName.toUpperCase();
            } else {
                this.sectionName = sectionName;
            }
        }

        @Override
        public int getType() {
            return 1;
        }

        /**
         * Layout, paddings and font are applied only to a newly inflated row; the icon and name
         * are set on every call so a recycled header shows this section.
         */
        @Override
        public View getView(View convertView, ViewGroup parent) {
            View v = convertView;
            if (convertView == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.clinad_search_result_item, parent, false);
                v.setPadding(0, 0, 0, 0);
                ImageView imageView = (ImageView) v.findViewById(R.id.left_icon);

                int leftPadding = settings.getInt("headerIconLeftMargin");
                // Headers reuse the result rows' vertical padding, applied around the text rather
                // than the row.
                int vPadding = settings.getInt("resultItemVerticalPadding");
                imageView.setPadding(leftPadding, 0, 0, 0);
                imageView.setVisibility(View.VISIBLE);

                TextView textView = (TextView) v.findViewById(R.id.text);
                textView.setGravity(Gravity.NO_GRAVITY | Gravity.START);
                Font headerFont = (Font) settings.get("headerFont");
                textView.setPadding(leftPadding, vPadding, leftPadding, vPadding);
                headerFont.setFont(textView);
                textView.setVisibility(View.VISIBLE);

                v.findViewById(R.id.date).setVisibility(View.GONE);
                v.findViewById(R.id.right_icon_parent).setVisibility(View.GONE);

                Utils.setBackground(v, background);
                v.setLayoutParams(params);
            }
            ((ImageView) v.findViewById(R.id.left_icon)).setImageDrawable(icon);
            ((TextView) v.findViewById(R.id.text)).setText(sectionName);
            return v;
        }
    }

    //item that offers to show more results of a section
    public static final class ClinadMenuSearchShowMoreItem extends ClinadMenuSearchItem {
        private final String label;
        private final ArrayList<ClinadMenuSearchItem> items;
        private final String sectionName;

        public ClinadMenuSearchShowMoreItem(Drawable searchCellBackground, JSONObject settings,
                                            String label, ArrayList<ClinadMenuSearchItem> items, String sectionName) {
            super(searchCellBackground, settings);
            moreView = true;
            // Changes only this item's own params, giving show-more rows a fixed height from
            // settings.
            params.height = (Integer) settings.get("showMoreHeight");
            this.label = label;
            this.items = items;
            this.sectionName = sectionName;
        }

        /**
         * getItems and getItemList return the same list object.
         */
        public ArrayList<ClinadMenuSearchItem> getItems() {
            return items;
        }

        public ArrayList<ClinadMenuSearchItem> getItemList() {
            return items;
        }

        public String getSectionName() {
            return sectionName;
        }

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public View getView(View convertView, ViewGroup parent) {
            View v = convertView;
            TextView textView;
            if (convertView == null) {
                // The label is set on every call, so a recycled view shows this item's label.
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.clinad_search_result_item, parent, false);
                v.setPadding(0, 0, 0, 0);
                Utils.setBackground(v, background);
                v.findViewById(R.id.left_icon).setVisibility(View.GONE);
                v.findViewById(R.id.right_icon_parent).setVisibility(View.GONE);
                v.findViewById(R.id.date).setVisibility(View.GONE);
                v.setLayoutParams(params);
                textView = (TextView) v.findViewById(R.id.text);
                ((Font) settings.get("showMoreFont")).setFont(textView);
                // The alignment string from settings is turned into a gravity by Utils.getGravity.
                textView.setGravity(Utils.getGravity((String) settings.get("showMoreTextAlign")));
                v.findViewById(R.id.text).setVisibility(View.VISIBLE);
            }
            ((TextView) v.findViewById(R.id.text)).setText(label);
            return v;
        }
    }
}
