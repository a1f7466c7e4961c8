/*
 * Defines the schema of the app's SQLite file and hands out database handles through
 * SQLiteOpenHelper. The helper calls onCreate the first time the file is opened, which builds
 * three tables. It calls onUpgrade when DATABASE_VERSION is higher than the stored version; that
 * drops every table and recreates it, so all stored rows are lost when the version is raised.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: the synced Coupons and Contests, and the Taps waiting to be sent.
 * _id is the first column of each table, as the SELECT * readers expect.
 */
public class DataBaseWrapper extends SQLiteOpenHelper {
    /**
     * Every wrapper instance opens this one file, so rows written through one wrapper are read
     * through another.
     */
    private static final String DATABASE_NAME = "rerewards.db";
    /**
     * Raising this makes the next open run onUpgrade, which wipes all three tables.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every column except _id and _distance is TEXT, so dates, flags and coordinates are stored as
     * strings. _distance is NUMERIC so that ORDER BY compares it as a number rather than as text.
     */
    private static final String CREATE_COUPONS = "CREATE TABLE Coupons ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, _vendor_name TEXT, _vendor_id TEXT, _offer TEXT, _listing TEXT, "
            + "_mini_logo_url TEXT, _mini_logo_filename TEXT, _full_logo_url TEXT, _full_logo_filename TEXT, "
            + "_distance NUMERIC, _latitude TEXT, _longitude TEXT, _notified TEXT, _coupon_id TEXT, "
            + "_vendor_address TEXT, _phone TEXT, _vendor_tags TEXT, _disclaimer TEXT, _category TEXT, "
            + "_redeemed TEXT, _redemption_frequency TEXT, _redemption_next TEXT, _redemption_last TEXT, "
            + "_vendor_hours TEXT, _business_description TEXT, _business_page_active TEXT, "
            + "_link_1_url TEXT, _link_2_url TEXT, _link_3_url TEXT, _link_4_url TEXT, _link_5_url TEXT, _link_6_url TEXT, "
            + "_link_1_image_url TEXT, _link_2_image_url TEXT, _link_3_image_url TEXT, "
            + "_link_4_image_url TEXT, _link_5_image_url TEXT, _link_6_image_url TEXT, "
            + "_link_1_image_filename TEXT, _link_2_image_filename TEXT, _link_3_image_filename TEXT, "
            + "_link_4_image_filename TEXT, _link_5_image_filename TEXT, _link_6_image_filename TEXT, "
            + "_slider_1_image_filename TEXT, _slider_2_image_filename TEXT, _slider_3_image_filename TEXT, "
            + "_slider_4_image_filename TEXT, _slider_5_image_filename TEXT, _web_link TEXT, _vendor_website TEXT);";

    /**
     * Taps kept locally until they are sent; each row carries a type, a view date and the
     * category, vendor and coupon ids.
     */
    private static final String CREATE_TAPS = "CREATE TABLE Taps ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, _tap_type TEXT, _view_date TEXT, _cat_name TEXT, "
            + "_vendor_id TEXT, _coupon_id TEXT);";

    private static final String CREATE_CONTESTS = "CREATE TABLE Contests ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, _mobile_app_teaser_1 TEXT, _mobile_app_teaser_2 TEXT, "
            + "_mini_logo_url TEXT, _mini_logo_filename TEXT, _full_logo_url TEXT, _full_logo_filename TEXT, "
            + "_contest_id TEXT, _entered TEXT, _rules TEXT);";

    public DataBaseWrapper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if one statement fails, none of
        // the tables is kept.
        db.execSQL(CREATE_COUPONS);
        db.execSQL(CREATE_TAPS);
        db.execSQL(CREATE_CONTESTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps each drop from failing when that table was never created.
        db.execSQL("DROP TABLE IF EXISTS Coupons");
        db.execSQL("DROP TABLE IF EXISTS Taps");
        db.execSQL("DROP TABLE IF EXISTS Contests");
        onCreate(db);
    }
}
