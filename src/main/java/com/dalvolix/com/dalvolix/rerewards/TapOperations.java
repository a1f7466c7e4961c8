/*
 * Records category, vendor and coupon taps as rows of the SQLite table Taps, reads them back and
 * deletes them, turning each row into a Tap through parseTap. The three record methods share one
 * path: build ContentValues with a tap type and today's date, insert the row, read it back by its
 * new id, then start a tap sync through syncTaps. The database field is shared state: open() sets
 * it, and the record and query methods set it again themselves. deleteTap only uses what an
 * earlier call left there. Errors are caught and printed, so callers get null, an empty or partial
 * list, or a blank Tap instead of an exception.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TapOperations {
    /**
     * Column order matters: parseTap reads the id by position 0 and the rest by name, so any
     * projection it parses must keep _id first.
     */
    private String[] TAP_TABLE_COLUMNS = { "_id", "_tap_type", "_view_date", "_cat_name", "_vendor_id", "_coupon_id" };

    /**
     * Null until open() or a record method runs; deleteTap relies on it already being set.
     */
    private SQLiteDatabase database;
    private DataBaseWrapper dbHelper;

    public TapOperations(Context context) {
        dbHelper = new DataBaseWrapper(context);
    }

    /**
     * The query methods call this themselves, so callers mainly need it before deleteTap.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public Tap recordCatTap(String cat_name) {
        try {
            ContentValues values = new ContentValues();
            // Date only, in the device's local time and with no hour, so every tap on one day
            // carries the same _view_date string.
            String view_date = DateFormat.format("yyyy-MM-dd", new Date()).toString();
            values.put("_cat_name", cat_name);
            values.put("_tap_type", "cat");
            values.put("_view_date", view_date);

            database = dbHelper.getWritableDatabase();
            // insert returns -1 when the row cannot be added; the query below then finds nothing,
            // moveToFirst fails, parseTap throws on the empty cursor and the catch returns null.
            long insertId = database.insert("Taps", null, values);
            // Reading the stored row back gives the returned Tap its generated _id; columns not
            // put here, such as _vendor_id for a category tap, come back as stored.
            Cursor cursor = database.query("Taps", TAP_TABLE_COLUMNS, "_id = " + insertId, null, null, null, null);

            cursor.moveToFirst();
            Tap newTap = parseTap(cursor);
            cursor.close();

            System.out.println("[TAP_OPERATIONS][RECORD-CAT] Tap saved");

            // The sync starts only after the row is saved and the cursor closed; if it throws, the
            // tap stays stored but this method returns null.
            syncTaps t = new syncTaps();
            t.setContext(App.context);
            t.sync_taps();
            return newTap;

        }
        catch (Exception e) {
            System.out.println("[TAP_OPERATIONS][RECORD-CAT] Exception: " + e.toString());

            return null;
        }
    }

    /**
     * Same insert-and-read-back path as recordCatTap, with _vendor_id set instead of _cat_name.
     */
    public Tap recordVendorTap(String vendor_id) {
        try {
            ContentValues values = new ContentValues();
            String view_date = DateFormat.format("yyyy-MM-dd", new Date()).toString();
            values.put("_vendor_id", vendor_id);
            values.put("_tap_type", "vendor");
            values.put("_view_date", view_date);

            database = dbHelper.getWritableDatabase();
            long insertId = database.insert("Taps", null, values);
            Cursor cursor = database.query("Taps", TAP_TABLE_COLUMNS, "_id = " + insertId, null, null, null, null);

            cursor.moveToFirst();
            Tap newTap = parseTap(cursor);
            cursor.close();

            System.out.println("[TAP_OPERATIONS][RECORD-VENDOR] Tap saved");

            syncTaps t = new syncTaps();
            t.setContext(App.context);
            t.sync_taps();
            return newTap;

        }
        catch (Exception e) {
            System.out.println("TAP_OPERATIONS: " + e.toString());

            return null;
        }
    }


    /**
     * Sets both coupon and vendor id, so a coupon tap row also names its vendor; otherwise it
     * follows recordCatTap step for step.
     */
    public Tap recordCouponTap(String coupon_id, String vendor_id) {
        try {
            ContentValues values = new ContentValues();
            String view_date = DateFormat.format("yyyy-MM-dd", new Date()).toString();
            values.put("_coupon_id", coupon_id);
            values.put("_vendor_id", vendor_id);
            values.put("_tap_type", "coupon");
            values.put("_view_date", view_date);

            database = dbHelper.getWritableDatabase();
            long insertId = database.insert("Taps", null, values);
            Cursor cursor = database.query("Taps", TAP_TABLE_COLUMNS, "_id = " + insertId, null, null, null, null);

            cursor.moveToFirst();
            Tap newTap = parseTap(cursor);
            cursor.close();

            System.out.println("[TAP_OPERATIONS][RECORD-COUPON] Tap saved");

            syncTaps t = new syncTaps();
            t.setContext(App.context);
            t.sync_taps();
            return newTap;

        }
        catch (Exception e) {
            System.out.println("TAP_OPERATIONS: " + e.toString());

            return null;
        }
    }


    /**
     * Uses the database field without opening it, so open() or a record or query method must have
     * run first; an id that matches no row deletes nothing.
     */
    public void deleteTap(Tap tap) {
        long id = tap.getId();
        System.out.println("Tap deleted with id: " + id);
        database.delete("Taps", "_id = " + id, null);
    }

    /**
     * Opens the database itself and returns every row in query order; on an error it returns the
     * taps parsed so far, which is an empty list if the query itself failed.
     */
    public List getAllTaps() {
        List taps = new ArrayList();

        try {
            open();

            Cursor cursor = database.query("Taps", TAP_TABLE_COLUMNS, null, null, null, null, null);

            Log.d("[SHT][TAP-OPERATIONS][GET-ALL-TAPS] ", "GET ALL TAPS CALLED");

            // On an empty table moveToFirst leaves the cursor after the last row, so the loop does
            // not run and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Tap tap = parseTap(cursor);
                taps.add(tap);

                Log.d("[SHT][TAP-OPERATIONS][GET-ALL-TAPS] Tap Type:",tap.getTap_type());

                cursor.moveToNext();
            }
            cursor.close();
        }
        catch (Exception e) {
            System.out.println("[SHT][TAP-OPERATIONS][GET-ALL-TAPS] EXCEPTION " + e.toString());
        }

        return taps;

    }

    /**
     * Expects the cursor on a row; on an empty cursor the first getInt throws, and the callers'
     * catch blocks turn that into their failure result.
     */
    private Tap parseTap(Cursor cursor) {
        Tap tap = new Tap();
        tap.setId(cursor.getInt(0));
        tap.setCat_name(cursor.getString(cursor.getColumnIndex("_cat_name")));
        tap.setTap_type(cursor.getString(cursor.getColumnIndex("_tap_type")));
        tap.setVendor_id(cursor.getString(cursor.getColumnIndex("_vendor_id")));
        tap.setCoupon_id(cursor.getString(cursor.getColumnIndex("_coupon_id")));
        tap.setView_date(cursor.getString(cursor.getColumnIndex("_view_date")));

        return tap;
    }

    /**
     * Never returns null: with no row for the id, parseTap throws and the catch leaves t as the
     * blank Tap created here.
     */
    public Tap getTapByID(int id) {

        Tap t = new Tap();
        try {
            open();


            Log.d("[SHT][TAP-OPERATIONS][GET-TAP-BY-ID] ", "GET TAP BY ID CALLED FOR ID:" + id);

            // SELECT * returns the table's own column order, so parseTap's read of the id from
            // position 0 holds only if _id is the table's first column.
            String SQL = "SELECT * FROM Taps WHERE _id = " + id + ";";
            Log.d("[SHT][TAP-OPERATIONS][GET-TAP-BY-ID] SQL  ", SQL);
            Cursor cursor = database.rawQuery(SQL, null);

            Log.d("[SHT][TAP-OPERATIONS][GET-TAP-BY-ID] ", "CURSOR LOADED");

            cursor.moveToFirst();
            t = parseTap(cursor);
            cursor.close();
        }
        catch (Exception e) {
            System.out.println("[SHT][TAP-OPERATIONS][GET-TAP-BY-ID] EXCEPTION " + e.toString());
        }
        return t;
    }

    /**
     * Removes every row but keeps the table; errors are only printed.
     */
    public void deleteAllTaps() {
        try {

            open();
            String SQL = "DELETE FROM Taps";
            Log.d("[SHT][TAP-OPERATIONS][DELETE-ALL-TAPS]", "DELETE ALL TAPS SQL: " + SQL);
            database.execSQL(SQL);
        }
        catch (Exception e) {
            System.out.println("[SHT][TAP-OPERATIONS][DELETE-ALL-TAPS] EXCEPTION " + e.toString());
        }
    }

    /**
     * Returns the open cursor positioned before the first row, which the caller must close;
     * returns null if opening or the query fails.
     */
    public Cursor getAllData() {
        Cursor c = null;
        try {
            open();
            String SQL = "SELECT * FROM Taps";
            Log.d("[SHT][TAP-OPERATIONS][GET-ALL-DATA]", "getAllData SQL: " + SQL);
            c = database.rawQuery(SQL, null);
        }
        catch (Exception e) {
            System.out.println("[SHT][TAP-OPERATIONS][GET-ALL-DATA] EXCEPTION " + e.toString());
        }
        return c;
    }

}
