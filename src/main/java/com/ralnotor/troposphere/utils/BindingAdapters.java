/*
 * Binds layout attributes to text, colors, fonts, sizes, spacing and images taken from the hosting
 * controller instead of from literal values. Nearly every adapter first checks that the view's
 * context is a Controller or BaseController and leaves the view alone otherwise. Keys are resolved
 * either through the controller's getAddress plus Config, or by searching the controller's
 * jump-resources JSON object. Font, padding and margin adapters write their converted values back
 * into that same JSON object under derived keys, so later bindings of the same resource reuse
 * them. Image adapters load URLs through CacheRequest and keep the pending request in the view's
 * tag.
 */
package com.ralnotor.troposphere.utils;

import android.databinding.BindingAdapter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Holds only static binding adapters, so the data-binding library calls them without an instance.
 */
public class BindingAdapters {

    /**
     * Blocks instantiation of this static-only holder.
     */
    private BindingAdapters() {
    }

    /**
     * With requireAll false, unbound boolean attributes arrive as false, so by default the lookup
     * goes through Config.get and the view is never hidden. The address is rewritten by the
     * controller before Config sees it.
     */
    @BindingAdapter(value = {"android:configText", "android:isTextOptional", "android:hideWhenTextNotPresent"}, requireAll = false)
    public static void setConfigText(TextView view, String address, boolean optional, boolean hide) {
        if (view.getContext() instanceof Controller) {
            address = ((Controller) view.getContext()).getAddress(address);
            String text = optional ? (String) Config.opt(address) : (String) Config.get(address);

            // Only a null text with hide set makes the view GONE; setText still runs afterwards,
            // with null in that case.
            if (text == null && hide) {
                view.setVisibility(View.GONE);
            }

            view.setText(text);
        }
    }

    /**
     * The resource name picks an async state on the BaseController. Its drawable becomes an
     * ImageView's image or any other view's background, and a missing state or value leaves the
     * view unchanged unless hide is set.
     */
    @BindingAdapter(value = {"android:additionalResourceDrawable", "android:hideWhenImageNotPresent"}, requireAll = false)
    public static void setBackgroundFromFriendlyName(View view, String resource, boolean hide) {
        if (view.getContext() instanceof BaseController) {
            Controller.AsyncState async = ((BaseController) view.getContext()).getAsyncState(resource);
            if(async == null || async.value == null) {
                if(hide) {
                    view.setVisibility(View.GONE);
                }
            }
            else if(view instanceof ImageView) {
                ((ImageView) view).setImageDrawable((Drawable) async.value());
            }
            else {
                view.setBackground((Drawable) async.value());
            }
        }
    }

