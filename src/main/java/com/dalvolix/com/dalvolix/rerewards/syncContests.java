/*
 * Fetches the contest list from the API and replaces the locally stored contests with it, caching
 * each contest's logo images on disk. sync_contests starts an AsyncTask on the thread-pool
 * executor. That task's background step checks App.sync_allowed, asks the main thread to show a
 * spinner through publishProgress, then calls actual_contest_sync and discards the status string
 * it returns. actual_contest_sync posts a get_contests JSON request, clears the contest table and
 * adds one row per array element. It then downloads missing logos whose filenames resolve inside
 * the app data directory. setContext should be called before syncing, because the spinner is built
 * from mContext.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class syncContests {

    /**
     * Used only to build the progress dialog on the main thread; it stays null until setContext is
     * called.
     */
    private Context mContext;
    /**
     * Created by onProgressUpdate on the main thread and dismissed by onPostExecute; it stays null
     * when sync is not allowed, because then no progress is published.
     */
    ProgressDialog pd;

    public void setContext(Context context) {



        this.mContext = context;

    }

    /**
     * Replaced by a new ContestOperations on each successful response, just before the table is
     * cleared.
     */
    private ContestOperations co;

    public void sync_contests() {


        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // AsyncTask's default serial queue.
        new sync_contestsASYNC().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Returns "sync worked", "Communication Error: <code> : <message>" when result_code exceeds
     * 200, a failure message when the response has no content stream, or "STOP" on any exception.
     * It does blocking network I/O, so it runs on the task's background thread.
     */
    public String actual_contest_sync() {

        // The PIN and device key are sent with App.API_KEY so the API can identify the device.
        String pin = App.getPrefString("PIN", App.context);
        String device_key = App.getDeviceKey();

        InputStream inputStream = null;
        String json_result = "";

        try {

            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httpost = new HttpPost(App.strAPIURL);

            //Build the JSON Message for connection and post
            JSONObject jso = new JSONObject();
            jso.accumulate("api_key", App.API_KEY);
            jso.accumulate("device_key", device_key);
            jso.accumulate("pin", pin);
            jso.accumulate("request", "get_contests");

            String json_input = jso.toString();

            StringEntity se = new StringEntity(json_input);
            httpost.setEntity(se);
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Content-type", "application/json");

            HttpResponse httpResponse = httpclient.execute(httpost);
            inputStream = httpResponse.getEntity().getContent();

            if (inputStream != null) {

                json_result = App.convertInputStreamToString(inputStream);
                Log.d("[SHT] [SYNC-CONTESTS] - JSON DATA STREAM: ",  json_result);

                JSONObject jsnobject = new JSONObject(json_result);
                int result_code = jsnobject.getInt("result_code");
                // Codes above 200 are errors, and 200 or lower counts as success. Example:
                // result_code 401 with message "bad pin" returns "Communication Error: 401 : bad
                // pin" and leaves the stored contests untouched, because the delete comes later.
                if (result_code > 200) {
                    return "Communication Error: " + result_code + " : " + jsnobject.getString("result_message");
                } else {
                    Log.d("[SHT] [SYNC-CONTESTS] - PROCESS OFFERS:", " result_code is 200");

                    //Get the JSON Array from result_string.
                    JSONArray jArray = null;

                    String offers_string = jsnobject.getString("contests");
                    System.out.println("[SHT][SYNC-CONTESTS] MESSAGES TO STRING");

                    // The contests value is read as a string and parsed again as an array. If
                    // either step throws, the outer catch returns "STOP" before deleteAllContests
                    // runs, so the existing contests are kept.
                    jArray = new JSONArray(offers_string);
                    //Split each message (contest) into its own JSON Object.
                    Log.d("[SHT] [SYNC-CONTESTS] - PROCESS MESSAGES:", " Offers have been split to mini objects");

                    System.out.println("[SHT][SYNC-CONTESTS] AFTER GET KEYS");
                    co = new ContestOperations(App.context);
                    // The whole table is cleared before inserting, so the stored set mirrors this
                    // response exactly; an empty array leaves no contests.
                    co.deleteAllContests();

                    for (int i = 0; i < jArray.length(); i++) {

                        // A JSONException for one element, such as a missing key, skips only that
                        // element; rows added before it stay, and the loop moves on to the next.
                        try {
                            System.out.println("[SHT][SYNC-CONTESTS] " + jArray.getString(i).equals("vendorName"));
                            System.out.println("[SHT][SYNC-CONTESTS] PRE-OFFER SPLIT");
                            JSONObject item = jArray.getJSONObject(i);
                            System.out.println("[SHT][SYNC-CONTESTS] Processing " +
                                    item.getString("mobile_app_teaser_1") + " : " + item.getString("mobile_app_teaser_2"));

                            co.open();

                            co.addContest(
                                    item.getString("mobile_app_teaser_1"),
                                    item.getString("mobile_app_teaser_2"),
                                    item.getString("mini_logo_url"),
                                    item.getString("mini_logo_filename"),
                                    item.getString("full_logo_url"),
                                    item.getString("full_logo_filename"),
                                    item.getString("contest_id"),
                                    item.getString("entered"),
                                    item.getString("rules")
                            );

                            System.out.println("[SHT][SYNC-CONTESTS] After Contest Add");


                            // A URL of five characters or fewer, such as an empty string, counts
                            // as absent, so no download is attempted.
                            if (item.getString("mini_logo_url").length() > 5) {
                                // A download happens only when the file is not already present and
                                // its name resolves inside the data directory, so cached logos are
                                // not fetched again.
                                if (!App.fileExists(item.getString("mini_logo_filename")) && isInAppFolder(item.getString("mini_logo_filename"))) {
                                    App.saveImage(item.getString("mini_logo_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("mini_logo_filename"));
                                    Log.d("[SHT][SYNC-CONTESTS] ", "downloading " + item.getString("mini_logo_url") + " as " + item.getString("mini_logo_filename"));
                                }
                            }

                            if (item.getString("full_logo_url").length() > 5) {
                                if (!App.fileExists(item.getString("full_logo_filename")) && isInAppFolder(item.getString("full_logo_filename"))) {
                                    App.saveImage(item.getString("full_logo_url"), "/data/data/com.dalvolix.com.dalvolix.rerewards/" + item.getString("full_logo_filename"));
                                    Log.d("[SHT][SYNC-CONTESTS] ", "downloading " + item.getString("full_logo_url") + " as " + item.getString("full_logo_filename"));
                                }
                            }



                        }catch (JSONException je) {
                            System.out.println("[SHT][SYNC-CONTESTS] EXCEPTION " + je.getLocalizedMessage());
                        }
                    }

                    Log.d("[SHT] [SYNC-CONTESTS] - Get Contests:","JSON parsing and stuff complete");
                    App.sync_in_progress = false;
                    return "sync worked";
                }

            } else {
                Log.d("[SHT] [SYNC-CONTESTS]", "Sync failed!");
                App.sync_in_progress = false;
                return "[SHT] [SYNC-CONTESTS] - Sync Failed!";
            }

        } catch (Exception e) {
            Log.d("[SHT] [SYNC-CONTESTS] General Exception", e.toString());
            App.sync_in_progress = false;
            return "STOP";
        }



    }

    /**
     * Resolves the data directory and the directory-plus-filename to canonical paths, which
     * collapses ".." and symlinks, and accepts only targets strictly below the directory. Example:
     * "logo.png" passes; "../other/x.png" resolves outside it and returns false; an empty name
     * resolves to the directory itself and fails because the trailing separator is required. An
     * IOException during resolution also returns false.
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

    private class sync_contestsASYNC extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

            // When sync is not allowed, no dialog is shown and no request is made. Both branches
            // return "done", so the real sync status never reaches onPostExecute.
            if(App.sync_allowed)
            {

                // This only queues onProgressUpdate on the main thread to show the spinner, so the
                // sync below may start before the dialog appears.
                publishProgress();

                actual_contest_sync();

                return "done";
            }else
            {
                return "done";
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Any exception while creating or showing the dialog is printed and ignored; the
            // background sync carries on without it.
            try {
                pd = new ProgressDialog(mContext);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The dialog is not cancelable, so it stays until onPostExecute dismisses it.
                pd.setCancelable(false);
                pd.setTitle("Please Wait");
                pd.setMessage("Syncing Promotions...");
                pd.show();
            } catch (Exception e) {
                System.out.println("[SHT][SYNC-CONTESTS][ON-PROGRESS-UPDATE]" + e.toString());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // When sync was skipped, pd is null and nothing is dismissed.
            if(pd != null) {
                pd.dismiss();
                super.onPostExecute(result);
            }
        }
    }



}
