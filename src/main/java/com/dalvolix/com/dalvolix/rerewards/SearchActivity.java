/*
 * Shows every coupon from CouponOperations in a list, narrows it on each keystroke in the search
 * box, and opens a detail screen for the tapped row. onCreate builds the adapter from
 * co.getAllData(), the text watcher then swaps in cursors from co.getSearchCoupons, and the click
 * listener reads the tapped row's _id, loads that coupon and picks BizPageCViewActivity or
 * CouponViewActivity by its business page flag. Both screens get the same two extras, coupon_id as
 * an int and type set to "coupon".
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;

// Search class.
public class SearchActivity extends Activity {

    /**
     * Used by onCreate for the first cursor and by the text watcher for each filtered one; the
     * click listener builds its own instance on App.context instead.
     */
    private CouponOperations co;
    private ListView lv;
    private SearchAdapter adapter;
    EditText inputSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        this.setTitle("Search");
        // Must exist before the adapter is built, because the adapter's first cursor comes from
        // co.getAllData().
        co = new CouponOperations(this);
        lv = (ListView) findViewById(R.id.searchListView);
        adapter = new SearchAdapter(this, co.getAllData());
        lv.setAdapter(adapter);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // log searches to crashlytics
                Answers.getInstance().logSearch(new SearchEvent()
                        .putQuery(inputSearch.getText().toString()));

                // s is the whole current text of the box, not just the changed part. Each
                // keystroke swaps the adapter's cursor for the filtered one, which closes the old
                // cursor.
                adapter.changeCursor(co.getSearchCoupons(s));
                adapter.notifyDataSetChanged();
                // Sets the same adapter on the list again after its cursor was replaced, so the
                // rows are rebuilt from the filtered results.
                lv.setAdapter(adapter);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // open the biz page or the non-biz coupon view, depending on the coupon
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A CursorAdapter's item is its cursor moved to that row, so the cast works and
                // the reads below come from the tapped coupon.
                Cursor cursor = (Cursor) lv.getItemAtPosition(position);
                // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no _id
                // column.
                final String coupon_string = cursor.getString(cursor.getColumnIndexOrThrow("_id")); // this expects a string
                // The id text must be a plain integer, e.g. "42" becomes 42; anything else throws
                // NumberFormatException.
                int coupon_id = Integer.parseInt(coupon_string);
                CouponOperations co = new CouponOperations(App.context);
                Coupon retrieved_coupon = co.getCouponByID(coupon_id);
                System.out.println("[SHT][SEARCH] " + retrieved_coupon.getBusiness_page_active());
                // Only the exact lowercase "yes" opens the business page; "Yes", "no" or an empty
                // string go to CouponViewActivity.
                if (retrieved_coupon.getBusiness_page_active().equals("yes")) {
                    System.out.println("[SHT][SEARCH] BIZ PAGE");
                    Intent myIntent = new Intent(App.context, BizPageCViewActivity.class);
                    myIntent.putExtra("coupon_id", coupon_id);
                    myIntent.putExtra("type", "coupon");
                    startActivity(myIntent);
                } else {
                    System.out.println("[SHT][SEARCH] NON-BIZ PAGE");
                    Intent myIntent = new Intent(App.context, CouponViewActivity.class);
                    myIntent.putExtra("coupon_id", coupon_id);
                    myIntent.putExtra("type", "coupon");
                    startActivity(myIntent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
