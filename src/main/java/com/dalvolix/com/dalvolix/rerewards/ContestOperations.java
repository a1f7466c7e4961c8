/*
 * Writes contest rows into the Contests table of the app database through a DataBaseWrapper.
 * addContest inserts one row built from its string arguments, and deleteAllContests empties the
 * table. Both catch every exception and report it only on standard output, so callers never see a
 * failure. Each of the two methods obtains a writable database itself before using it.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.SQLException;

public class ContestOperations {

    /**
     * Each instance creates its own helper, and every helper opens the same database file.
     */
    private DataBaseWrapper dbHelper;
    private SQLiteDatabase database;

    public ContestOperations(Context context) {
        dbHelper = new DataBaseWrapper(context);
    }

    /**
     * The declared exception is java.sql.SQLException; getWritableDatabase reports failures with
     * unchecked SQLite exceptions, which pass through from here.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void addContest(String mobile_app_teaser_1,
                           String mobile_app_teaser_2,
                           String mini_logo_url,
                           String mini_logo_filename,
                           String full_logo_url,
                           String full_logo_filename,
                           String contest_id,
                           String entered,
                           String rules) {
        try {
            ContentValues values = new ContentValues();
            // The keys must match the column names in DataBaseWrapper's CREATE_CONTESTS; an
            // unknown key makes insert return -1 without throwing.
            values.put("_mobile_app_teaser_1", mobile_app_teaser_1);
            values.put("_mobile_app_teaser_2", mobile_app_teaser_2);
            values.put("_mini_logo_url", mini_logo_url);
            values.put("_mini_logo_filename", mini_logo_filename);
            values.put("_full_logo_url", full_logo_url);
            values.put("_full_logo_filename", full_logo_filename);
            values.put("_contest_id", contest_id);
            values.put("_entered", entered);
            values.put("_rules", rules);

            database = dbHelper.getWritableDatabase();
            // AUTOINCREMENT assigns _id. The table has no unique constraint, so a second call with
            // the same contest_id adds a second row.
            database.insert("Contests", null, values);
        } catch (Exception e) {
            System.out.println("CONTEST_OPERATIONS: " + e.toString());
        }
    }

    public void deleteAllContests() {
        try {
            open();
            String SQL = "DELETE FROM Contests";
            Log.d("[SHT][CONTEST-OPERATIONS][DELETE-ALL-CONTESTS]", "DELETE ALL CONTESTS SQL: " + SQL);
            // Removes every row but keeps the AUTOINCREMENT counter, so new rows continue
            // numbering after the deleted ones.
            database.execSQL(SQL);
        } catch (Exception e) {
            System.out.println("[SHT][CONTEST-OPERATIONS][DELETE-ALL-CONTESTS] EXCEPTION " + e.toString());
        }
    }
}
