package com.dalvolix.com.dalvolix.rerewards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Second wizard step. It sends the entered name to the API and moves on to the location step,
 * whatever the outcome.
 */
public class SetupWizardName extends Activity {

    /**
     * These hold the last server reply. Because they are static, they outlive this activity
     * instance.
     */
    private static int result_code;
    private static String result_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard_name);
        Log.d("[SHT][WIZ-UPDATE-NAME]", "loaded");
    }

    public void btnFinish(View view){

        // The PIN saved by the previous step and the device key from registration identify the
        // account to the server.
        String PIN = App.getPrefString("PIN", App.context);
        String token = App.getDeviceKey();

        // Get first and last name for the API.
        EditText txtFirstName = (EditText) findViewById(R.id.first_name);
        EditText txtLastName  = (EditText) findViewById(R.id.last_name);
        // Empty names are sent as empty strings; neither field is required.
        String first_name = txtFirstName.getText().toString();
        String last_name = txtLastName.getText().toString();

        // make a server request to the API to update the name.

        // The request runs on its own thread, so the screen does not wait for the server.
        new Thread() {
            @Override
            public void run() {
                // Allow Webservice calls in this thread
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                // call server and parse result
                try {

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(App.strAPIURL);

                    JSONObject json = new JSONObject();
                    json.accumulate("api_key", "YOUR_API_KEY");         //api key for webservice
                    json.accumulate("pin", PIN);
                    json.accumulate("device_key", token);
                    json.accumulate("request", "update_name");        //request
                    json.accumulate("first_name", first_name);
                    json.accumulate("last_name", last_name);

                    String s = json.toString();

                    StringEntity se = new StringEntity(s, "UTF-8");

                    httppost.setEntity(se);
                    httppost.setHeader("Accept", "application/json");
                    httppost.setHeader("Content-type", "application/json");
                    // This blocks the calling thread until the server answers or the request fails.
                    HttpResponse response = httpclient.execute(httppost);
                    InputStream inputStream = null;
                    String result = null;

                    inputStream = response.getEntity().getContent();
                    if (inputStream != null) {
                        result = App.convertInputStreamToString(inputStream);
                        Log.d("[SHT][WIZ-UPDATE-NAME]", "JSON Response " + result);

                        JSONObject j_resp = new JSONObject(result);
                        // getInt and getString throw JSONException when a key is missing. That lands in
                        // the catch below, which only logs.
                        result_code = j_resp.getInt("result_code");
                        result_message = j_resp.getString("result_message");

                    } else {
                        Log.e("[SHT][WIZ-UPDATE-NAME]", "DEVICE REGISTRATION WEIRDO ERROR");
                    }
                } catch (Exception e) {
                    Log.e("[SHT][WIZ-UPDATE-NAME]", "DEVICE REGISTRATION EXCEPTION : " + e.getLocalizedMessage());
                }
            }
        }.start();

        // move to next step
        Log.d("[SHT][WIZ-NAME]", "Close step 2 and move on to step 3 for location");
        // Errors are logged only and result_code is not checked, so the user always continues to
        // the location step.
        Intent newIntent = new Intent(this, SetupWizardLocation.class);
        startActivity(newIntent);

        SystemClock.sleep(500);

        // close activity
        finish();
    }
}
