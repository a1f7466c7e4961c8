/*
 * Robolectric tests of OfferProxyNotifyService in a registered, synced app whose service receives
 * simulated GPS locations. serviceRunning grants location, syncs through AppTestBase, starts the
 * service the launcher requested, records a category tap and sends the launcher to the background.
 * Each test then sends locations and checks the App coordinates, the _distance and _notified
 * columns of Coupons and the notifications posted, under different notify radius, zip code and
 * visibility settings. Another test checks that the service registers one listener however often
 * it is started, and removes that listener when destroyed.
 */
package com.dalvolix.com.dalvolix.rerewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class NearbyOffersTest extends AppTestBase {

    private LocationManager locations;
    private NotificationManager notifications;

    // A registered subscriber's launcher with the location permission starts the service; a
    // category is chosen, then the app goes to the background.
    private void serviceRunning() throws Exception {
        // Granted before synced(), so the launcher's onCreate starts the service rather than
        // requesting the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        synced();
        // Robolectric only records the started service, so the test builds and starts it from the
        // recorded intent.
        Intent service = shadowOf(launcher.get()).getNextStartedService();
        assertEquals(OfferProxyNotifyService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(OfferProxyNotifyService.class, service).create().startCommand(0, 1);
        choose(launcher.get(), R.id.menu_local);
        // Waits until the server holds exactly one tap, the category tap from choose, and no sync
        // is running, so later assertions start from a settled state.
        waitFor("the category tap", () -> api.taps().size() == 1 && !App.sync_in_progress);
        // Pausing the launcher makes App.isActivityVisible false, which notifications need here.
        launcher.pause().stop();
        locations = (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
        notifications = (NotificationManager) App.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // A fix two minutes after the last, as the service asks for them.
    private void fix(double latitude, double longitude) {
        // The main looper clock moves first, so the elapsed realtime read below is later than that
        // of the previous location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        // Idles again so the service has handled the location, which is delivered on the main
        // thread, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> notified() {
        List<String> vendors = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // The notification text holds the vendor, address and offer on separate lines, and the
            // first line is the vendor name.
            vendors.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().split("\n")[0]);
        }
        return vendors;
    }

    @Test
    public void aFixUpdatesDistancesAndNotifiesOncePerNearbyOffer() throws Exception {
        serviceRunning();
        // a device that writes decimals with a comma, and an offer with no usable longitude
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma; the asserted values, with dots, show
        // that the stored coordinates and distances do not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        // Offer 107 gets an empty longitude; the location must still be processed for the other
        // offers.
        new DataBaseWrapper(App.context).getWritableDatabase().execSQL("UPDATE Coupons SET _longitude = '' WHERE _coupon_id = '107'");
        fix(28.5430, -81.3785);
        assertEquals("28.543 -81.3785", App.latitude + " " + App.longitude);
        assertTrue(App.LocationAvailable);
        // Distances in miles with at most two decimals; offer 101 rounds to 0 at this location.
        assertEquals("[0, 0.48, 3.46, 6.65]",
                column("SELECT _distance FROM Coupons WHERE _coupon_id IN ('101', '102', '103', '104') ORDER BY _coupon_id").toString());
        // Only offer 101 lies within the default notify radius of 300 ft, so one notification is
        // posted under id 101, the coupon id.
        assertEquals("[Lakeside Pizza]", notified().toString());
        Notification n = shadowOf(notifications).getNotification(101);
        assertEquals("Deals near by!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lakeside Pizza\n12 Lake St, Orlando, FL 32801\nFree drink with a large pizza",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // _notified becomes 1, which keeps the second location below from notifying offer 101
        // again.
        assertEquals("[1]", column("SELECT _notified FROM Coupons WHERE _coupon_id = '101'").toString());
        Locale.setDefault(locale);
        // The first broadcast is the badge update, sent with a count of 0.
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(0, badge.getIntExtra("badge_count", -1));

        // Clearing all notifications first means any notification seen afterwards comes from the
        // second location.
        notifications.cancelAll();
        fix(28.5431, -81.3786);
        // The coordinates still update even though nothing new is notified.
        assertEquals("28.5431", App.latitude);
        assertTrue(notified().isEmpty());
    }

    @Test
    public void theNotifyRadiusDecidesWhichOffersAreNear() throws Exception {
        serviceRunning();
        // With "off", no offer counts as near, not even offer 101 at distance 0.
        App.putPrefString("notifyRadius", "off", App.context);
        fix(28.5430, -81.3785);
        assertTrue(notified().isEmpty());
        // "off" neither posted nor marked anything, so this location notifies every offer within
        // half a mile, offer 101 included.
        App.putPrefString("notifyRadius", "1/2 Mile", App.context);
        fix(28.5431, -81.3786);
        // The raw &amp; shows that notifications use vendor names as stored, without decoding HTML
        // entities.
        assertEquals("[Corner Cafe, Harbor Books &amp; Coffee, Lakeside Pizza]", notified().stream().sorted().toList().toString());
    }

    @Test
    public void nothingIsNotifiedInZipCodeModeOrWhileTheAppIsVisible() throws Exception {
        serviceRunning();
        // A stored zip code makes the service ignore the location: nothing is notified, and offer
        // 101 keeps the 0.07 from the sync.
        App.putPrefString("zipcode", "32801", App.context);
        fix(28.5430, -81.3785);
        assertTrue(notified().isEmpty());
        assertEquals("[0.07]", column("SELECT _distance FROM Coupons WHERE _coupon_id = '101'").toString());

        App.putPrefString("zipcode", "", App.context);
        // Resuming the launcher makes the app visible again, so the next location changes neither
        // notifications nor distances.
        launcher.start().resume();
        fix(28.5431, -81.3786);
        assertTrue(notified().isEmpty());
        assertEquals("[0.07]", column("SELECT _distance FROM Coupons WHERE _coupon_id = '101'").toString());
    }

    @Test
    public void theServiceListensOnceAndStopsWhenDestroyed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<OfferProxyNotifyService> service = Robolectric.buildService(OfferProxyNotifyService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        LocationManager manager = (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        // destroy must remove the listener, leaving none.
        service.destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aDisabledProviderClearsLocationAvailable() throws Exception {
        serviceRunning();
        fix(28.5430, -81.3785);
        assertTrue(App.LocationAvailable);
        // Turning GPS off reaches the service's provider-disabled callback on the main looper,
        // which clears the flag.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.LocationAvailable);
    }
}
