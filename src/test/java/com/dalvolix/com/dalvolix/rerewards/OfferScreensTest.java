/*
 * Robolectric tests of the offer screens after a full sync against the test API: the launcher list
 * and its categories, search, the coupon view, the business page with its links, slider and
 * redemption, the browser and the settings. Helpers map a server coupon id to the table _id that
 * screens take as coupon_id, open a screen for it, read text views and list rows, and check which
 * screen a row click starts. Redemption tests store chosen next and last dates through
 * CouponOperations, then check the button text, its enabled state and the frequency message that
 * each screen derives from those dates.
 */
package com.dalvolix.com.dalvolix.rerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class OfferScreensTest extends AppTestBase {

    /**
     * Screens take the database _id rather than the server coupon id, so this looks the row up by
     * coupon id, turning "101" into whatever _id the sync gave it.
     */
    private static int id(String couponId) {
        return new CouponOperations(App.context).getCouponByCouponID(Integer.parseInt(couponId)).getId();
    }

    private static <T extends Activity> T open(Class<T> screen, String couponId) {
        // Built the same way as MainActivity's row click builds its intent: a coupon_id extra
        // holding the _id and a type of "coupon".
        Intent intent = new Intent(App.context, screen).putExtra("coupon_id", id(couponId)).putExtra("type", "coupon");
        // setup runs create, start and resume, so the screen's opening work, taps included, has
        // begun before the method returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row reads name|distance, for example name|0.07 Miles, with nothing after the
            // bar for an offer that has no distance.
            names.add(((TextView) row.findViewById(R.id.vendor_name)).getText() + "|" + ((TextView) row.findViewById(R.id.distance)).getText());
        }
        return names;
    }

    // A recycled row for an offer whose logo is not on disk shows no logo, not the previous one's.
    private static void noLogoKept(ListView list, String missing) {
        // Deleting this file leaves the second row with no logo on disk.
        new File(DATA, missing).delete();
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.logo)).getDrawable());
        // Row 0 must have a logo first; otherwise an empty image in the reused row would prove
        // nothing.
        assertNull(((ImageView) list.getAdapter().getView(1, row, list).findViewById(R.id.logo)).getDrawable());
    }

    private static String opens(Activity from, ListView list, int position) {
        // performItemClick goes through the list's listener, which starts a screen; shadowOf then
        // returns the intent it recorded.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Returns "<screen class> <_id>", so one assertion checks both the screen chosen and the
        // id passed.
        return intent.getComponent().getClassName() + " " + intent.getIntExtra("coupon_id", 0);
    }

    private static String display(LocalDate date) {
        // Two-digit month and day with a four-digit year, the form the redeem button text uses.
        return date.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    }

    private static AlertDialog redeemedDialog(String containing) throws InterruptedException {
        // Matches a dialog whose custom view is a TextView containing the given text; dialog()
        // keeps the newest match.
        return dialog("a dialog with " + containing, d -> shadowOf(d).getView() instanceof TextView
                && ((TextView) shadowOf(d).getView()).getText().toString().contains(containing));
    }

    @Test
    public void offerListShowsEachCategoryAndOpensItsRows() throws Exception {
        MainActivity main = synced();
        ListView list = main.findViewById(R.id.offer_list);
        // The launcher list shows & where search rows and screen titles keep &amp;; the Local rows
        // come out nearest first.
        assertEquals("[Lakeside Pizza|0.07 Miles, Harbor Books & Coffee|0.54 Miles, Sunny Car Wash|3.53 Miles, "
                + "Splash Water Park|6.59 Miles]", rows(list).toString());
        // Offer 101 opens the plain coupon view and offer 102 the business page, as
        // _business_page_active decides.
        assertEquals(CouponViewActivity.class.getName() + " " + id("101"), opens(main, list, 0));
        assertEquals(BizPageCViewActivity.class.getName() + " " + id("102"), opens(main, list, 1));
        noLogoKept(list, "logo_102_mini.png");

        // Switching category queries again by menu title; the theater offer has no distance, so
        // its distance part is empty.
        choose(main, R.id.menu_fun);
        assertEquals("Fun", main.getTitle());
        assertEquals("[City Theater Tickets|, Splash Water Park|6.59 Miles]", rows(list).toString());
        choose(main, R.id.menu_favorites);
        assertEquals("[Corner Cafe|0.07 Miles]", rows(list).toString());
    }

    @Test
    public void searchFiltersByVendorNameOrTags() throws Exception {
        MainActivity main = synced();
        choose(main, R.id.menu_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = search.findViewById(R.id.searchListView);
        // Six rows is every offer across the three categories, since search starts unfiltered.
        assertEquals(6, list.getAdapter().getCount());
        noLogoKept(list, "logo_102_mini.png");

        ((EditText) search.findViewById(R.id.inputSearch)).setText("coffee");
        // Lower-case "coffee" still finds the offer, through its name or its tags; the list view
        // is looked up again after the text changes.
        assertEquals("[Harbor Books &amp; Coffee|0.54 Miles]", rows(list = search.findViewById(R.id.searchListView)).toString());
        assertEquals(BizPageCViewActivity.class.getName() + " " + id("102"), opens(search, list, 0));
        ((EditText) search.findViewById(R.id.inputSearch)).setText("Pizza");
        list = search.findViewById(R.id.searchListView);
        assertEquals("[Lakeside Pizza|0.07 Miles]", rows(list).toString());
        assertEquals(CouponViewActivity.class.getName() + " " + id("101"), opens(search, list, 0));
    }

    @Test
    public void couponViewRedeemsAndThenWaitsForTheNextDate() throws Exception {
        synced();
        CouponViewActivity view = open(CouponViewActivity.class, "101");
        assertEquals("Lakeside Pizza", view.getTitle());
        assertEquals("Free soft drink with any large pizza", text(view, R.id.offer_text));
        assertEquals("12 Lake St, Orlando, FL 32801", text(view, R.id.address));
        assertEquals("(407) 555-0101", text(view, R.id.phone));
        assertNotNull(((ImageView) view.findViewById(R.id.logo)).getDrawable());
        assertEquals("Daily Offer", text(view, R.id.redeem_message));
        // Opening the coupon view sends a tap for coupon 101; waiting for it keeps it apart from
        // the redemption request.
        waitFor("the coupon tap", () -> api.taps().size() == 1 && "101".equals(api.taps().get(0).optString("coupon_id")));

        view.redeemCouponButton(null);
        assertTrue(String.valueOf(((TextView) shadowOf(redeemedDialog("REDEEMED")).getView()).getText()).contains("Lakeside Pizza"));
        Button redeem = view.findViewById(R.id.redeem_button);
        // The button text changes only once the server's serial has arrived on the main thread.
        waitFor("the serial", () -> redeem.getText().toString().equals("Redeemed " + display(LocalDate.now())));
        // The first serial the test API issues for coupon 101.
        assertEquals("101-000001", view.serial);
        Coupon stored = new CouponOperations(App.context).getCouponByID(id("101"));
        assertEquals("1", stored.getRedeemed());
        // With a daily frequency, next is today plus one day and last is today, both stored as ISO
        // dates.
        assertEquals(LocalDate.now().plusDays(1).toString(), stored.getRedemption_next());
        assertEquals(LocalDate.now().toString(), stored.getRedemption_last());

        view = open(CouponViewActivity.class, "101");
        // Reopened with next set to tomorrow, the button is disabled and shows the date it becomes
        // usable.
        assertEquals("Redeem again " + display(LocalDate.now().plusDays(1)), text(view, R.id.redeem_button));
        assertFalse(view.findViewById(R.id.redeem_button).isEnabled());
        assertEquals("Redeem Once a Day", text(view, R.id.redeem_message));

        // a redemption that the server refuses is told, and the button is back
        new CouponOperations(App.context).markCouponRedeemed(id("101"), LocalDate.now().toString(), LocalDate.now().toString());
        CouponViewActivity again = open(CouponViewActivity.class, "101");
        again.redeemCouponButton(null);
        assertEquals("This offer is not redeemable until " + LocalDate.now().plusDays(1), message(dialog("Redemption Failed")));
        // App.redemptionFailed enables the button again on the UI thread.
        waitFor("the button back", () -> again.findViewById(R.id.redeem_button).isEnabled());
    }

    @Test
    public void redeemDatesDecideTheButtonOnBothScreens() throws Exception {
        synced();
        CouponOperations co = new CouponOperations(App.context);
        // Offer 103: next was three days ago, so it is redeemable; last was 33 days ago, with a
        // monthly frequency.
        co.markCouponRedeemed(id("103"), LocalDate.now().minusDays(3).toString(), LocalDate.now().minusDays(33).toString());
        // Offer 102: next is two days ahead, so the button is disabled and shows that date.
        co.markCouponRedeemed(id("102"), LocalDate.now().plusDays(2).toString(), LocalDate.now().minusDays(5).toString());
        // A next date of "NEVER" disables the button and replaces its date text.
        co.markCouponRedeemed(id("104"), "NEVER", LocalDate.now().toString());
        // Both screens must apply the same date rules to the same stored values.
        for (Class<? extends Activity> screen : List.of(CouponViewActivity.class, BizPageCViewActivity.class)) {
            Activity earlier = open(screen, "103");
            assertTrue(earlier.findViewById(R.id.redeem_button).isEnabled());
            assertEquals("Monthly Offer", text(earlier, R.id.redeem_message));
            Activity later = open(screen, "102");
            assertFalse(later.findViewById(R.id.redeem_button).isEnabled());
            assertEquals("Redeem again " + display(LocalDate.now().plusDays(2)), text(later, R.id.redeem_button));
            assertEquals("Redeem Once a Week", text(later, R.id.redeem_message));
            Activity never = open(screen, "104");
            assertFalse(never.findViewById(R.id.redeem_button).isEnabled());
            assertEquals("No longer redeemable", text(never, R.id.redeem_button));
        }
    }

    @Test
    public void couponViewOpensTheWebOfferTheMapAndThePhone() throws Exception {
        synced();
        CouponViewActivity web = open(CouponViewActivity.class, "105");
        // Offer 105 shows OFFER DETAILS instead of a redeem label, and its button opens the in-app
        // browser on the offer's link.
        assertEquals("OFFER DETAILS", text(web, R.id.redeem_button));
        web.redeemCouponButton(null);
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
        assertEquals("https://tickets.example/city-theater", shadowOf((WebView) page.findViewById(R.id.browser)).getLastLoadedUrl());

        CouponViewActivity view = open(CouponViewActivity.class, "101");
        view.mapAddress(null);
        // The address is URL-encoded into a geo: query at 0,0, so a maps app searches by the
        // address text.
        assertEquals("geo:0,0?q=12%20Lake%20St%2C%20Orlando%2C%20FL%2032801", shadowOf(view).getNextStartedActivity().getData().toString());
        view.phoneCall(null);
        // Without CALL_PHONE, the first tap only requests the permission and starts no call.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(view).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Intent.ACTION_CALL.equals(shadowOf(view).getNextStartedActivity().getAction()));
        shadowOf(view.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the call goes to the stored number stripped of
        // punctuation: (407) 555-0101 becomes tel:4075550101.
        view.phoneCall(null);
        Intent call = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:4075550101", call.getAction() + " " + call.getData());
    }

    @Test
    public void businessPageShowsTheVendorAndRedeemsWithASerial() throws Exception {
        synced();
        BizPageCViewActivity page = open(BizPageCViewActivity.class, "102");
        // The business page title keeps the &amp; entity as stored.
        assertEquals("Harbor Books &amp; Coffee", page.getTitle());
        assertEquals("Mon-Sat 9am-9pm", text(page, R.id.hours));
        assertEquals("An independent bookshop with a coffee bar.", text(page, R.id.description));
        // Opening the page sends a vendor tap and logs an Answers event that names the category.
        waitFor("the vendor tap", () -> api.taps().size() == 1 && "vendor".equals(api.taps().get(0).optString("tap_type")));
        assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.contains("Coupon Category=Shopping"));
        int[] links = {R.id.link_1, R.id.link_2, R.id.link_3, R.id.link_4, R.id.link_5, R.id.link_6};
        for (int i = 0; i < 6; i++) {
            ImageView link = page.findViewById(links[i]);
            // Only links 1 and 2 are visible with an image; links 3 to 6 are not.
            assertEquals("link " + (i + 1), i < 2, link.getVisibility() == View.VISIBLE && link.getDrawable() != null);
        }
        // The link and website handlers start intents that carry the URL as their data.
        page.link_2_button(null);
        assertEquals("https://harborbooks.example/menu", shadowOf(page).getNextStartedActivity().getDataString());
        page.webLink(null);
        assertEquals("https://harborbooks.example", shadowOf(page).getNextStartedActivity().getDataString());
        page.mapAddress(null);
        assertEquals("geo:0,0?q=48%20Harbor%20Ave%2C%20Orlando%2C%20FL%2032801", shadowOf(page).getNextStartedActivity().getDataString());

        // redemption_next is today: redeemable
        assertTrue(page.findViewById(R.id.redeem_button).isEnabled());
        assertEquals("Weekly Offer", text(page, R.id.redeem_message));
        // With a weekly frequency, redeeming moves next one week ahead.
        page.redeemCouponButton(null);
        assertTrue(String.valueOf(((TextView) shadowOf(redeemedDialog("Serial Number: 102-000001")).getView()).getText())
                .contains("Harbor Books"));
        assertEquals("Redeemed " + display(LocalDate.now()), text(page, R.id.redeem_button));
        assertEquals(LocalDate.now().plusWeeks(1).toString(),
                new CouponOperations(App.context).getCouponByID(id("102")).getRedemption_next());
    }

    @Test
    public void businessPageSliderShowsTheStoredImagesInTurn() throws Exception {
        synced();
        BizPageCViewActivity page = open(BizPageCViewActivity.class, "102");
        ImageView slider = page.findViewById(R.id.slider);
        waitFor("the first slide", () -> slider.getDrawable() != null);
        // Stopping the timer leaves the test to advance slides itself with nextSlide, so the order
        // shown is deterministic.
        page.stopTimer();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // getCreatedFromPath gives the file that the shown bitmap was decoded from.
            shown.add(shadowOf(((BitmapDrawable) slider.getDrawable()).getBitmap()).getCreatedFromPath());
            page.nextSlide();
            ShadowLooper.idleMainLooper();
        }
        // The sequence 1, 1, 3, 3, 3 shows that moving to a slide with no stored image keeps the
        // last image shown.
        assertEquals("[" + DATA + "/slider_102_1.png, " + DATA + "/slider_102_1.png, " + DATA + "/slider_102_3.png, "
                + DATA + "/slider_102_3.png, " + DATA + "/slider_102_3.png]", shown.toString());
    }

    @Test
    public void browserOpensTheStoredBrowserUrlWithNoUrlGiven() throws Exception {
        MainActivity main = synced();
        choose(main, R.id.menu_browser);
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // With no url extra, the browser loads the URL stored by the sync and takes the title
        // Browser.
        assertEquals("https://courier.example/news", shadowOf((WebView) page.findViewById(R.id.browser)).getLastLoadedUrl());
        assertEquals("Browser", page.getTitle());

        // The url and title extras replace both the stored URL and the default title.
        Intent titled = new Intent(main, BrowserActivity.class).putExtra("url", "https://courier.example/offers").putExtra("title", "Offers");
        page = Robolectric.buildActivity(BrowserActivity.class, titled).setup().get();
        assertEquals("https://courier.example/offers", shadowOf((WebView) page.findViewById(R.id.browser)).getLastLoadedUrl());
        assertEquals("Offers", page.getTitle());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsChoicesAreWhatTheSyncReads() throws Exception {
        MainActivity main = synced();
        choose(main, R.id.menu_settings);
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListPreference notify = (ListPreference) prefs.findPreference("notifyRadius");
        // 300 ft is the default notify radius that setDefaultValues wrote from the prefs XML.
        assertEquals("300 ft", notify.getValue());
        notify.setValue("1/2 Mile");
        // Preference screens write to the same default shared preferences that App.getPrefString
        // reads.
        assertEquals("1/2 Mile", App.getPrefString("notifyRadius", App.context));
        ((EditTextPreference) prefs.findPreference("syncRadius")).setText("5");
        ((EditTextPreference) prefs.findPreference("zipcode")).setText("32801");

        List<String> results = new ArrayList<>();
        syncOffers sync = new syncOffers();
        sync.setContext(main);
        // The callback collects the sync's output, so the test waits for exactly one result.
        sync.setAsyncResponse(results::add);
        sync.sync_offers();
        waitFor("the sync", () -> results.size() == 1);
        // With a 5-mile sync radius around zip code 32801, the table keeps offers 101, 102, 103,
        // 105 and 107; offer 104, listed at 6.59 miles, is gone, and so is 106.
        assertEquals("[101, 102, 103, 105, 107]", column("SELECT _coupon_id FROM Coupons ORDER BY _coupon_id").toString());
    }
}