    @BindingAdapter("android:resourceBackgroundColor")
    public static void setBackgroundColorFromResource(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            String color = ((BaseController) view.getContext()).getJumpResources().searchString(resource);

            // A null or empty color string returns early, so the view keeps whatever background it
            // had.
            if (TextUtils.isEmpty(color)) {
                return;
            }

            view.setBackgroundColor(Utils.string2color(color));
        }
    }

    /**
     * An explicit data color wins over the config entry. For example, an empty dataBackgroundColor
     * falls back to resolving configBackgroundColor via getAddress and Config.getColor.
     */
    @BindingAdapter(value = {"android:configBackgroundColor", "android:dataBackgroundColor"}, requireAll = false)
    public static void setBackgroundColor(View view, String resource, String color) {
        if (view.getContext() instanceof BaseController) {
            if(TextUtils.isEmpty(color)) {
                String path = ((BaseController) view.getContext()).getAddress(resource);
                view.setBackgroundColor(Config.getColor(path));
            }
            else {
                view.setBackgroundColor(Utils.string2color(color));
            }
        }
    }

    @BindingAdapter("android:resourceText")
    public static void setResourceText(TextView view, String resource) {
        if (view.getContext() instanceof BaseController) {
            view.setText(((BaseController) view.getContext()).getJumpResources().searchString(resource));
        }
    }

    /**
     * Plain pass-through so a layout can bind a click-listener expression to a ListView.
     */
    @BindingAdapter("android:onItemClick")
    public static void setOnItemClickListener(ListView listView, AdapterView.OnItemClickListener onItemClickListener) {
        listView.setOnItemClickListener(onItemClickListener);
    }

    @BindingAdapter("android:resourceFont")
    public static void setResourceFont(TextView view, String resource) {
        if (view.getContext() instanceof BaseController) {
            BaseController controller = (BaseController) view.getContext();

            JSONObject jumpResources = controller.getJumpResources();
            // Derives the cache key, e.g. "title.main" becomes "title_main_Java".
            String fontId = resource.replace('.', '_') + "_Java";

            // A Font stored by an earlier binding is found here, so the font definition is parsed
            // only once per resource.
            Font font = (Font) jumpResources.opt(fontId);
            if (font == null) {
                JSONObject values = ((BaseController) view.getContext()).getJumpResources().searchJSONObject(resource);

                // Without a font definition the view's current typeface is left as it is.
                if (values == null) {
                    return;
                }

                // Storing the Font in the shared jump-resources object lets every later view bound
                // to this resource reuse it.
                jumpResources.put(fontId, (font = new Font(values)));
            }

            font.setFont(view);
        }
    }

    @BindingAdapter(value = {"android:configFont", "android:isFontOptional"}, requireAll = false)
    public static void setConfigFont(TextView view, String resource, boolean optional) {
        if (view.getContext() instanceof BaseController) {
            String path = ((BaseController)view.getContext()).getAddress(resource);
            // Unlike setResourceFont, nothing is cached: a new Font is built from the config entry
            // on every binding.
            JSONObject object = optional ? (JSONObject) Config.opt(path) : (JSONObject) Config.get(path);
            Font font = new Font(object);
            font.setFont(view);
        }
    }

    /**
     * The array is read as top, right, bottom, left in dp and reordered for setPadding. For
     * example, [4, 8, 12, 16] gives left dp2px(16), top dp2px(4), right dp2px(8) and bottom
     * dp2px(12).
     */
    @BindingAdapter("android:resourcePadding")
    public static void setResourcePadding(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            JSONObject jumpResources = ((BaseController) view.getContext()).getJumpResources();
            JSONArray padding = jumpResources.searchJSONArray(resource);

            // Any array not holding exactly four entries is ignored, and the existing padding
            // stays.
            if (padding == null || padding.length() != 4) {
                return;
            }

            String paddingId = resource.replace('.', '_') + "_JavaPadding";
            int[] values = (int[]) jumpResources.opt(paddingId);

            // Pixel values are converted once and stored under a "_JavaPadding" key; the length
            // check above still runs on every call.
            if (values == null) {
                values = new int[4];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Utils.dp2px(padding.getInt(i));
                }
                jumpResources.put(paddingId, values);
            }
            view.setPadding(values[3], values[0], values[1], values[2]);
        }
    }

    /**
     * Uses the same four-entry top, right, bottom, left layout and caching as setResourcePadding,
     * but under a "_JavaMargin" key.
     */
    @BindingAdapter("android:resourceMargin")
    public static void setResourceMargin(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            JSONObject jumpResources = ((BaseController) view.getContext()).getJumpResources();
            JSONArray margin = jumpResources.searchJSONArray(resource);

            if (margin == null || margin.length() != 4) {
                return;
            }

            // Only views whose layout params carry margins are changed. The params are edited in
            // place and not passed back through setLayoutParams.
            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                String marginId = resource.replace('.', '_') + "_JavaMargin";
                int[] values = (int[]) jumpResources.opt(marginId);

                if (values == null) {
                    values = new int[4];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = Utils.dp2px(margin.getInt(i));
                    }
                    jumpResources.put(marginId, values);
                }

                layoutParams.setMargins(values[3], values[0], values[1], values[2]);
            }
        }
    }

    @BindingAdapter("android:resourceImageUrl")
    public static void setResourceImageUrl(final ImageView imageView, String resource) {
        if (imageView.getContext() instanceof BaseController) {
            final BaseController controller = ((BaseController) imageView.getContext());
            // The resource resolves to a list, from which getAlternativeResourceUrl picks one URL
            // relative to the controller's base location.
            ArrayList value = (ArrayList) controller.getJumpResources().search(resource);
            String url = Utils.getAlternativeResourceUrl(value, controller.getBaseLocation());

            // When no URL results, the current image and any earlier request in the tag stay
            // untouched.
            if (url == null) {
                return;
            }

            // The view's tag is read as the CacheRequest of an earlier binding and cancelled, so a
            // slow earlier load cannot overwrite the newer image. The new request is stored in the
            // tag for the next binding.
            CacheRequest request = (CacheRequest) imageView.getTag();
            if (request != null) {
                request.cancel();
            }

            request = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
                @Override
                public void requestFinished(CacheResponse response) {
                    imageView.setImageDrawable((Drawable) response.value);
                }
            });

            // The request carries the controller's tag in addition to being stored on the view.
            request.setTag(controller.getTag());
            imageView.setTag(request);
            request.execute();
        }
    }

    @BindingAdapter(value = {"android:imageUrl", "android:round"}, requireAll = false)
    public static void setImageUrl(final ImageView imageView, String callback, final boolean useRound) {
        // The old image is cleared before any checks, so even a view with no usable URL ends up
        // empty rather than showing a previous picture.
        imageView.setImageDrawable(null);
        if (imageView.getContext() instanceof BaseController) {
            final BaseController controller = ((BaseController) imageView.getContext());
            String url = Utils.realUrl(callback, controller.getBaseLocation());

            if (url == null) {
                return;
            }
            // Same cancel-and-replace pattern on the view's tag as in setResourceImageUrl.
            CacheRequest request = (CacheRequest) imageView.getTag();
            if (request != null) {
                request.cancel();
            }
            request = new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
                @Override
                public void requestFinished(CacheResponse response) {
                    Drawable finalDrawable = (Drawable) response.value;
                    // The round path casts the loaded drawable to BitmapDrawable. It crops to a
                    // square, then uses a corner radius of half the side to draw a circle; a
                    // 200x100 image becomes 100x100 with radius 50.
                    if (useRound) {
                        Bitmap bitmap = ((BitmapDrawable) finalDrawable).getBitmap();
                        Bitmap squaredBitmap = cropBitmap(bitmap);
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(BaseApp.getInstance().getResources(), squaredBitmap);
                        roundedBitmapDrawable.setCornerRadius(squaredBitmap.getHeight() / 2);
                        roundedBitmapDrawable.setAntiAlias(true);
                        finalDrawable = roundedBitmapDrawable;
                    }
                    imageView.setImageDrawable(finalDrawable);
                }
            });

            request.setTag(controller.getTag());
            imageView.setTag(request);
            request.execute();
        }
    }

    /**
     * Center-crops to a square. For 300x200, minSide is 200 and the x offset is (300-200)>>1 = 50,
     * with y offset 0. An already square bitmap is returned as the same instance.
     */
    private static Bitmap cropBitmap(Bitmap bitmap) {
        if (bitmap.getHeight() == bitmap.getWidth()) {
            return bitmap;
        }

        int minSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - minSide)>>1, (bitmap.getHeight() - minSide)>>1, minSide, minSide);
    }

    @BindingAdapter("android:resourceSize")
    public static void setResourceSize(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            String raw = ((BaseController) view.getContext()).getJumpResources().searchString(resource, null);

            if (raw == null) {
                return;
            }

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams == null) {
                // A view with no layout params yet still gets valid params for the dimension left
                // unset.
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // The value must read "WxH" in whole dp with a lowercase x; for example, "48x32" sets
            // width dp2px(48) and height dp2px(32).
            String[] backgroundSize = raw.split("x");
            layoutParams.width = Utils.dp2px(Integer.parseInt(backgroundSize[0]));
            layoutParams.height = Utils.dp2px(Integer.parseInt(backgroundSize[1]));
            view.setLayoutParams(layoutParams);
        }
    }

    @BindingAdapter("android:resourceHeight")
    public static void setResourceHeight(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            // The default of -1, like zero or any negative value, means no height is applied.
            int raw = ((BaseController) view.getContext()).getJumpResources().searchInt(resource, -1);
            if (raw <= 0) {
                return;
            }
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.height = Utils.dp2px(raw);
            // Setting the params again makes the view take the new height even when the object was
            // already attached.
            view.setLayoutParams(layoutParams);
        }
    }

    @BindingAdapter("android:resourceWidth")
    public static void setResourceWidth(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            // Mirrors setResourceHeight: a non-positive or missing value leaves the width alone.
            int raw = ((BaseController) view.getContext()).getJumpResources().searchInt(resource, -1);

            if (raw <= 0) {
                return;
            }

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            if (layoutParams == null) {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            layoutParams.width = Utils.dp2px(raw);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * The top margin comes from Config via the controller's address. Zero is accepted, unlike the
     * size adapters, and the value reaches setMargins without dp2px conversion.
     */
    @BindingAdapter("android:configTopMargin")
    public static void setConfigTopMargin(View view, String resource) {
        if (view.getContext() instanceof Controller) {
            String path = ((Controller) view.getContext()).getAddress(resource);
            // -1 marks a missing entry and is filtered out by the raw >= 0 check below.
            int raw = Config.optSize(path, -1);

            if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams && raw >= 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, raw, layoutParams.rightMargin, layoutParams.bottomMargin);
            }
        }
    }

    /**
     * Each side given as a positive dp value is converted to pixels. Zero or negative values,
     * including attributes left unbound, keep the view's current padding, so this adapter cannot
     * set a side to zero. For example, only top=8 changes just the top padding.
     */
    @BindingAdapter(value = {"android:dynamicPaddingLeft", "android:dynamicPaddingTop", "android:dynamicPaddingRight", "android:dynamicPaddingBottom"}, requireAll = false)
    public static void dynamicPadding(View view, int left, int top, int right, int bottom) {
        int pl = view.getPaddingLeft();
        int pt = view.getPaddingTop();
        int pr = view.getPaddingRight();
        int pb = view.getPaddingBottom();
        view.setPadding(left > 0 ? Utils.dp2px(left) : pl, top > 0 ? Utils.dp2px(top) : pt, right > 0 ? Utils.dp2px(right) : pr,
                bottom > 0 ? Utils.dp2px(bottom) : pb);
    }
}
