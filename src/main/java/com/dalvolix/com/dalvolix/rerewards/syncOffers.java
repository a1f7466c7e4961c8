/*
 * Fetches nearby offers from the API and replaces the locally stored coupons with them, caching
 * each offer's logo, link and slider images on disk, then reports the outcome to an AsyncResponse
 * receiver. sync_offers starts an AsyncTask through the default executor. That task's background
 * step checks App.sync_allowed, asks the main thread for a horizontal progress dialog and runs
 * actual_offer_sync; onPostExecute then passes the returned status string to
 * mAsyncResponse.processFinish. actual_offer_sync chooses zipcode or GPS mode from stored
 * preferences, posts a get_radius_offers request, clears the coupon table and adds one coupon per
 * array element, advancing the dialog as it goes. setContext or setAsyncResponse must be called
 * before sync_offers, because the dialog and the result callback both rely on those fields.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class syncOffers {


    /**
     * Used to build the progress dialog; setContext also takes it as the result receiver.
     */
    private Context mContext;
    private AsyncResponse mAsyncResponse = null;  //Receives the sync result, so each caller can handle it.


    /**
     * Created on the main thread by onProgressUpdate but read from the background thread in
     * actual_offer_sync. Those reads check for null because the dialog may not exist yet.
     */
    ProgressDialog pd;



    /**
     * The context must implement AsyncResponse, or the cast throws ClassCastException. It becomes
     * the receiver: a later setAsyncResponse call replaces it, and calling setContext afterwards
     * overwrites any receiver set earlier.
     */
    public void setContext(Context context) {
        this.mContext = context;
        mAsyncResponse = (AsyncResponse) context;
    }

    public void setAsyncResponse(AsyncResponse ar)
    {
        this.mAsyncResponse = ar;
    }


    /**
     * Replaced by a new CouponOperations on each successful response, just before the table is
     * cleared.
     */
    private CouponOperations co;
    public void sync_offers() {

        // Any exception while starting the task is swallowed, and the caller then gets no
        // processFinish callback.
        try {

            Log.d("[SHT][SYNC-OFFERS]", "Sync Service First Step");

           // execute() uses AsyncTask's default executor, so this task queues behind other tasks
           // on that executor instead of running in parallel.
           new sync_offersASYNC().execute();
        } catch (Exception e) {
        }
    }

    /**
     * Returns "sync worked", "Communication Error: <code> : <message>", a failure message when the
     * response has no content stream, or "Sync Failed: " plus a newline and the exception message.
     * It does blocking network I/O, so it runs on the task's background thread.
     */
    public String actual_offer_sync() {

        Log.d("[SHT][SYNC-OFFERS]", "actual_offer_sync START");
        // Both flags are raised here. doInBackground lowers App.sync_in_progress after this method
        // returns; App.sync_offers_in_progress is lowered on the success path below and again in
        // onPostExecute.
        App.sync_in_progress = true;
        App.sync_offers_in_progress = true;

        String pin = App.getPrefString("PIN", App.context);
        String zipCode = App.getPrefString("zipcode", App.context);
        String radius = App.getPrefString("syncRadius", App.context);

        String device_key = App.getDeviceKey();
        String mode = "";
        try
        {
            // A non-empty stored zipcode selects zipcode mode, and anything else selects GPS. If
            // the stored value is null, isEmpty throws and the catch falls back to gps. Example:
            // zipcode "12345" gives mode "zipcode", and "" gives "gps".
            if(!zipCode.isEmpty() && !zipCode.equals("")) {
               mode = "zipcode";
            }else
            {
                mode = "gps";
            }
        }catch (Exception ne)
        {
            Log.d("[SHT][SYNC-OFFERS]","Cant get zipcode value, defaulting to GPS");
            mode = "gps";
        }

        System.out.println("[SYNC-OFFERS] Mode : " + mode);

        InputStream inputStream = null;
        String json_result = "";


        try {

            HttpClient httpclient = new DefaultHttpClient();

            // This limits only connection setup, to 5000 ms; no read timeout is set on this
            // client.
            httpclient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,5000);//5000 = 5 seconds


            //Build the JSON Message for connection and post
            HttpPost httpost = new HttpPost(App.strAPIURL);

            // api_key, device_key and pin identify the device, request names the operation, and
            // mode tells the API which location fields follow.
            JSONObject jso = new JSONObject();
            jso.accumulate("api_key", App.API_KEY);
            jso.accumulate("device_key", device_key);
            jso.accumulate("pin", pin);
            jso.accumulate("request", "get_radius_offers");
            jso.accumulate("mode",mode);

            // Zipcode mode sends the zipcode, while gps mode sends App.latitude and App.longitude
            // instead; radius is added in both cases.
            if(mode.equals("zipcode")) {
                System.out.println("[SYNC-OFFERS] Including ZipCode for RADIUS request");
                jso.accumulate("zipcode", zipCode);

            }else
            {
                System.out.println("[SYNC-OFFERS] LATITUDE: " + App.latitude);
                System.out.println("[SYNC-OFFERS] LONGITUDE: " + App.longitude);
                System.out.println("[SYNC-OFFERS] RADIUS: " + radius);
                jso.accumulate("latitude",  App.latitude);
                jso.accumulate("longitude", App.longitude);
            }
            // The stored syncRadius preference is sent unchanged as a string.
            jso.accumulate("radius", radius);

            String json_input = jso.toString();
            StringEntity se = new StringEntity(json_input);

            httpost.setEntity(se);
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Content-type", "application/json");

            // Blocks until the response arrives.
            HttpResponse httpResponse = httpclient.execute(httpost);
            inputStream = httpResponse.getEntity().getContent();

            if (inputStream != null) {

                // Uses this class's own reader, defined below, which joins the lines without
                // separators.
                json_result = convertInputStreamToString(inputStream);

                Log.d("[SHT][SYNC-OFFERS]", "JSON DATA STREAM:" + json_result);
                JSONObject jsnobject = new JSONObject(json_result);
                int result_code = jsnobject.getInt("result_code");

                // Codes above 200 are errors: the message is shown as a toast and also returned,
                // so the receiver gets it too. Example: 500 with message "busy" returns
                // "Communication Error: 500 : busy", and the stored coupons stay untouched because
                // the delete comes later.
                if (result_code > 200) {
                    final String result_message = jsnobject.getString("result_message");
                    // A toast needs the main thread; this runs on the sync's background thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(App.context, "Communication Error: " + result_code + " : " + result_message, Toast.LENGTH_LONG).show();
                        }
                    });
                    return "Communication Error: " + result_code + " : " + result_message;
                } else {

                    Log.d("[SHT][SYNC-OFFERS]", " - PROCESS OFFERS: result_code is 200");



                    //Get the JSON Array from result_string.
                    JSONArray jArray = null;

                    String offers_string = jsnobject.getString("offers");
                    System.out.println("[SHT][SYNC-OFFERS] OFFERS TO STRING");

                    // If the offers key is missing or not a valid array, the outer catch returns a
                    // failure before deleteAllCoupons runs, so the old coupons survive.
                    jArray = new JSONArray(offers_string);
                    //Split each message (coupon) into its own JSON Object.
                    Log.d("[SHT][SYNC-OFFERS]", "PROCESS OFFERS: Offers have been split to mini objects");

                    Log.d("[SHT][SYNC-OFFERS]", "Delete all current coupons");
                    co = new CouponOperations(App.context);
                    // The whole table is cleared before inserting, so the stored coupons mirror
                    // this response exactly; an empty array leaves none.
                    co.deleteAllCoupons();

                    Log.d("[SHT][SYNC-OFFERS]", "Updated Progress Max Value to: " + jArray.length());

                    // pd can still be null here, because publishProgress only queued its creation.
                    // Setting max to the offer count lets the bar read as items processed out of
                    // the total.
                    if (pd != null) pd.setMax(jArray.length());

                    for (int i = 0; i < jArray.length(); i ++) {
                        // A JSONException for one item, such as a missing key, abandons the rest
                        // of that item; if it is raised before addCoupon, nothing is stored for
                        // it. The loop continues with the next element.
                        try {

                            // Progress is set before item i is processed. With 10 offers the
                            // values go 0 to 9, and the last value set is 9.
                            if (pd != null) pd.setProgress(i);

                            System.out.println("[SHT][SYNC-OFFERS] " + jArray.getString(i).equals("vendorName"));
                            System.out.println("[SHT][SYNC-OFFERS] PRE-OFFER SPLIT");
                            JSONObject item = jArray.getJSONObject(i);
                            System.out.println("[SHT][SYNC-OFFERS] Processing " + item.getString("vendorName"));

                            // The store is opened before each insert and closed right after it, so
                            // each item's write is finished before its images are fetched.
                            co.open();

                            // The returned Coupon is used only for the log line after the
                            // downloads. The argument after longitude is the literal "0", not a
                            // value from the response.
                            Coupon c = co.addCoupon(
                                    item.getString("vendorName"),
                                    item.getString("vendorId"),
                                    item.getString("offer"),
                                    item.getString("listing"),
                                    item.getString("mini_logo_url"),
                                    item.getString("mini_logo_filename"),
                                    item.getString("full_logo_url"),
                                    item.getString("full_logo_filename"),
                                    item.getString("distance"),
                                    item.getString("latitude"),
                                    item.getString("longitude"),
                                    "0",
                                    item.getString("coupon_id"),
                                    item.getString("vendorAddress"),
                                    item.getString("vendorPhone"),
                                    item.getString("vendor_tags"),
                                    item.getString("disclaimer"),
                                    item.getString("category"),
                                    item.getString("redeemed"),
                                    item.getString("redemption_frequency"),
                                    item.getString("redemption_next"),
                                    item.getString("redemption_last"),
                                    item.getString("vendor_hours"),
                                    item.getString("business_description"),
                                    item.getString("business_page_active"),
                                    item.getString("link_1_url"),
                                    item.getString("link_2_url"),
                                    item.getString("link_3_url"),
                                    item.getString("link_4_url"),
                                    item.getString("link_5_url"),
                                    item.getString("link_6_url"),
                                    item.getString("link_1_image_url"),
                                    item.getString("link_2_image_url"),
                                    item.getString("link_3_image_url"),
                                    item.getString("link_4_image_url"),
                                    item.getString("link_5_image_url"),
                                    item.getString("link_6_image_url"),
                                    item.getString("link_1_image_filename"),
                                    item.getString("link_2_image_filename"),
                                    item.getString("link_3_image_filename"),
                                    item.getString("link_4_image_filename"),
                                    item.getString("link_5_image_filename"),
                                    item.getString("link_6_image_filename"),
                                    item.getString("slider_1_filename"),
                                    item.getString("slider_2_filename"),
                                    item.getString("slider_3_filename"),
                                    item.getString("slider_4_filename"),
                                    item.getString("slider_5_filename"),
                                    item.getString("web_link"),
                                    item.getString("vendorWebSite")
                            );
                            co.close();

                            // A logo URL of five characters or fewer counts as absent. A download
                            // happens only when the file is missing and its name resolves inside
                            // the data directory.
                            if (item.getString("mini_logo_url").length() > 5) {
                                if (!App.fileExists(item.getString("mini_logo_filename")) && isInAppFolder(item.getString("mini_logo_filename"))) {
                                    App.saveImage(item.getString("mini_logo_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("mini_logo_filename"));
                                    Log.d("[SHT][SYNC-OFFERS] ", "downloading " + item.getString("mini_logo_url") + " as " + item.getString("mini_logo_filename"));
                                }
                            }

                            if (item.getString("full_logo_url").length() > 5) {
                                if (!App.fileExists(item.getString("full_logo_filename")) && isInAppFolder(item.getString("full_logo_filename"))) {
                                    App.saveImage(item.getString("full_logo_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("full_logo_filename"));
                                }
                            }
                            // The six link images follow the same rule, each with its own URL and
                            // filename keys.
                            if (item.getString("link_1_image_url").length() > 5) {
                                if (!App.fileExists(item.getString("link_1_image_filename")) && isInAppFolder(item.getString("link_1_image_filename"))) {
                                    App.saveImage(item.getString("link_1_image_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("link_1_image_filename"));
                                }
                            }
                            if (item.getString("link_2_image_url").length() > 5) {
                                if (!App.fileExists(item.getString("link_2_image_filename")) && isInAppFolder(item.getString("link_2_image_filename"))) {
                                    App.saveImage(item.getString("link_2_image_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("link_2_image_filename"));
                                }
                            }
                            if (item.getString("link_3_image_url").length() > 5) {
                                if (!App.fileExists(item.getString("link_3_image_filename")) && isInAppFolder(item.getString("link_3_image_filename"))) {
                                    App.saveImage(item.getString("link_3_image_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("link_3_image_filename"));
                                }
                            }
                            if (item.getString("link_4_image_url").length() > 5) {
                                if (!App.fileExists(item.getString("link_4_image_filename")) && isInAppFolder(item.getString("link_4_image_filename"))) {
                                    App.saveImage(item.getString("link_4_image_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("link_4_image_filename"));
                                }
                            }
                            if (item.getString("link_5_image_url").length() > 5) {
                                if (!App.fileExists(item.getString("link_5_image_filename")) && isInAppFolder(item.getString("link_5_image_filename"))) {
                                    App.saveImage(item.getString("link_5_image_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("link_5_image_filename"));
                                }
                            }
                            if (item.getString("link_6_image_url").length() > 5) {
                                if (!App.fileExists(item.getString("link_6_image_filename")) && isInAppFolder(item.getString("link_6_image_filename"))) {
                                    App.saveImage(item.getString("link_6_image_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("link_6_image_filename"));
                                }
                            }
                            //Get slider images that are not cached yet.
                            if (item.getString("slider_1_url").length() > 3 && !App.fileExists(item.getString("slider_1_filename"))) {
                                Log.d("[SHT][SYNC-OFFERS] ", "downloading " + item.getString("slider_1_url") + " as " + item.getString("slider_1_filename"));
                                // A slider URL needs only more than three characters. The folder
                                // check comes after the log line, so a name that resolves outside
                                // the directory is logged as downloading but not fetched.
                                if (isInAppFolder(item.getString("slider_1_filename"))) {
                                    App.saveImage(item.getString("slider_1_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("slider_1_filename"));
                                }
                            } else {
                                // This branch is reached either when the file already exists or
                                // when the slider URL has three characters or fewer; the message
                                // is the same for both.
                                Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-1]" + item.getString("slider_1_filename") + " already exists");
                            }

                            // Sliders 2 to 5 repeat the slider 1 rule with their own keys.
                            if (item.getString("slider_2_url").length() > 3 && !App.fileExists(item.getString("slider_2_filename"))) {
                                Log.d("[SHT][SYNC-OFFERS] ", "downloading " + item.getString("slider_2_url") + " as " + item.getString("slider_2_filename"));
                                if (isInAppFolder(item.getString("slider_2_filename"))) {
                                    App.saveImage(item.getString("slider_2_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("slider_2_filename"));
                                }
                            } else {
                                Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-2]" + item.getString("slider_2_filename") + " already exists");
                            }
                            if (item.getString("slider_3_url").length() > 3 && !App.fileExists(item.getString("slider_3_filename"))) {
                                Log.d("[SHT][SYNC-OFFERS] ", "downloading " + item.getString("slider_3_url") + " as " + item.getString("slider_3_filename"));
                                if (isInAppFolder(item.getString("slider_3_filename"))) {
                                    App.saveImage(item.getString("slider_3_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("slider_3_filename"));
                                }
                            } else {
                                Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-3]" + item.getString("slider_3_filename") + " already exists");
                            }
                            if (item.getString("slider_4_url").length() > 3 && !App.fileExists(item.getString("slider_4_filename"))) {
                                Log.d("[SHT][SYNC-OFFERS] ", "downloading " + item.getString("slider_4_url") + " as " + item.getString("slider_4_filename"));
                                if (isInAppFolder(item.getString("slider_4_filename"))) {
                                    App.saveImage(item.getString("slider_4_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("slider_4_filename"));
                                }
                            } else {
                                Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-4]" + item.getString("slider_4_filename") + " already exists");
                            }
                            if (item.getString("slider_5_url").length() > 3 && !App.fileExists(item.getString("slider_5_filename"))) {
                                Log.d("[SHT][SYNC-OFFERS] ", "downloading " + item.getString("slider_5_url") + " as " + item.getString("slider_5_filename"));
                                if (isInAppFolder(item.getString("slider_5_filename"))) {
                                    App.saveImage(item.getString("slider_5_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("slider_5_filename"));
                                }
                            } else {
                                Log.d("[SHT][SYNC-OFFERS] ", "[SLIDER-5]" + item.getString("slider_5_filename") + " already exists");
                            }
                            System.out.println("[SHT][SYNC-OFFERS] Added NC" + c.getVendor_name());


                            System.out.println("[SHT][SYNC-OFFERS] Adding complete.");



                        }catch (JSONException je)
                        {
                            System.out.println("[SHT][SYNC-OFFERS] EXCEPTION " + je.getLocalizedMessage());
                        }

                    }

                    Log.d("[SHT]","[SYNC-OFFERS] - Get Offers:JSON parsing and stuff complete");

                    // Only the offers flag is lowered here; doInBackground clears
                    // App.sync_in_progress once this method returns.
                    App.sync_offers_in_progress = false;
                    return "sync worked";

                }

            } else {
                // The flags are not touched on this path; the task lowers them after the method
                // returns.
                Log.d("[SHT] [SYNC-OFFERS]", "Sync failed!");
                return "[SHT] [SYNC-OFFERS] - Sync Failed!";
            }

        } catch (Exception e) {
            Log.d("[SHT]", "[SYNC-OFFERS] General Exception " + e.toString());
            Log.d("[SHT]", "[SYNC-OFFERS] General Exception " + e.getLocalizedMessage());
            Log.d("[SHT]", "[SYNC-OFFERS] General Exception " + e.getMessage());


            // The exception message reaches the receiver through processFinish.
            return "Sync Failed: \n" + e.getLocalizedMessage();
        }

    }

    /**
     * Reads line by line and appends without separators, so lines "{" and "}" become "{}", which
     * does not change the meaning of JSON. The reader uses the platform default charset, and the
     * stream is closed after the last line.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        inputStream.close();
        return result;
    }

    /**
     * Accepts a filename only if its canonical path lies strictly below the canonical data
     * directory. Example: "../x" or "" returns false, and an IOException also returns false.
     */
    private static boolean isInAppFolder(String filename) {
        try {
            File base = new File("/data/data/com.dalvolix.com.dalvolix.rerewards/").getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private class sync_offersASYNC extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

                // When sync is not allowed, no request is made and "done" is still handed to the
                // receiver in onPostExecute.
                if (App.sync_allowed) {
                    // This only queues the dialog's creation on the main thread, so
                    // actual_offer_sync may start while pd is still null.
                    publishProgress();

                    String result = actual_offer_sync();
                    // Lowered here after every outcome, including errors and exceptions caught
                    // inside actual_offer_sync.
                    App.sync_in_progress = false;

                    return result;
                } else {
                    return "done";
                }


        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            try {
                pd = new ProgressDialog(mContext);
                // The horizontal style is what lets setMax and setProgress in actual_offer_sync
                // show per-offer progress.
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setCancelable(false);
                pd.setTitle("Please Wait");
                pd.setMessage("Syncing in progress, please wait...");
                pd.show();
            } catch (Exception e) {
                System.out.println("[SHT][SYNC-FAVORITES][ON-PROGRESS-UPDATE]" + e.toString());
            }
        }

        @Override
        protected void onPostExecute(String result) {


            // Dismisses the dialog, lowers the offers flag and hands the result to the receiver.
            // Any exception, including a NullPointerException when no receiver was set, is
            // swallowed, and no callback happens in that case.
            try {
                if(pd != null) {
                    pd.dismiss();
                }
                App.sync_offers_in_progress = false;

                //Hand the result back to the caller.
                mAsyncResponse.processFinish(result);

            } catch (Exception e) {
            }
            // Called whether or not the callback above succeeded.
            super.onPostExecute(result);

        }
    }



}
