/*
 * Tests in-app purchases through StoreFactory against billing that answers as unpaid. A Shop
 * listener turns each store callback into one text event, and the first test waits with
 * Phone.waitFor until each expected event appears. That test starts the app, builds the store over
 * the activity's navigation manager, and then checks in order: the owned list, a cancelled
 * purchase and a failed consume. The second test checks how a PurchaseItem derives its end date
 * from a days SKU. The After method stops the content server that Phone.start brought up.
 */
package com.qualario.grsf10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.iab.Purchase;
import com.ralnotor.troposphere.utils.iab.PurchaseItem;
import com.ralnotor.troposphere.utils.iab.Store;
import com.ralnotor.troposphere.utils.iab.StoreFactory;
import com.ralnotor.troposphere.utils.iab.StoreListener;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** In-app purchases through StoreFactory, on the billing stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchasesTest {
    /**
     * One day in milliseconds, 86,400,000. The long factor makes each product long, so 30 * DAY,
     * which is 2,592,000,000, cannot overflow an int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Phone phone;

    /** The store controller's part: it listens to the store. */
    public static class Shop extends BaseController<View> implements StoreListener {
        /**
         * Each callback appends one line here, in the order the store calls it. The tests match
         * whole lines with contains, so each handler's text must stay exactly as the assertions
         * spell it.
         */
        final List<String> events = new ArrayList<>();

        public Shop(NavigationManager manager) {
            super(manager);
        }

        /**
         * The product list prints through its toString, so an empty list reads "owned []".
         */
        @Override public void onRefreshPurchases(ArrayList<PurchaseItem> products) { events.add("owned " + products); }
        @Override public void onConsumeSuccess() { events.add("consumed"); }
        @Override public void onConsumeFail(String message) { events.add("consume failed: " + message); }
        @Override public void onPurchase(PurchaseItem product) { events.add("bought " + product); }
        @Override public void setSkuDetails(JSONArray skuDetails, Object forward) { events.add("details " + skuDetails); }
        @Override public void setError(int resultCode, String message) { events.add("error " + resultCode + ": " + message); }
        @Override public void setPurchaseError(String message) { events.add("purchase error: " + message); }
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void unpaidStoreOwnsNothingAndAPurchaseEndsWithout() throws Exception {
        phone = Phone.start();
        assertTrue(phone.waitFor(() -> phone.mainHtml() != null, 30));
        // The store needs a controller on the activity's navigation manager, which is read by
        // reflection under the field name navigationManager.
        Shop shop = new Shop(ReflectionHelpers.getField(phone.activity, "navigationManager"));
        // The store is created for the one SKU grsf10.30.days, and the test waits for
        // isInitialized before making any call on it.
        Store store = StoreFactory.createStore(shop, List.of("grsf10.30.days"));
        assertTrue(phone.waitFor(store::isInitialized, 5));
        assertTrue(phone.waitFor(() -> shop.events.contains("owned []"), 5));
        store.buy("grsf10.30.days", "inapp");
        // A cancelled purchase reaches the listener twice. The first is a purchase error with the
        // bare message, waited for here. The second is a general error with code 1 and a prefixed
        // message, checked next.
        assertTrue(phone.waitFor(() -> shop.events.contains("purchase error: User canceled."), 5));
        assertTrue(shop.events.contains("error 1: Purchase: User canceled."));
        // This Purchase is built by hand and was never bought, so consuming it must fail with the
        // store's not-owned message.
        store.consume(new Purchase("inapp", "grsf10.30.days", "order", "token", System.currentTimeMillis(), ""));
        assertTrue(phone.waitFor(() -> shop.events.contains("consume failed: Item not owned."), 5));
    }

    @Test
    public void daysSkuEndsItsNumberOfDaysAfterItsStart() throws Exception {
        phone = Phone.start();
        // The start is ten days back, so a 30-day SKU is mid-term and a 7-day SKU ended three days
        // ago.
        long start = System.currentTimeMillis() - 10 * DAY;
        PurchaseItem current = new PurchaseItem(new JSONObject("product_id", "grsf10.30.days", "start_date", start));
        // end_date is the start plus the number of days in the product id, here 30 * 86,400,000 ms
        // after start.
        assertEquals(start + 30 * DAY, current.product.get("end_date"));
        assertTrue(current.isActive());
        // With the same start, seven days end before now, so this item is not active.
        assertFalse(new PurchaseItem(new JSONObject("product_id", "grsf10.7.days", "start_date", start)).isActive());
    }
}
