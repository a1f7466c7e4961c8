/*
 * Stores, reads and updates coupon rows in a SQLite table named Coupons through a DataBaseWrapper
 * helper, turning rows into Coupon objects. Every method works on one shared SQLiteDatabase field.
 * Most methods call open() themselves to refresh it, while deleteCoupon, getAllCoupons and
 * getCategoryCoupons use whatever connection an earlier call left in place, so an opening method
 * must run first. Writes go through insert or UPDATE/DELETE statements, and single-row reads pass
 * a cursor to parseCoupon. The Cursor-returning queries hand a live cursor to the caller, who must
 * close it. Failures are mostly caught and logged, and each method picks its own fallback value.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CouponOperations {

    /**
     * Built once in the constructor and never reassigned; close() closes it together with the
     * database.
     */
    private DataBaseWrapper dbHelper;
    /**
     * The connection shared by every method. It is null until open() or addCoupon first assigns
     * it, and each method that calls open() reassigns it. deleteCoupon, getAllCoupons and
     * getCategoryCoupons use it without assigning it, so they throw NullPointerException while it
     * is still null.
     */
    private SQLiteDatabase database;

    /**
     * Projection for the query() calls in addCoupon and getAllCoupons. Only position 0 matters to
     * parseCoupon, which reads _id by index and every other column by name, so the rest may be
     * reordered. No _link_N_image_url column is listed, so cursors from these queries carry no
     * such values.
     */
    private String[] COUPON_TABLE_COLUMNS = {
            "_id",                        // 0
            "_vendor_name",                    // 1
            "_vendor_id",                 // 2
            "_offer",             // 3
            "_listing",    // 4
            "_mini_logo_url",                // 5
            "_mini_logo_filename",            // 6
            "_full_logo_url",              // 7
            "_full_logo_filename",                 // 8
            "_distance",          // 9
            "_latitude",                   // 10
            "_longitude",                 // 11
            "_notified",           // 12
            "_coupon_id",          // 13
            "_vendor_address",             // 14
            "_phone",          // 15
            "_vendor_tags",            // 16
            "_disclaimer",            // 17
            "_category",         // 18
            "_redeemed",      // 19
            "_redemption_frequency",      // 20
            "_redemption_next",           // 21
            "_redemption_last",           // 22
            "_vendor_hours",              // 23
            "_business_description",                // 24
            "_business_page_active",              // 25
            "_link_1_url",                  // 26
            "_link_2_url",               // 27
            "_link_3_url",             // 28
            "_link_4_url",              // 29
            "_link_5_url",                       // 30
            "_link_6_url",                 // 31
            "_link_1_image_filename",                // 32
            "_link_2_image_filename",              // 33
            "_link_3_image_filename",             // 34
            "_link_4_image_filename",              // 35
            "_link_5_image_filename",                       // 36
            "_link_6_image_filename",                  // 37
            "_slider_1_image_filename",        // 38
            "_slider_2_image_filename",        // 39
            "_slider_3_image_filename",        // 40
            "_slider_4_image_filename",        // 41
            "_slider_5_image_filename",          // 42
            "_web_link",          // 43
            "_vendor_website"           // 44
    };


    /**
     * Only builds the helper and opens no connection. Callers must run open() or an opening method
     * before deleteCoupon, getAllCoupons or getCategoryCoupons.
     */
    public CouponOperations(Context context) {
        dbHelper = new DataBaseWrapper(context);
    }


    /**
     * Assigns the shared field from the helper's writable database. Most other methods repeat this
     * call at their start, so calling it again just reassigns the field.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }


    /**
     * Closes the helper and then the connection, so database must already be assigned or the
     * second call throws NullPointerException. Finish any cursor returned by getAllData,
     * getSearchCoupons, getAllUnNotifiedCoupons or getCategoryCoupons before this runs, because
     * those cursors read through this connection.
     */
    public void close() {
        dbHelper.close();
        database.close();
    }

    /**
     * Inserts one row built from the arguments, then reads it back so the returned Coupon carries
     * the new _id. It fetches the writable database itself, so it works without an earlier open().
     * Any failure ends in the catch block and returns null, including an insert that yields -1 and
     * then an empty cursor.
     */
    public Coupon addCoupon(String vendor_name,
                         String vendor_id,
                         String offer,
                         String listing,
                         String mini_logo_url,
                         String mini_logo_filename,
                         String full_logo_url,
                         String full_logo_filename,
                         String distance,
                         String latitude,
                         String longitude,
                         String notified,
                         String coupon_id,
                         String vendor_address,
                         String vendor_phone,
                         String vendor_tags,
                         String disclaimer,
                         String category,
                         String redeemed,
                         String redemption_frequency,
                         String redemption_next,
                         String redemption_last,
                         String vendor_hours,
                         String business_description,
                         String business_page_active,
                         String link_1_url,
                         String link_2_url,
                         String link_3_url,
                         String link_4_url,
                         String link_5_url,
                         String link_6_url,
                         String link_1_image_url,
                         String link_2_image_url,
                         String link_3_image_url,
                         String link_4_image_url,
                         String link_5_image_url,
                         String link_6_image_url,
                         String link_1_image_filename,
                         String link_2_image_filename,
                         String link_3_image_filename,
                         String link_4_image_filename,
                         String link_5_image_filename,
                         String link_6_image_filename,
                         String slider_1_image_filename,
                         String slider_2_image_filename,
                         String slider_3_image_filename,
                         String slider_4_image_filename,
                         String slider_5_image_filename,
                         String web_link,
                         String vendor_website) {
        try {
            ContentValues values = new ContentValues();
            values.put("_vendor_name", vendor_name);
            values.put("_vendor_id",vendor_id);
            values.put("_offer",offer);
            values.put("_listing",listing);
            values.put("_mini_logo_url", mini_logo_url);
            values.put("_mini_logo_filename", mini_logo_filename);
            values.put("_full_logo_url", full_logo_url);
            values.put("_full_logo_filename", full_logo_filename);
            values.put("_distance", distance);
            values.put("_latitude", latitude);
            values.put("_longitude", longitude);
            values.put("_notified", notified);
            values.put("_coupon_id", coupon_id);
            values.put("_vendor_address", vendor_address);
            values.put("_phone", vendor_phone);
            values.put("_vendor_tags", vendor_tags);
            values.put("_disclaimer", disclaimer);
            values.put("_category", category);
            values.put("_redeemed", redeemed);
            values.put("_redemption_frequency", redemption_frequency);
            values.put("_redemption_next", redemption_next);
            values.put("_redemption_last", redemption_last);
            values.put("_vendor_hours", vendor_hours);
            // This second put replaces the value stored under _notified by the earlier put. Every
            // new row therefore starts with "0", whatever notified argument was passed.
            values.put("_notified","0");
            values.put("_business_description", business_description);
            values.put("_business_page_active", business_page_active);
            values.put("_link_1_url", link_1_url);
            values.put("_link_2_url", link_2_url);
            values.put("_link_3_url", link_3_url);
            values.put("_link_4_url", link_4_url);
            values.put("_link_5_url", link_5_url);
            values.put("_link_6_url", link_6_url);
            // These six link image URL values are written, but they are not in
            // COUPON_TABLE_COLUMNS, so the Coupon returned below does not carry them.
            values.put("_link_1_image_url", link_1_image_url);
            values.put("_link_2_image_url", link_2_image_url);
            values.put("_link_3_image_url", link_3_image_url);
            values.put("_link_4_image_url", link_4_image_url);
            values.put("_link_5_image_url", link_5_image_url);
            values.put("_link_6_image_url", link_6_image_url);
            values.put("_link_1_image_filename", link_1_image_filename);
            values.put("_link_2_image_filename", link_2_image_filename);
            values.put("_link_3_image_filename", link_3_image_filename);
            values.put("_link_4_image_filename", link_4_image_filename);
            values.put("_link_5_image_filename", link_5_image_filename);
            values.put("_link_6_image_filename", link_6_image_filename);
            values.put("_slider_1_image_filename", slider_1_image_filename);
            values.put("_slider_2_image_filename", slider_2_image_filename);
            values.put("_slider_3_image_filename", slider_3_image_filename);
            values.put("_slider_4_image_filename", slider_4_image_filename);
            values.put("_slider_5_image_filename", slider_5_image_filename);
            values.put("_web_link", web_link);
            values.put("_vendor_website", vendor_website);

            // Reassigns the shared field and leaves it open for later methods that do not open it
            // themselves.
            database = dbHelper.getWritableDatabase();
            // insert returns the new row id, or -1 when the row could not be added.
            long insertId = database.insert("Coupons", null, values);
            // Reads the stored row back by its generated id; with an insertId of -1 no row
            // matches.
            Cursor cursor = database.query("Coupons", COUPON_TABLE_COLUMNS,
                    "_id = " + insertId, null, null, null, null
            );
            // On an empty cursor moveToFirst returns false, parseCoupon then throws, and the catch
            // turns that into null.
            cursor.moveToFirst();
            Coupon newCoupon = parseCoupon(cursor);
            cursor.close();
            return newCoupon;
        } catch (Exception e) {
            System.out.println("COUPON_OPERATIONS: " + e.toString());
            return null;
        }
    }

    /**
     * Deletes by the Coupon's _id through the current connection without opening it. An id that
     * matches no row deletes nothing and raises no error.
     */
    public void deleteCoupon(Coupon coupon) {
        long id = coupon.getId();
        System.out.println("Comment deleted with id: " + id);
        database.delete("Coupons",
                "_id = " + id, null
        );
    }

    /**
     * Returns every row as a Coupon in a raw List, using the current connection without opening or
     * closing it. On an empty table moveToFirst fails and isAfterLast is already true, so an empty
     * list comes back.
     */
    public List getAllCoupons() {
        List<Coupon> coupons = new ArrayList<>();
        Cursor cursor = database.query("Coupons", COUPON_TABLE_COLUMNS,
                null, null, null, null, null
        );
        Log.d("[SHT][DATA HANDLING] ", "GET ALL COUPONS CALLED");
        cursor.moveToFirst();
        // Each pass parses the row under the cursor before moving on, so parseCoupon only sees a
        // valid position.
        while (!cursor.isAfterLast()) {
            Coupon newCoupon = parseCoupon(cursor);
            coupons.add(newCoupon);
            Log.d("[SHT]", "[DATA HANDLING] " + "VN: " + newCoupon.getVendor_name());
            cursor.moveToNext();
        }
        cursor.close();
        return coupons;
    }
    /**
     * Maps the cursor's current row onto a new Coupon, so the cursor must be positioned on a row
     * or the first read throws. The id comes from position 0. That is _id in COUPON_TABLE_COLUMNS
     * projections, but for SELECT * cursors it depends on the table's own column order. Other
     * fields are looked up by name, so extra or reordered columns do not matter. A name missing
     * from the cursor gives index -1, and that read fails.
     */
    private Coupon parseCoupon(Cursor cursor) {
        Coupon coupon = new Coupon();
        coupon.setId(cursor.getInt(0));
        coupon.setVendor_name(cursor.getString(cursor.getColumnIndex("_vendor_name")));
        coupon.setVendor_id(cursor.getString(cursor.getColumnIndex("_vendor_id")));
        coupon.setOffer(cursor.getString(cursor.getColumnIndex("_offer")));
        coupon.setListing(cursor.getString(cursor.getColumnIndex("_listing")));
        coupon.setMini_logo_url(cursor.getString(cursor.getColumnIndex("_mini_logo_url")));
        coupon.setMini_logo_filename(cursor.getString(cursor.getColumnIndex("_mini_logo_filename")));
        coupon.setFull_logo_url(cursor.getString(cursor.getColumnIndex("_full_logo_url")));
        coupon.setFull_logo_filename(cursor.getString(cursor.getColumnIndex("_full_logo_filename")));
        coupon.setDistance(cursor.getString(cursor.getColumnIndex("_distance")));
        coupon.setLatitude(cursor.getString(cursor.getColumnIndex("_latitude")));
        coupon.setLongitude(cursor.getString(cursor.getColumnIndex("_longitude")));
        coupon.setNotified(cursor.getString(cursor.getColumnIndex("_notified")));
        coupon.setCoupon_id(cursor.getString(cursor.getColumnIndex("_coupon_id")));
        coupon.setVendor_address(cursor.getString(cursor.getColumnIndex("_vendor_address")));
        coupon.setVendor_phone(cursor.getString(cursor.getColumnIndex("_phone")));
        coupon.setVendor_tags(cursor.getString(cursor.getColumnIndex("_vendor_tags")));
        coupon.setDisclaimer(cursor.getString(cursor.getColumnIndex("_disclaimer")));
        coupon.setCategory(cursor.getString(cursor.getColumnIndex("_category")));
        coupon.setRedeemed(cursor.getString(cursor.getColumnIndex("_redeemed")));
        coupon.setRedemption_frequency(cursor.getString(cursor.getColumnIndex("_redemption_frequency")));
        coupon.setRedemption_next(cursor.getString(cursor.getColumnIndex("_redemption_next")));
        coupon.setRedemption_last(cursor.getString(cursor.getColumnIndex("_redemption_last")));
        coupon.setVendor_hours(cursor.getString(cursor.getColumnIndex("_vendor_hours")));
        coupon.setBusiness_description(cursor.getString(cursor.getColumnIndex("_business_description")));
        coupon.setBusiness_page_active(cursor.getString(cursor.getColumnIndex("_business_page_active")));
        coupon.setLink_1_url(cursor.getString(cursor.getColumnIndex("_link_1_url")));
        coupon.setLink_2_url(cursor.getString(cursor.getColumnIndex("_link_2_url")));
        coupon.setLink_3_url(cursor.getString(cursor.getColumnIndex("_link_3_url")));
        coupon.setLink_4_url(cursor.getString(cursor.getColumnIndex("_link_4_url")));
        coupon.setLink_5_url(cursor.getString(cursor.getColumnIndex("_link_5_url")));
        coupon.setLink_6_url(cursor.getString(cursor.getColumnIndex("_link_6_url")));
        coupon.setLink_1_image_filename(cursor.getString(cursor.getColumnIndex("_link_1_image_filename")));
        coupon.setLink_2_image_filename(cursor.getString(cursor.getColumnIndex("_link_2_image_filename")));
        coupon.setLink_3_image_filename(cursor.getString(cursor.getColumnIndex("_link_3_image_filename")));
        coupon.setLink_4_image_filename(cursor.getString(cursor.getColumnIndex("_link_4_image_filename")));
        coupon.setLink_5_image_filename(cursor.getString(cursor.getColumnIndex("_link_5_image_filename")));
        coupon.setLink_6_image_filename(cursor.getString(cursor.getColumnIndex("_link_6_image_filename")));
        coupon.setSlider_1_image_filename(cursor.getString(cursor.getColumnIndex("_slider_1_image_filename")));
        coupon.setSlider_2_image_filename(cursor.getString(cursor.getColumnIndex("_slider_2_image_filename")));
        coupon.setSlider_3_image_filename(cursor.getString(cursor.getColumnIndex("_slider_3_image_filename")));
        coupon.setSlider_4_image_filename(cursor.getString(cursor.getColumnIndex("_slider_4_image_filename")));
        coupon.setSlider_5_image_filename(cursor.getString(cursor.getColumnIndex("_slider_5_image_filename")));
        coupon.setWeb_link(cursor.getString(cursor.getColumnIndex("_web_link")));
        coupon.setVendor_website(cursor.getString(cursor.getColumnIndex("_vendor_website")));
        return coupon;
    }

    /**
     * Opens the database, loads the row whose _id equals couponId, then closes the whole helper.
     * When no row matches, parseCoupon throws and the caller receives an empty new Coupon rather
     * than null, unlike addCoupon.
     */
    public Coupon getCouponByID(int couponId) {
        try {
            open();
            String selectQuery;
            Coupon coupon;
            Log.d("[SHT]", "[COUPON-OPERATIONS][GET-COUPON-BY-ID] " + "GET COUPON BY ID CALLED FOR ID:" + couponId);
            // couponId is an int, so it becomes a plain number literal; for example, 7 gives WHERE
            // _id = 7.
            selectQuery = "SELECT * FROM Coupons WHERE _id = " + couponId + ";";
            Log.d("[SHT]", "[COUPON-OPERATIONS][GET-COUPON-BY-ID] " + "SQL " + selectQuery);
            Cursor cursor = database.rawQuery(selectQuery, null);
            Log.d("[SHT]", "[COUPON-OPERATIONS][GET-COUPON-BY-ID]" + "CURSOR LOADED");
            cursor.moveToFirst();
            coupon = parseCoupon(cursor);
            cursor.close();
            // After this the shared field refers to a closed database, so the next method that
            // uses it must reopen it first.
            close();
            return coupon;
        } catch (Exception e) {
            System.out.println("[SHT][COUPON-OPERATIONS][GET-COUPON-BY-ID] " + "EXCEPTION " + e.toString());
            return new Coupon();
        }
    }
    /**
     * Same lookup keyed on _coupon_id instead of _id, with the number quoted as text; for example,
     * 42 becomes _coupon_id = '42'. Unlike getCouponByID it leaves the connection open. On failure
     * it also shows a long Toast through App.context before returning an empty Coupon.
     */
    public Coupon getCouponByCouponID(int couponId) {
        try {
            open();
            String selectQuery;
            Coupon coupon;
            Log.d("[SHT]", "[COUPON-OPERATIONS][GET-COUPON-BY-ID] " + "GET COUPON BY ID CALLED FOR ID:" + couponId);
            selectQuery = "SELECT * FROM Coupons WHERE _coupon_id = '" + couponId + "';";
            Log.d("[SHT]", "[COUPON-OPERATIONS][GET-COUPON-BY-ID] " + "SQL" + selectQuery);
            Cursor cursor = database.rawQuery(selectQuery, null);
            Log.d("[SHT]", "CURSOR LOADED");
            cursor.moveToFirst();
            Log.d("[SHT]", "[COUPON-OPERATIONS][GET-COUPON-BY-ID] " + "MOVED TO FIRST");
            // This read runs before parseCoupon, so an empty result fails here and goes straight
            // to the catch block.
            Log.d("[SHT]", "First ID:" + cursor.getString(cursor.getColumnIndex("_vendor_name")));
            coupon = parseCoupon(cursor);
            Log.d("[SHT]", "[COUPON-OPERATIONS][GET-COUPON-BY-ID] " + "PARSED COUPON");
            cursor.close();
            Log.d("[SHT] ", "[COUPON-OPERATIONS][GET-COUPON-BY-ID]" + "CURSOR CLOSED");
            return coupon;
        } catch (Exception e) {
            System.out.println("[SHT][COUPON-OPERATIONS][GET-COUPON-BY-COUPON-ID] " + "EXCEPTION " + e.toString());
            Toast.makeText(App.context,"Coupon failed",Toast.LENGTH_LONG).show();
            return new Coupon();
        }
    }
    /**
     * Sets _redeemed to '1' and stores next and last as bound arguments for the row whose _id is
     * couponId. The connection stays open and errors are only logged, so a caller cannot tell
     * whether a row changed. An id with no row updates nothing.
     */
    public void markCouponRedeemed(int couponId,String next,String last) {
        String selectQuery;
        try {
            open();
            selectQuery = "UPDATE Coupons"
                    + " SET _redeemed = " + "'1', "
                    + "_redemption_next = ?, "
                    + "_redemption_last = ?"
                    + " WHERE _id = " + couponId + ";";
            database.execSQL(selectQuery, new Object[]{next, last});
            System.out.println("[SHT][COUPON-OPERATIONS][MARK-COUPON-REDEEMED] " + "Marked " + couponId + " as redeemed" + " with next redemption of " + next);
        } catch (Exception e) {
            System.out.println("[SHT][COUPON-OPERATIONS][MARK-COUPON-REDEEMED] " + "EXCEPTION " + e.toString());
        }
    }
    /**
     * Same update as markCouponRedeemed but matched on _coupon_id. All three values are bound, so
     * the id is compared as the text passed in.
     */
    public void markCouponRedeemed_byCoupon(String couponId,String next,String last) {
        String selectQuery;
        try {
            open();
            selectQuery = "UPDATE Coupons"
                    + " SET _redeemed = " + "'1', "
                    + "_redemption_next = ?, "
                    + "_redemption_last = ?"
                    + " WHERE _coupon_id = ?;";
            database.execSQL(selectQuery, new Object[]{next, last, couponId});
            System.out.println("[SHT][COUPON-OPERATIONS][MARK-COUPON-REDEEMED] " + "Marked " + couponId + " as redeemed" + " with next redemption of " + next);
        } catch (Exception e) {
            System.out.println("[SHT][COUPON-OPERATIONS][MARK-COUPON-REDEEMED] " + "EXCEPTION " + e.toString());
        }
    }
    /**
     * Stores '1' in _notified for the row whose _id is couponId; getAllUnNotifiedCoupons filters
     * on this same column. Errors are logged and the connection is left open.
     */
    public void markCouponNotified(int couponId ) {
        String selectQuery;
        try {
            open();
            selectQuery = "UPDATE Coupons"
                    + " SET _notified = " + "'1'"
                    + " WHERE _id = " + couponId + ";";
            database.execSQL(selectQuery);
            System.out.println("[SHT][COUPON-OPERATIONS][MARK-COUPON-NOTIFIED] " + "Marked " + couponId);
        } catch (Exception e) {
            System.out.println("[SHT][COUPON-OPERATIONS][MARK-COUPON-NOTIFIED] " + "EXCEPTION " + e.toString());
        }
    }
    /**
     * Rounds distance to two decimals, writes it as the row's _distance value, then closes the
     * connection. Errors are only logged.
     */
    public void updateCouponDistance(int couponId,double distance) {
        String selectQuery;
        try {
            open();
            // round to two decimal places
            long t = Math.round(distance*100);
            double d = (double)t / 100;

            // For 3.14, Double.toString gives "3.14" and parsing it back yields 3.14. Parsing
            // reads the digits without padding, so the pattern's leading zero never enters the
            // stored number. The rounded value has at most two decimals, so Double.toString writes
            // plain decimal notation here rather than its exponent form. Values of 9.99 and above
            // skip this step.
            if (d < 9.99){
                String ns = Double.toString(d);
                // Double.toString always writes a dot, so the format reads it whatever the locale.
                DecimalFormat twoDForm = new DecimalFormat("00.00", DecimalFormatSymbols.getInstance(Locale.US));
                d = twoDForm.parse(ns).doubleValue();
            }

            // d is concatenated in Double.toString form inside quotes, for example '3.14' or
            // '12.5', with no padding to two decimals.
            selectQuery = "UPDATE Coupons"
                    + " SET _distance = " + "'" + d + "'" + " WHERE _id = " + couponId +";";
            database.execSQL(selectQuery);
            // Closes only the connection, not the helper; the shared field then points to a closed
            // database until the next open().
            database.close();
            System.out.println("[SHT][COUPON-OPERATIONS][UPDATE-DISTANCE] "
                    + "Updated " + couponId + " with " + d
            );
        } catch (Exception e) {
            System.out.println("[SHT][COUPON-OPERATIONS][UPDATE-DISTANCE] "
                    + "EXCEPTION " + e.toString()
            );
        }
    }
    /**
     * Opens the database and removes every row in Coupons, leaving the connection open. Failures
     * are logged and ignored.
     */
    public void deleteAllCoupons() {
        String selectQuery;
        try {
                open();
                selectQuery = "DELETE FROM Coupons";
                Log.d("[SHT][DATABASE]","DELETE ALL COUPONS SQL: " + selectQuery);
                database.execSQL(selectQuery);
        } catch (Exception e) {
            System.out.println("[SHT][COUPON-OPERATIONS][DELETE-ALL-COUPONS] " + "EXCEPTION " + e.toString());
        }
    }
    /**
     * Returns a live cursor over every row and column, or null if the query throws. The caller
     * owns the cursor and must close it, and the connection stays open so the cursor can still be
     * read.
     */
    public Cursor getAllData() {
        try {
            open();
            String selectQuery = "SELECT * FROM Coupons";
            Log.d("[SHT][DATABASE]", "getAllData SQL: " + selectQuery);
            return database.rawQuery(selectQuery, null);
        }
        catch(Exception e){
            System.out.println("[SHT][GET-ALL-DATA EXCEPTION] " + e.toString());
        }
        return null;
    }
    /**
     * Returns rows outside the Favorites category whose vendor name or tags contain query, nearest
     * first by _distance, or null if the query throws. The caller must close the cursor.
     */
    public Cursor getSearchCoupons(CharSequence query) {
        try {
            open();
            String selectQuery = "SELECT * FROM Coupons" +
                    " WHERE " +
                    "_category <> 'Favorites' AND ("+
                    "_vendor_name" +
                    " LIKE ? OR " +
                    "_vendor_tags" +
                    " LIKE ?) ORDER BY " +
                    "_distance" +
                 " ASC ";
            // "piz" becomes "%piz%", which matches anywhere in the text. Any % or _ inside query
            // also acts as a wildcard, and a null query becomes "%null%" through string
            // concatenation. The pattern is bound twice, once for each LIKE.
            String pattern = "%" + query + "%";
            Log.d("[SHT][DATABASE]", "getSearchCoupons SQL: " + selectQuery);
            return database.rawQuery(selectQuery, new String[]{pattern, pattern});
        }
        catch(Exception e){
            System.out.println("[SHT][GET-SEARCH-DATA EXCEPTION] " + e.toString());
        }
        return null;
    }
    /**
     * Returns rows whose _notified is not 1, ordered by _distance ascending, or null if the query
     * throws. Rows with a NULL _notified are left out, because <> with NULL is never true. The
     * caller must close the cursor.
     */
    public Cursor getAllUnNotifiedCoupons() {
        try {
            open();
            String selectQuery = "SELECT * FROM Coupons WHERE _notified <> 1 ORDER BY _distance ASC;";
            Log.d("[SHT][DATABASE]", "getAllUnNotifiedCoupons SQL: " + selectQuery);
            return database.rawQuery(selectQuery, null);
        }
        catch(Exception e){
            System.out.println("[SHT][GET-ALL-DATA EXCEPTION] " + e.toString());
        }
        return null;
    }
    /**
     * Picks one of three queries by category and returns the live cursor. It neither opens the
     * connection nor catches errors, so an earlier open() is required. Any failure propagates to
     * the caller, including a null category.
     */
    public Cursor getCategoryCoupons(String category,String query) {

            // "Local" matches in any letter case and ignores query. It keeps non-Favorites rows
            // whose _web_link is the empty string, nearest first; rows with a NULL _web_link do
            // not match.
            if (category.equalsIgnoreCase("Local")){
                String selectQuery;
                selectQuery = "SELECT * FROM Coupons WHERE _category <> 'Favorites' AND _web_link = '' ORDER BY _distance ASC;";
                Log.d("[SHT][DATABASE]", "getCategoryCoupons SQL: " + selectQuery);

               return database.rawQuery(selectQuery, null);

            }else if(category.equals("Fun")){
                String selectQuery;
                String[] args;

                if (query.length() > 0) {
                    // The parentheses around the four category tests are needed because AND binds
                    // tighter than OR; without them the name/address filter would apply only to
                    // Water-Parks. For example, the query "lake" binds "%lake%" to both LIKE
                    // placeholders.
                    selectQuery = "SELECT * FROM Coupons WHERE (_category = 'Attractions' OR _category = 'Theme-Parks' OR _category = 'Ski-Resorts' OR _category = 'Water-Parks') AND (_vendor_name LIKE ? OR _vendor_address LIKE ?) ORDER BY _vendor_name ASC;";
                    args = new String[]{"%" + query + "%", "%" + query + "%"};
                } else {
                    // With an empty query no name or address filter applies, so no arguments are
                    // bound.
                    selectQuery = "SELECT * FROM Coupons WHERE _category = 'Attractions' OR _category = 'Theme-Parks' OR _category = 'Ski-Resorts' OR _category = 'Water-Parks' ORDER BY _vendor_name ASC;";
                    args = null;
                }
                Log.d("[SHT][DATABASE]", "getCategoryCoupons SQL: " + selectQuery);
                return database.rawQuery(selectQuery, args);
            }else{
                String selectQuery;
                String[] args;

                if (query.length() > 0) {
                    selectQuery = "SELECT * FROM Coupons WHERE _category = ? AND _vendor_name LIKE ? ORDER BY _vendor_name ASC;";
                    args = new String[]{category, "%" + query + "%"};
                }else{
                    selectQuery = "SELECT * FROM Coupons WHERE _category = ? ORDER BY _vendor_name ASC;";
                    args = new String[]{category};
                }
                Log.d("[SHT][DATABASE]", "getCategoryCoupons SQL: " + selectQuery);
                return database.rawQuery(selectQuery, args);
            }

    }
    /**
     * Returns a fixed string and touches no database state.
     */
    public String test(){
        return "Hello";
    }
}
