/*
 * Uploads the taps stored in the local SQLite table to the server, one JSON POST per tap, and
 * deletes each tap the server accepts. sync_taps starts a background task that runs
 * actual_tap_sync only while App.sync_allowed is true. actual_tap_sync walks the table's ids,
 * loads each Tap, hands it to sendTapToServer and deletes it on success. App.sync_in_progress is
 * raised for the length of the walk, and taps that fail stay in the table for a later run.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class syncTaps {

    ProgressDialog pd;
    private TapOperations to;
    private Context mContext = null;

    public syncTaps() {

    }

    public void setContext(Context c) {
        this.mContext = c;
    }

    /**
     * Returns at once, because the upload runs on an AsyncTask worker thread, so callers get no
     * result or completion signal.
     */
    public void sync_taps() {
        new sync_tapsASYNC().execute();
    }

    private class sync_tapsASYNC extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // When sync is not allowed, nothing is sent and the task still ends with "done".
            if(App.sync_allowed == true) {
                // publishProgress with no values only triggers onProgressUpdate, which does
                // nothing beyond the base call.
                publishProgress();
                actual_tap_sync(); // MAIN CALL TO SYNC METHOD !
                return "done";
            }
            return "done";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            // all taps are supposed to be submitted by this time
        }
    }

    /**
     * Runs on the calling thread and blocks on one network request per tap; it returns "Done"
     * whether or not any tap was sent.
     */
    public String actual_tap_sync() { // SYNC TAPS LOCALLY STORED IN SQLITE TO THE SERVER
        String done = "Done";
        int id;
        App.sync_in_progress = true;
        to = new TapOperations(App.context);
        Cursor cur = to.getAllData();
            /* cur = all taps from sqlite */
        if (cur != null && cur.getCount() > 0) {
                /* sync every tap one by one */
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                // Only the id is read from the cursor; the full Tap is loaded separately through
                // getTapByID.
                id = cur.getInt(cur.getColumnIndex("_id"));
                Tap tap = to.getTapByID(id);
                // A tap is deleted only once the server has taken it; the others wait for the next sync.
                if (sendTapToServer(tap)) {
                    to.deleteTap(tap);
                }
                cur.moveToNext();
            }
        }
        // The cursor is closed whether or not it held rows.
        if (cur != null) {
            cur.close();
        }
        // Cleared once every row has been tried.
        App.sync_in_progress = false;
        return done;
    }

    /**
     * Returns true only when the reply is JSON with a result_code of 200 or less, so 200 is
     * accepted and 201 or 404 are rejected. Any network, encoding or parse failure, including a
     * missing result_code, lands in the catch and returns false.
     */
    private boolean sendTapToServer(Tap t) {
        String tap_response = "";

        String PIN = App.getPrefString("PIN", App.context);
        String DEVICE_KEY = App.getDeviceKey();

        try {
            HttpClient httpclient = new DefaultHttpClient();
            String send_url = App.strAPIURL;
            HttpPost httppostreq = new HttpPost(send_url);

            JSONObject jObj = new JSONObject();
            // The body carries the API key, device key and stored PIN alongside the tap's own
            // fields, all in one flat JSON object.
            jObj.accumulate("api_key", App.API_KEY);
            jObj.accumulate("device_key", DEVICE_KEY);
            jObj.accumulate("pin", PIN);
            jObj.accumulate("request", "send_tap");
            jObj.accumulate("tap_type", t.getTap_type());
            jObj.accumulate("view_date", t.getView_date());
            jObj.accumulate("vendor_id", t.getVendor_id());
            jObj.accumulate("coupon_id", t.getCoupon_id());
            jObj.accumulate("cat_name", t.getCat_name());

            String json = jObj.toString();

            StringEntity se = new StringEntity(json);

            httppostreq.setEntity(se);

            httppostreq.setHeader("Accept", "application/json");
            httppostreq.setHeader("Content-type", "application/json");

            // Blocking call, and each tap gets a new DefaultHttpClient.
            HttpResponse httpresponse = httpclient.execute(httppostreq);

            HttpEntity resEntity = httpresponse.getEntity();
            InputStream response_stream = resEntity.getContent();
            if (response_stream != null) {
                tap_response = App.convertInputStreamToString(response_stream);
                Log.d("[SHT] [SYNC-TAPS] - JSON DATA STREAM: ", tap_response);
                System.out.println("[SHT] [SYNC-TAPS] Tap sent OK");

                return new JSONObject(tap_response).getInt("result_code") <= 200;
            } else {
                Log.d("[SHT] [SYNC-TAPS]", "Sync failed!");

                return false;
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so one failing tap does not stop the loop in
            // actual_tap_sync.
            Log.d("[SHT] [SYNC-TAPS] General Exception", e.toString());
        }
        return false;
    }

}
