/*
 * Registers this device with the rewards API, optionally with a promo code, and reacts to the
 * answer with dialogs. register_device runs actual_registration with an empty code on an
 * AsyncTask. onPostExecute then reads the static result_code and result_message left by the
 * request, and for certain failures asks for a promo code, which verifyPromoCode sends on a new
 * thread through the same actual_registration. A successful reply stores the device key, writes
 * the inactive message file and enables syncing; a promo code reply also shows a greeting that
 * leads to SetupWizardName. setContext must be called first, since every dialog is built on the
 * static mContext.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class registerDevice {
    /**
     * Static so the request, which runs on a worker thread, and the UI callbacks share the last
     * server answer; 0 means no answer yet.
     */
    private static int result_code;
    private static String result_message;
    /**
     * Used for every dialog and for starting activities; must be set through setContext before a
     * registration runs.
     */
    private static Context mContext;
    /**
     * Holds the most recent failure dialog shown by onPostExecute.
     */
    AlertDialog ad;

    public static void setContext(Context ctx) {
        mContext = ctx;
    }


    /**
     * Called from the promo code dialog's worker thread; an empty entry falls through to the plain
     * registration request.
     */
    private void verifyPromoCode(String promoCode) {
        actual_registration(promoCode);
    }

    /**
     * Returns at once; the request and its follow-up dialogs happen on the AsyncTask and the UI
     * thread.
     */
    public void register_device() {
        new register_deviceASYNC().execute();
    }

    private void actual_registration(String promo_code) {
        String request;
        // The request name tells the server which flow to run: an empty code, as from
        // register_device, sends register_user_and_mobile_device, and any typed code sends
        // promo_code_register.
        if (promo_code.isEmpty()) {
            request = "register_user_and_mobile_device";
        }
        else {
            request = "promo_code_register";
        }

        // PIN and email are read from preferences through App and sent as stored.
        String pin = App.getPrefString("PIN", App.context);
        String email = App.getPrefString("email", App.context);

        String device_make = Build.MANUFACTURER;
        String device_model = Build.MODEL;
        String device_os_version = Build.VERSION.RELEASE;
        App.reg_happening = true;  // marks a registration in progress
        result_code = 0;  // no answer yet, so onPostExecute does not act on an earlier one

        // Permits everything in the current thread's StrictMode policy, so the network call below
        // is not flagged on whichever thread runs it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        try {
            HttpClient client = new DefaultHttpClient();
            String strURL = App.strAPIURL;
            HttpPost post = new HttpPost(strURL);
            String json;
            // Each key is accumulated once on a fresh object, so each ends up as a single value
            // rather than an array.
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("api_key", "YOUR_API_KEY");
            jsonObject.accumulate("pin", pin);
            jsonObject.accumulate("email", email);
            jsonObject.accumulate("request", request);
            jsonObject.accumulate("promo_code", promo_code);
            jsonObject.accumulate("device_make", device_make);
            jsonObject.accumulate("device_model", device_model);
            jsonObject.accumulate("device_name", "N/A");
            jsonObject.accumulate("device_os", "Android");
            jsonObject.accumulate("device_os_version", device_os_version);
            jsonObject.accumulate("app_version", "@string/version_combo");
            jsonObject.accumulate("app_theme", "RE Rewards");
            json = jsonObject.toString();

            // set the request body to the json string
            StringEntity se = new StringEntity(json);
            post.setEntity(se);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            // execute the post
            HttpResponse response = client.execute(post);

            InputStream inputStream = response.getEntity().getContent();

            if (inputStream != null) {
                String result = convertInputStreamToString(inputStream);
                Log.d("[SHT][REGISTER-DEVICE]", "JSON Response received");
                jsonObject = new JSONObject(result);
                // getInt and getString throw if the key is missing or of the wrong type; the catch
                // below then shows the error dialog.
                result_code = jsonObject.getInt("result_code");
                result_message = jsonObject.getString("result_message");

                // onPostExecute applies the same test to the result_code stored here: e.g. 604 is
                // handled as a failure in both places, while 200 goes on to read device_key.
                if (result_code > 200) {
                    // failed, anything above 200 registration went sour
                    if (result_code == 611) {
                        result_message = "The Promo Code you entered is either invalid or expired";
                    }
                    Log.e("[SHT][REGISTER-DEVICE]", "Registration failed:" + result_message);

                    // A first registration's refusal is shown by onPostExecute; a promo code's is
                    // shown here, on the UI thread.
                    if (!promo_code.isEmpty()) {
                        showError(result_message);
                    }
                }
                else {
                    String device_key = jsonObject.getString("device_key");
                    String result_from = jsonObject.getString("result_from");
                    // Spaces and colons are stripped before comparing, so e.g.
                    // "promo_code_register: " still matches below.
                    result_from = result_from.replace(" ", "");
                    result_from = result_from.replace(":", "");
                    Log.d("[SHT][REGISTER-DEVICE]", "Result From " + result_from);
                    if (result_from.equals("promo_code_register")) {
                        //display the greeting
                        App.strPromoCodeGreeting = jsonObject.getString("greeting_message");
                        App.promo_code_end_date = jsonObject.getString("end_date_pretty");
                        Log.d("[SHT][REGISTER-DEVICE]", "Set pretty end date to " + App.promo_code_end_date);
                        // Posted to the main looper because dialogs must be shown on the UI
                        // thread; the code below runs on without waiting, and the promo code is
                        // saved only when the user confirms, just before SetupWizardName starts.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(mContext).setTitle("Access Granted").setMessage(App.strPromoCodeGreeting).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        App.putPrefString("promo_code", promo_code, App.context);
                                        Intent name_intent = new Intent(mContext, SetupWizardName.class);
                                        mContext.startActivity(name_intent);
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();
                            }
                        });
                    } // result_from equals
                    // Read before the device key is saved, so a reply without inactive_message
                    // throws into the catch and leaves no device key stored and syncing not
                    // enabled.
                    String inactiveMessage = jsonObject.getString("inactive_message");
                    App.putPrefString("DeviceKey", device_key, App.context);
                    Log.d("[SHT][REGISTER-DEVICE] ", "Saved device_key");
                    // Overwrites the file on each successful registration.
                    FileWriter fw = new FileWriter("/data/data/com.dalvolix.com.dalvolix.rerewards/inactive_message.txt");
                    fw.write(inactiveMessage);
                    fw.close();
                    // Reached only on the success path, after the key and message are stored.
                    App.sync_allowed = true;
                    Log.d("[SHT][REGISTER-DEVICE] ", "Saved client inactive message");
                }
            }
            else {
                // result_code stays 0 here, so onPostExecute shows no dialog and this log is the
                // only trace.
                Log.e("[SHT][REGISTER-DEVICE]", "DEVICE REGISTRATION WEIRDO ERROR");
            }
        }
        catch (Exception e) {
            Log.e("[SHT][REGISTER-DEVICE]", "DEVICE REGISTRATION EXCEPTION : " + e.getLocalizedMessage());
            // no answer to show, so the user is told here
            showError("Registration failed: " + e.getLocalizedMessage());
        }
        // Reached after success and after caught failures alike, since the catch does not rethrow,
        // so the flag does not stay set.
        App.reg_happening = false;
    }

    // Shows the failure on the UI thread, whichever thread the registration runs on.
    private static void showError(final String message) {
        // Reads mContext when the runnable runs on the main thread; the dialog's OK button only
        // closes it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Error Registering Account");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.create().show();
            }
        });
    }

    /**
     * Joins the lines with no separator, so line breaks in the reply are dropped, which the JSON
     * parser does not need; the stream is closed once it is read.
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
     * Runs the first registration off the UI thread; its String result only signals completion.
     */
    private class register_deviceASYNC extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // An empty promo code selects the plain registration request; the reply lands in the
            // static fields read by onPostExecute.
            actual_registration("");
            return "done";
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            try {
                // Looper.prepare throws if this thread already has a Looper, as the UI thread
                // running onPostExecute does; the catch only logs it, so the dialogs below still
                // run.
                Looper.prepare();
                Log.d("[SHT][REGISTER-DEVICE]", "[POST-EXECUTE] Looper prepared");
            }
            catch (Exception e) {
                Log.e("[SHT][REGISTER-DEVICE]", "[POST-EXECUTE] Can't start looper, probably already started;");
            }

            // result_code is 0 when no answer arrived, which skips every dialog here, since the
            // catch in actual_registration already showed one. Any code above 200 picks a message:
            // 604 gets the e-mail text, 609 keeps the server's message for the promo prompt, and
            // every other failure code gets the phone number text.
            if (result_code > 0 && result_code > 200) {
                if (result_code == 604) {
                    result_message = "You have entered an invalid e-mail address for this subscription phone.";
                }
                else if (result_code == 609) {
                    // 609 New Promo Code
                }
                else {
                    result_message = "Invalid Phone Number. Please try a different number or contact your local newspaper providing you this app to update/verify the phone number on your subscription.";
                }

                if (result_code == 609) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Promo Code");
                    builder.setMessage(result_message);
                    Log.d("[SHT][REGISTER-HANDLE]", "Result Message: " + result_message);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    final EditText input = new EditText(mContext);
                    input.setHint("Enter Promo Code here");
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    input.setLayoutParams(lp);
                    // Letters are typed as capitals by default; whatever is entered is sent as
                    // typed.
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    builder.setView(input);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty entry makes actual_registration send the plain registration
                            // request again instead of promo_code_register.
                            final String promo_code = input.getText().toString();
                            // The request runs off the UI thread; its alerts are posted back to it.
                            new Thread() {
                                @Override
                                public void run() {
                                    verifyPromoCode(promo_code);
                                }
                            }.start();
                        }
                    });



                    builder.show();
                }
                else {
                    // Kept in ad; its OK button only closes it.
                    ad = new AlertDialog.Builder(mContext).setTitle("Account Verification Failed 1").setMessage(result_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_info).show();
                }
            }
        }
    }
}
