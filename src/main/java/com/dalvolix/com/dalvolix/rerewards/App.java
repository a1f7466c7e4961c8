/*
 * Holds process-wide state in static fields: the application context set in onCreate, the API
 * address, sync flags and location values that other classes read and write. onCreate must run
 * before any static helper that reads context, such as getDeviceKey, getRegisterPrompt or
 * notifyUser, because context is null until then. The preference helpers read and write the
 * default shared preferences. The lifecycle callbacks count resumed activities, so
 * isActivityVisible can tell whether any screen is in the foreground. Other helpers read streams
 * into strings, copy a URL's content to a file, report a failed redemption, broadcast a launcher
 * badge and post notifications that open MainActivity.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The application: shared settings, flags and helpers that every screen and sync reads.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set to this Application in onCreate; the static helpers that take no Context parameter use
     * it.
     */
    public static Context context;

    // The API that every request goes to.
    public static String strAPIURL = "https://www.api-host.example/api/api.php";
    public static final String API_KEY = "YOUR_API_KEY";

    public static boolean sync_allowed = false;
    public static boolean sync_in_progress = false;
    public static boolean sync_offers_in_progress = false;
    public static boolean sync_occurred = false;
    /**
     * Volatile, unlike the other flags here, so a write on one thread is seen by a read on
     * another, such as a wait loop polling it.
     */
    public static volatile boolean reg_happening = false;
    public static boolean LocationAvailable = false;

    public static String g_browserURL;
    public static String g_categoryBrowserURL;
    public static String promo_code_end_date = "";
    public static String strPromoCodeGreeting;
    public static String sponsor_banner;
    public static String latitude;
    public static String longitude;

    /**
     * fileExists appends names directly to this folder, so "logo.png" resolves to the folder path
     * followed by logo.png.
     */
    private static final String DATA_FOLDER = "/data/data/com.dalvolix.com.dalvolix.rerewards/";
    /**
     * Incremented on resume and decremented on pause by the callbacks below, and reset to 0 in
     * onCreate.
     */
    private static int resumedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        resumedActivities = 0;
        // With readAgain false, the defaults in R.xml.prefs are written only the first time, so
        // later starts keep the values the user has changed.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
        registerActivityLifecycleCallbacks(this);
    }

    public static String getPrefString(String key, Context c) {
        // Returns null when the key has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(key, null);
    }

    public static void putPrefString(String key, String value, Context c) {
        // commit writes synchronously on the calling thread, so a getPrefString right afterwards
        // sees the new value.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(key, value).commit();
    }

    public static String getDeviceKey() {
        String key = getPrefString("DeviceKey", context);
        // A missing key becomes "", so callers test registration with isEmpty() instead of a null
        // check.
        return key == null ? "" : key;
    }

    public static String getRegisterPrompt() {
        return context.getString(R.string.register_prompt);
    }

    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // readLine drops line terminators, so input "a\nb" comes back as "ab"; bytes are decoded
        // with the platform default charset.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        inputStream.close();
        return result;
    }

    public static boolean fileExists(String filename) {
        return new File(DATA_FOLDER + filename).exists();
    }

    public static void saveImage(String url, String path) {
        // try-with-resources closes the connection stream whether or not the copy succeeds.
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Failures are only logged and the method returns normally, so callers cannot tell
            // whether the file was written.
            Log.e("[SHT][APP]", "Cannot save " + url + " : " + e);
        }
    }

    // On a coupon screen or a business page whose redemption the server has not recorded: the
    // user is told, and the Redeem button is back.
    public static void redemptionFailed(final Activity screen, final String reason) {
        // Posts the work to the UI thread, so callers may call this from a background network
        // thread.
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen's layout must contain R.id.redeem_button; otherwise findViewById
                // returns null and the calls below throw.
                Button redeem_button = (Button) screen.findViewById(R.id.redeem_button);
                redeem_button.setText(R.string.redeem);
                redeem_button.setEnabled(true);
                new AlertDialog.Builder(screen).setTitle("Redemption Failed").setMessage(reason)
                        .setPositiveButton("OK", null).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
    }

    public static boolean isActivityVisible() {
        // True while at least one activity is between onResume and onPause.
        return resumedActivities > 0;
    }

    // The launcher badge, for launchers that take the badge broadcast.
    public static void setBadge(Context c, int count) {
        // The action and extras are those that badge-aware launchers read; a broadcast that no
        // receiver handles is dropped.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", c.getPackageName());
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        c.sendBroadcast(intent);
    }

    public static void notifyUser(int id, String title, String text) {
        Intent intent = new Intent(context, MainActivity.class);
        // Using id as the request code gives one PendingIntent per notification id; FLAG_IMMUTABLE
        // is a mutability flag that recent Android releases require.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already in use replaces that notification instead of adding a second
        // one.
        manager.notify(id, notification);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
