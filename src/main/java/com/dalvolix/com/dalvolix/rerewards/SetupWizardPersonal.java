/*
 * Runs the first setup wizard step: it checks connectivity, shows the register prompt and, on
 * Next, validates the e-mail and subscription phone, stores them as the "email" and "PIN" prefs,
 * registers the device and moves to SetupWizardName when a device key exists. The pd field is
 * shared between showMessage, which builds and shows a progress dialog on a separate thread with
 * its own Looper, and hideMessage, which dismisses it. Registration is awaited by spinning until
 * App.reg_happening turns false, and success is judged only by App.getDeviceKey() being non-empty
 * afterwards. onResume closes the screen whenever a device key is already present.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;

public class SetupWizardPersonal extends Activity {
    /**
     * Stays null until the showMessage thread has run, which is why hideMessage checks it before
     * dismissing.
     */
    ProgressDialog pd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard_personal);

        // make sure the app is online
        if(!isOnline()){
            // The offline alert does not stop setup; the screen still loads and OK only calls
            // hideMessage, which does nothing if no progress dialog exists yet.
            new AlertDialog.Builder(this)
                    .setTitle("Connection problem")
                    .setMessage("No connection to server, check your wi-fi or cellular signal.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            hideMessage();
                        }})
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        // get ahold of the disclaimer
        String strPrompt = App.getRegisterPrompt();

        // set the title
        setTitle("Welcome!");

        // put the disclaimer in the label
        TextView lblWarning = (TextView) findViewById(R.id.lblAccountWarning);
        // The label shows whatever text App.getRegisterPrompt() returned above.
        lblWarning.setText(strPrompt);
    }

    public void showMessage(final String message){
        try {
            // the progress dialog runs on its own looper thread
            Thread thread = new Thread()
            {
                @Override
                public void run() {
                    // The ProgressDialog is built off the main thread, so this thread needs its
                    // own Looper before the dialog is created.
                    Looper.prepare();

                    pd = new ProgressDialog(SetupWizardPersonal.this);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Not cancelable, so the user cannot close it; only hideMessage dismisses it.
                    pd.setCancelable(false);
                    pd.setTitle("Please Wait");
                    pd.setMessage(message);
                    pd.show();
                    // loop() blocks for as long as this thread's looper runs, keeping the thread
                    // alive to handle the dialog's messages.
                    Looper.loop();
                }};

            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideMessage(){
        // Guards the case where showMessage was never called or its thread has not yet created the
        // dialog.
        if (pd != null) {
            pd.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("[SHT][WIZ-PERSONAL]", "onResume");

        // onResume also runs right after onCreate, so a device that already has a key leaves this
        // step before any input.
        if(App.getDeviceKey().length() > 0){
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setup_wizard_personal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void btnNext(View v){

        try {
            final EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
            // The subscription phone field has the id txtPIN, and its text is later stored under
            // the "PIN" pref.
            final EditText txtPhone = (EditText) findViewById(R.id.txtPIN);

            String email = txtEmail.getText().toString();
            String phone = txtPhone.getText().toString();

            // Both checks run before cancel is tested, so with both fields empty two alerts are
            // shown.
            boolean cancel = false;

            if (email.length() == 0) {
                cancel = true;
                new AlertDialog.Builder(this)
                        .setTitle("E-mail required")
                        .setMessage("You must enter an e-mail address")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }})
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            if (phone.length() == 0) {
                cancel = true;
                new AlertDialog.Builder(this)
                        .setTitle("Subscription Phone")
                        .setMessage("You must enter your subscription phone number.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }})
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

            if (!cancel) {
                // Shown once both fields are filled in. It is dismissed through hideMessage on the
                // offline, failure, promo, success and exception paths.
                showMessage("Verifying account...");

                Log.d("[SHT][WIZ-PERSONAL]", "Ready to register");

                // store credentials in preferences
                App.putPrefString("PIN", txtPhone.getText().toString(), App.context);
                // Both prefs are written before the connectivity check, so they are kept even when
                // registration never starts.
                App.putPrefString("email", txtEmail.getText().toString(), App.context);

                System.out.println("[WIZ-PERSONAL] Loading progress dialog");
                // Second connectivity check; the progress dialog is already showing and stays up
                // until the user taps OK on this alert.
                if(!isOnline()){
                    new AlertDialog.Builder(this)
                            .setTitle("Account Verification Failed")
                            .setMessage("No connection to server, check your wi-fi or cellular signal.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    hideMessage();
                                }})
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    Log.d("[SHT][WIZ-PERSONAL]", "Initiating Registration Module");
                    Log.d("[SHT][WIZ-PERSONAL]", "Starting registration");

                    // The flag is raised before register_device is called, so the wait loop below
                    // holds until registration clears it.
                    App.reg_happening = true;
                    registerDevice rd = new registerDevice();
                    registerDevice.setContext(this);
                    rd.register_device(); // execute sync registration

                    // Blocks the thread running btnNext, logging on every pass, until
                    // App.reg_happening becomes false; if it never changes, btnNext never returns.
                    while (App.reg_happening) {
                        Log.d("[SHT][WIZ-PERSONAL]", "Waiting for registration");
                    }

                    Log.d("[SHT][WIZ-PERSONAL]", "After calling module");

                    // A non-empty device key is the only success test; an empty key takes the
                    // failure branch.
                    if (App.getDeviceKey().length() > 0) {
                        Log.i("[SHT][WIZ-PERSONAL]", "Registration succeeded");

                        // Pauses the calling thread for 500 ms before the sign-up event is logged.
                        SystemClock.sleep(500);

                        // log answers that sign-up happened
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                .putMethod("Digits")
                                .putSuccess(true));

                        try {
                            // An empty end date means no promo; any exception in this block is
                            // logged and hides the progress dialog without stopping the move to
                            // the next step.
                            if (App.promo_code_end_date.isEmpty()) {
                                Log.d("[SHT][WIZ-PERSONAL]", "Promo code end date was not detected");
                            } else {
                                Log.d("[SHT][WIZ-PERSONAL]", "Promo code end date was detected, showing alert dialog with free access message");

                                // save promo code to pref
                                final EditText txtPromoCode = (EditText) findViewById(R.id.txtPromoCode);
                                // The entered promo code is saved only when the server reported an
                                // end date.
                                App.putPrefString("promo_code", txtPromoCode.getText().toString(), App.context);

                                // show a message that the user has been granted access
                                new AlertDialog.Builder(this)
                                        .setTitle("Access Granted")
                                        .setMessage("You have free access until " + App.promo_code_end_date)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            // OK on the access alert dismisses the progress
                                            // dialog.
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                hideMessage();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        } catch (Exception e) {
                            Log.d("[SHT][WIZ-PERSONAL]", "God forsaken promo exception");
                            hideMessage();
                        }

                        // move to next step
                        Log.d("[SHT][WIZ-PERSONAL]", "Close step 1 and move on to step 2 for location");
                        // The next activity is started before finish(), so the wizard continues at
                        // SetupWizardName.
                        Intent newIntent = new Intent(this, SetupWizardName.class);
                        startActivity(newIntent);

                        // Pauses the calling thread for another 500 ms before the progress dialog
                        // is hidden and the screen closes.
                        SystemClock.sleep(500);
                        // close activity
                        hideMessage();
                        // The progress dialog is dismissed just before this, whether or not the
                        // promo alert was shown.
                        finish();

                    } else {
                        Log.e("[SHT][WIZ-PERSONAL]", "Registration failed");
                        // On failure the progress dialog is hidden and the user stays on this
                        // screen with no alert.
                        hideMessage();
                    }
                }
            }
        } catch (Exception e){
            // Any exception from the steps above is logged and the progress dialog is dismissed.
            Log.d("[SHT][WIZ-PERSONAL]", "Exception with btnNext " + e.getLocalizedMessage());
            hideMessage();
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means an active network exists and reports both available and connected; with no
        // active network the first test fails and false is returned.
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            Log.d("[SHT][WIZ-PERSONAL]", "Internet Connection IS Present");
            return true;
        }

        Log.d("[SHT][WIZ-PERSONAL]", "Internet Connection Not Present");
        return false;
    }
}
