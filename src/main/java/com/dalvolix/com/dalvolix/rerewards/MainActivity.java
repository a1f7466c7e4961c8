/*
 * Shows the stored offers of the current category in a list and sends taps on rows to a detail
 * screen. onCreate opens the coupon store and fills the list, starts the setup wizard for an
 * unregistered user, and asks for fine location, starting OfferProxyNotifyService at once or after
 * the grant. onResume runs the process's first sync on a background thread: client details first,
 * then offers and contests from the UI thread. processFinish, the AsyncResponse callback, queries
 * the category again; menu choices switch the category and record a tap, or open other screens.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.sql.SQLException;

/**
 * The launcher: the offer list of one category. It opens the setup wizard while there is no
 * device key, syncs once registered, and starts the nearby-offer service.
 */
public class MainActivity extends Activity implements AsyncResponse {

    private CouponOperations co;
    private CouponListAdapter adapter;
    /**
     * Starts as "Local" and is replaced by the chosen menu title; getCategoryCoupons receives it
     * as the category.
     */
    private String category = "Local";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        co = new CouponOperations(this);
        try {
            co.open();
        } catch (SQLException e) {
            // The failure is only logged, and onCreate goes on to query co.
            Log.e("[SHT][MAIN]", "Cannot open the offers: " + e);
        }
        // The adapter keeps this cursor until processFinish swaps in a new one.
        adapter = new CouponListAdapter(this, co.getCategoryCoupons(category, ""));
        final ListView lv = (ListView) findViewById(R.id.offer_list);
        lv.setAdapter(adapter);
        // open the biz page or the non-biz coupon view, as the search rows do
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) lv.getItemAtPosition(position);
                // Each row carries the table's _id, which the detail screens take as coupon_id.
                int coupon_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Coupon coupon = new CouponOperations(App.context).getCouponByID(coupon_id);
                // Only the exact string "yes" picks the business page; any other value, null
                // included, picks the plain coupon view.
                Class<?> screen = "yes".equals(coupon.getBusiness_page_active()) ? BizPageCViewActivity.class : CouponViewActivity.class;
                Intent myIntent = new Intent(MainActivity.this, screen);
                myIntent.putExtra("coupon_id", coupon_id);
                myIntent.putExtra("type", "coupon");
                startActivity(myIntent);
            }
        });

        // The wizard opens on top while the rest of onCreate still runs, so the list shows
        // whatever is already stored.
        if (App.getDeviceKey().isEmpty()) {
            startActivity(new Intent(this, SetupWizardPersonal.class));
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult reads only the grant results, not this request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 124);
        } else {
            startService(new Intent(this, OfferProxyNotifyService.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, which matches the single permission requested; an empty
        // array, as from a cancelled request, starts nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, OfferProxyNotifyService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sync_occurred is set before the thread starts, so another onResume during the sync
        // starts no second one. An unregistered device syncs on a later resume, after the wizard
        // has stored a key.
        if (!App.getDeviceKey().isEmpty() && !App.sync_occurred) {
            App.sync_occurred = true;
            final syncClientDeets deets = new syncClientDeets();
            deets.setContext(this);
            // The offers and contests syncs run only once the details sync has allowed syncing.
            new Thread() {
                @Override
                public void run() {
                    // Blocking network work stays off the main thread; the offers and contests
                    // syncs are posted only after this call returns.
                    deets.actual_deets_sync();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Back on the UI thread; each sync object takes this activity as its
                            // context.
                            syncOffers offers = new syncOffers();
                            offers.setContext(MainActivity.this);
                            offers.sync_offers();
                            syncContests contests = new syncContests();
                            contests.setContext(MainActivity.this);
                            contests.sync_contests();
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public void processFinish(String output) {
        // changeCursor closes the old cursor and installs a fresh query for the current category;
        // output is ignored.
        adapter.changeCursor(co.getCategoryCoupons(category, ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // These three items use their menu title as the category name, so choosing the Fun item
        // sets category to "Fun".
        if (id == R.id.menu_local || id == R.id.menu_fun || id == R.id.menu_favorites) {
            category = item.getTitle().toString();
            new TapOperations(this).recordCatTap(category);
            setTitle(category);
            // Reuses the sync callback to query the list again for the new category.
            processFinish("");
        } else if (id == R.id.menu_search) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (id == R.id.menu_browser) {
            startActivity(new Intent(this, BrowserActivity.class));
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, PrefsActivity.class));
        } else {
            // Other items fall back to the default handling, and its result is returned.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
