/*
 * Fetches this device's sponsor details from the rewards API and keeps them in preferences and App
 * fields, downloading the sponsor banner when it is not already on disk. sync_deets runs
 * actual_deets_sync on an AsyncTask, which first shows a spinner through publishProgress and
 * dismisses it in onPostExecute. A reply at or below 200 enables syncing and saves the details. A
 * higher code disables syncing and shows a non-cancelable alert offering the PromoCodeActivity
 * screen. setContext must be called first, since the spinner and the alert are built on mContext.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class syncClientDeets {
    /**
     * Created anew on each sync's progress update; dismissed by onPostExecute and also by the
     * failure alert.
     */
    ProgressDialog pd;
    private Context mContext;

    public void setContext(Context mcontext) {
        mContext = mcontext;
    }

    public void sync_deets() {
        sync_deetsASYNC syncer = new sync_deetsASYNC();
        syncer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);// runs on the thread pool instead of the serial executor
    }

    /**
     * Public and blocking: it does network I/O and waits for the reply. Called directly on a
     * worker thread, it runs without the spinner.
     */
    public void actual_deets_sync() {
        String pin = App.getPrefString("PIN", App.context);
        String device_key = App.getDeviceKey();
        try {
            HttpClient client = new DefaultHttpClient();
            // Only connecting is limited, to 5 seconds; no read timeout is set here, so the reply
            // itself is waited for.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);// connection timeout in milliseconds
            String strURL = App.strAPIURL;
            HttpPost post = new HttpPost(strURL);
            String json;
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("api_key", App.API_KEY);
            jsonObject.accumulate("device_key", device_key);
            jsonObject.accumulate("pin", pin);
            jsonObject.accumulate("request", "get_client_deets");
            json = jsonObject.toString();

            // set the request body to the json string
            StringEntity se = new StringEntity(json);
            post.setEntity(se);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            // execute the post
            HttpResponse response = client.execute(post);

            InputStream inputStream = response.getEntity().getContent();

            // A missing body ends the sync without touching sync_allowed or the stored details.
            if (inputStream == null) {
                return;
            }

            String result = App.convertInputStreamToString(inputStream);
            Log.d("[SHT][SYNC-DEETS]", result);
            jsonObject = new JSONObject(result);

            // getInt throws if result_code is missing; the outer catch then only logs it, and
            // sync_allowed keeps its earlier value.
            int result_code = jsonObject.getInt("result_code");

            // Same threshold as registration: e.g. 200 is success and 201 a failure.
            if (result_code <= 200) {
                // Set before the fields are read, so a reply missing e.g. category_url still
                // leaves syncing allowed, while the throwing getString stops anything below from
                // being saved.
                App.sync_allowed = true;
                Log.d("[SHT][SYNC-DEETS]", "result_code is 200");
                String sponsor_banner_url = jsonObject.getString("sponsor_banner_url");
                String sponsor_banner_filename = jsonObject.getString("sponsor_banner_filename");
                String client_name = jsonObject.getString("client_name");
                String sponsor_phone = jsonObject.getString("sponsor_phone");
                String browser_url = jsonObject.getString("browser_url");
                String category_url = jsonObject.getString("category_url");

                // The URLs go both into App fields for this run and into preferences.
                App.g_browserURL = browser_url;
                App.g_categoryBrowserURL = category_url;

                App.putPrefString("sponsor_name", client_name, App.context);
                App.putPrefString("sponsor_phone", sponsor_phone, App.context);
                App.putPrefString("sponsor_banner", sponsor_banner_filename, App.context);
                App.putPrefString("browser_url", browser_url, App.context);
                App.putPrefString("category_url", category_url, App.context);

                App.sponsor_banner = sponsor_banner_filename;

                String banner_folder = "/data/data/com.dalvolix.com.dalvolix.rerewards/";
                // Names of 5 characters or fewer are skipped, e.g. "a.png" is 5 and skipped while
                // "ab.png" is 6 and checked; the name must also resolve inside banner_folder
                // before anything is written there.
                if (sponsor_banner_filename.length() > 5 && isInsideFolder(banner_folder, sponsor_banner_filename)) {
                    // The download is skipped when App.fileExists reports the name as present.
                    if (!App.fileExists(sponsor_banner_filename)) {
                        Log.d("[SHT][SYNC-DEETS] ", "downloading " + sponsor_banner_url + " as " + sponsor_banner_filename);
                        App.saveImage(sponsor_banner_url, banner_folder + sponsor_banner_filename);
                    }
                }
            }
            else {
                // Read before sync_allowed is cleared, so a failure reply without result_message
                // throws to the outer catch and leaves sync_allowed unchanged.
                final String result_message = jsonObject.getString("result_message");
                Log.e("[SHT][SYNC-DEETS]", "Sync fail, result_code is " + result_code + " : " + result_message);
                App.sync_allowed = false;

                // The alert is shown on the main thread, so this sync's thread goes on and ends.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            // Runs on the main thread, which the dialog requires; if mContext
                            // cannot host a dialog, show throws and the catch only logs it.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("Error Syncing");
                            builder.setMessage(result_message);
                            builder.setPositiveButton("Update Promo Code", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(mContext, PromoCodeActivity.class);
                                    mContext.startActivity(i);
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // Not cancelable, so the user must choose Update Promo Code or Cancel.
                            builder.setCancelable(false);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.create().show();
                            Log.e("[SHT][SYNC-DEETS]", "Sync failure alert displayed");
                            // pd is null when no spinner has been created yet, e.g. when
                            // actual_deets_sync is called directly before any sync_deets.
                            if (pd != null) {
                                pd.dismiss();
                            }
                        }
                        catch (Exception e) {
                            Log.e("[SHT][SYNC-DEETS]", "Problem displaying alert." + e.getLocalizedMessage());
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            Log.d("[SHT][SYNC-DEETS]", "General Exception: " + e.toString());
        }
    }

    /**
     * Resolves both paths canonically, with . and .. removed, then requires the target to start
     * with the folder plus a separator. E.g. "banner.png" passes, "../x.png" resolves to the
     * parent folder and fails, and the added separator keeps a sibling folder such as rerewardsX
     * from matching. An IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    private class sync_deetsASYNC extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // publishProgress makes onProgressUpdate show the spinner on the UI thread before the
            // network call starts; it is posted, so the call below does not wait for it.
            publishProgress();
            actual_deets_sync();
            return "done";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            try {
                // If the dialog cannot be shown, the exception is printed and the sync goes on
                // without a spinner.
                pd = new ProgressDialog(mContext);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setCancelable(false);
                pd.setTitle("Please Wait");
                pd.setMessage("Syncing Sponsor Information...");
                pd.show();
            }
            catch (Exception e) {
                System.out.println("[SHT][SYNC-DEEETS][ON-PROGRESS-UPDATE]" + e.toString());
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after actual_deets_sync returns on every path, including
            // failures it only logged.
            if (pd != null) {
                pd.dismiss();
                super.onPostExecute(result);
            }
        }
    }
}
