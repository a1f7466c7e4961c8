/*
 * Tests the background syncs of client details, offers, contests and taps under Robolectric
 * against the API replacement. Most tests start from synced(), which returns the main screen once
 * a sync has run. Results are read from stored preferences, SQLite tables through column(), files
 * in the data directory and what the API replacement received. Timing-dependent results are polled
 * with waitFor.
 */
package com.dalvolix.com.dalvolix.rerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SyncTest extends AppTestBase {

    /**
     * Builds the row view for one position through the adapter, with no recycled view, and returns
     * the text of one TextView in it.
     */
    private static String row(ListView list, int position, int view) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(view)).getText().toString();
    }

    @Test
    public void clientDetailsSyncStoresTheSponsor() throws Exception {
        synced();
        assertEquals("The Daily Courier", App.getPrefString("sponsor_name", App.context));
        assertEquals("(407) 555-0100", App.getPrefString("sponsor_phone", App.context));
        assertEquals("sponsor_banner.png", App.getPrefString("sponsor_banner", App.context));
        assertEquals("https://courier.example/offers", App.getPrefString("category_url", App.context));
        assertEquals("https://courier.example/news", App.getPrefString("browser_url", App.context));
        // The browser URL is kept both as a preference and in the App field.
        assertEquals("https://courier.example/news", App.g_browserURL);
        assertTrue(new File(DATA, "sponsor_banner.png").length() > 0);
        assertTrue(App.sync_allowed);
    }

    @Test
    public void anExpiredPromoCodeGetsErrorSyncingAndAWayToUpdateIt() throws Exception {
        // A code ending today is still valid at registration; re-adding it with yesterday's end
        // date makes the next sync find it expired.
        api.addPromoCode("SPRING", LocalDate.now());
        stepOne(EMAIL, PIN);
        enterPromoCode("SPRING");
        waitFor("registration", () -> !App.getDeviceKey().isEmpty());
        api.addPromoCode("SPRING", LocalDate.now().minusDays(1));
        // Syncing is forced on so the later check shows that the expired code turned it off.
        App.sync_allowed = true;

        // Only created at first, so the adapter's cursor can be captured before start and resume
        // set off the sync.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        Cursor shown = ((CouponListAdapter) ((ListView) main.findViewById(R.id.offer_list)).getAdapter()).getCursor();
        controller.start().resume();
        AlertDialog error = dialog("Error Syncing");
        assertTrue(message(error).startsWith("Your promo code expired on"));
        assertFalse(App.sync_allowed);
        // the launcher's sync pass still ends, and the offers sync answers it
        waitFor("the offer list to be refreshed", shown::isClosed);
        started(main);
        // The alert's buttons exist only once it is laid out, so they are polled.
        waitFor("the alert's buttons", () -> error.getButton(DialogInterface.BUTTON_POSITIVE) != null);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the promo code screen", () -> started(main).contains(PromoCodeActivity.class.getName()));
    }

    @Test
    public void offersSyncReplacesTheCouponsWithThoseInTheRadius() throws Exception {
        MainActivity main = synced();
        ListView list = main.findViewById(R.id.offer_list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Lakeside Pizza", row(list, 0, R.id.vendor_name));
        assertEquals("0.07 Miles", row(list, 0, R.id.distance));
        assertEquals("[101, 102, 103, 104, 105, 107]", column("SELECT _coupon_id FROM Coupons ORDER BY _coupon_id").toString());

        // getCouponByID takes the table's _id, not the coupon id, so the _id for coupon 102 is
        // looked up first.
        Coupon books = new CouponOperations(App.context).getCouponByID(
                Integer.parseInt(column("SELECT _id FROM Coupons WHERE _coupon_id = '102'").get(0)));
        assertEquals("yes", books.getBusiness_page_active());
        assertEquals("https://harborbooks.example/menu", books.getLink_2_url());
        assertEquals("slider_102_3.png", books.getSlider_3_image_filename());
        assertEquals(LocalDate.now().toString(), books.getRedemption_next());
        for (String image : new String[]{"logo_101_mini.png", "logo_104_full.png", "link_102_2.png", "slider_102_3.png"}) {
            assertTrue(image, new File(DATA, image).length() > 0);
        }
    }

    @Test
    public void offersSyncByZipCodeAndARefusalLeavesTheCouponsAlone() throws Exception {
        MainActivity main = synced();
        List<String> results = new ArrayList<>();
        // A sync object driven directly, with the main screen as context and every result string
        // collected in order.
        syncOffers sync = new syncOffers();
        sync.setContext(main);
        sync.setAsyncResponse(results::add);

        // A stored zip code makes the offers sync search by zip code, which replaces the coupons
        // with 105 and 106.
        App.putPrefString("zipcode", "33101", App.context);
        sync.sync_offers();
        waitFor("the zip code sync", () -> results.size() == 1);
        assertEquals("[105, 106]", column("SELECT _coupon_id FROM Coupons ORDER BY _coupon_id").toString());

        // The server refuses this zip code; the coupons stay as they were, and the result,
        // carrying the server's code and message, is also shown as a toast.
        App.putPrefString("zipcode", "99999", App.context);
        sync.sync_offers();
        waitFor("the refused sync", () -> results.size() == 2);
        assertEquals("[105, 106]", column("SELECT _coupon_id FROM Coupons ORDER BY _coupon_id").toString());
        assertEquals("[sync worked, Communication Error: 613 : A known location and a radius are needed]", results.toString());
        assertEquals(results.get(1), ShadowToast.getTextOfLatestToast());

        // Even with syncing not allowed, the caller still receives a third result.
        App.sync_allowed = false;
        sync.sync_offers();
        waitFor("the caller to be told of a sync not allowed", () -> results.size() == 3);
    }

    @Test
    public void contestsSyncStoresTheContestsAndTheirImages() throws Exception {
        synced();
        // Contests arrive after synced() returns, so their rows and images are polled.
        waitFor("the contests", () -> column("SELECT _contest_id FROM Contests").size() == 2);
        assertEquals("[Win a weekend getaway, Free pizza for a year]",
                column("SELECT _mobile_app_teaser_1 FROM Contests ORDER BY _contest_id").toString());
        waitFor("the contest images", () -> new File(DATA, "contest_502_full.png").length() > 0);
    }

    @Test
    public void tapsAreSentThenCleared() throws Exception {
        MainActivity main = synced();
        // one at a time, as a user taps
        new TapOperations(App.context).recordCouponTap("101", "11");
        // Each wait needs both the server to have one more tap and the local Taps table to be
        // empty again.
        waitFor("the coupon tap", () -> api.taps().size() == 1 && column("SELECT _id FROM Taps").isEmpty());
        new TapOperations(App.context).recordVendorTap("12");
        waitFor("the vendor tap", () -> api.taps().size() == 2 && column("SELECT _id FROM Taps").isEmpty());
        // Choosing the Fun menu item records a category tap.
        choose(main, R.id.menu_fun);
        waitFor("the category tap", () -> api.taps().size() == 3 && column("SELECT _id FROM Taps").isEmpty());
        List<String> sent = new ArrayList<>();
        for (JSONObject tap : api.taps()) {
            // optString gives an empty string for absent keys, so coupon 101 with vendor 11
            // becomes "coupon 10111".
            sent.add(tap.getString("tap_type") + " " + tap.optString("coupon_id") + tap.optString("vendor_id") + tap.optString("cat_name"));
        }
        assertEquals("[coupon 10111, vendor 12, cat Fun]", sent.toString());
    }

    @Test
    public void tapsStayWhileSyncingIsNotAllowedOrTheServerRefusesThem() throws Exception {
        register();
        App.sync_allowed = false;
        new TapOperations(App.context).recordCatTap("Local");
        // The sleep and the idled looper let any posted tap sync run before checking that the tap
        // is still stored and unsent.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(1, column("SELECT _id FROM Taps").size());
        assertTrue(api.taps().isEmpty());

        // With this stored PIN the server refuses the taps, and calling the tap sync directly
        // still leaves the row in place.
        App.putPrefString("PIN", "4075550000", App.context);
        new syncTaps().actual_tap_sync();
        assertEquals(1, column("SELECT _id FROM Taps").size());
    }
}
