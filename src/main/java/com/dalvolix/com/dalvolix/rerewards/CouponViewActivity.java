/*
 * Shows one stored coupon, chosen by the "coupon_id" intent extra, filling in its offer,
 * disclaimer, vendor address, phone and cached logo, and sets the redeem button by comparing today
 * with the coupon's next redemption date. Button handlers open a map, dial the vendor, or redeem.
 * Coupons with a web link open BrowserActivity instead. Other coupons get a confirmation dialog at
 * once, then an AsyncTask posts a redeem_coupon JSON request to the API. On a success code, the
 * reply's serial and next date go back to the UI thread, which marks the coupon redeemed through
 * CouponOperations and updates the button. Each handler re-reads the coupon by the intent id
 * rather than sharing one object.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CouponViewActivity extends Activity {
    /**
     * Progress dialog that is dismissed, when set, after a successful reply and again when the
     * redemption task finishes.
     */
    ProgressDialog pd = null;

    /**
     * Written on the background thread in redeemCoupon and read by the Runnable posted to the UI
     * thread, which passes it with redemptionNext to saveSerial.
     */
    public String serial;
    public String redemptionNext;

    private Context mContext;
    public void setContext(Context context)
    {
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_view);

        System.out.println("[SHT][COUPON-VIEW-ACTIVITY] onCreate");

        Intent parent_intent = getIntent();

        System.out.println("[SHT][COUPON-VIEW-ACTIVITY] after intent get");

        CouponOperations CO = new CouponOperations(App.context);

        System.out.println("[SHT][COUPON-VIEW-ACTIVITY] after CO call");

        // A missing extra falls back to id 0. This copy drives the title, the texts and the
        // analytics event.
        Coupon couponSelected = CO.getCouponByID(parent_intent.getIntExtra("coupon_id", 0));

        System.out.println("[SHT][COUPON-VIEW-ACTIVITY] after get coupon by ID");

        CouponViewActivity.this.setTitle(couponSelected.getVendor_name());

        TextView offer_text = (TextView) findViewById(R.id.offer_text);
        offer_text.setText(couponSelected.getOffer());

        TextView disclaimer_text = (TextView) findViewById(R.id.offer_disclaimer);
        disclaimer_text.setText(couponSelected.getDisclaimer());

        TextView address = (TextView) findViewById(R.id.address);
        address.setText(couponSelected.getVendor_address());

        TextView address_title = (TextView) findViewById(R.id.address_title);

        TextView phone_title = (TextView) findViewById(R.id.phone_title);

        TextView phone = (TextView) findViewById(R.id.phone);
        phone.setText(couponSelected.getVendor_phone());

        Button redeem_button = (Button) findViewById(R.id.redeem_button);

        TextView redeem_message = (TextView) findViewById(R.id.redeem_message);

        try {

            String filename  = couponSelected.getFull_logo_filename();

            // Stripping the fixed URL prefix leaves only the cached file name. The file is then
            // looked up under the app's data directory.
            if (filename.length() > 0)
                filename= filename.replace("http://www.couponsite.example/wp-content/logo-cache/","");

            File imgFile = new File("/data/data/com.dalvolix.com.dalvolix.rerewards/" + filename);
            // When the file is absent the layout's default image stays and only a log line is
            // written.
            if (imgFile.exists()) {
                Log.d("[SHT][COUPON-VIEW-ACTIVITY]", " found logo " + filename);
                Bitmap logo_bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                ImageView logo = (ImageView) findViewById(R.id.logo);
                logo.setImageBitmap(logo_bitmap);
            }
            else
            {
                Log.d("[SHT][COUPON-VIEW-ACTIVITY]", " DID NOT find logo " + filename);
            }
        }
        catch (Exception e)
        {
            // Any failure here, such as a null file name, is only logged, so a bad logo never
            // stops the rest of the screen from being set up.
            Log.d("[SHT][COUPON-VIEW-ACTIVITY]", "Exception with Logo" + e.getLocalizedMessage());
        }

        // check redemption date
        // set redemption dates, next redemption etc.

        Log.d("[SHT][COUPON-VIEW-ACTIVITY]", " REDEMPTION STATUS " + couponSelected.getRedeemed());

        // Today is formatted as yyyy-MM-dd and parsed back with sdf below, so both dates compared
        // are at midnight and the comparison is by calendar day only.
        String strTodaysDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();

        CouponOperations co = new CouponOperations(this);

        // This second copy, loaded with the activity as context, drives the tap record and the
        // redemption checks.
        Coupon coupon = co.getCouponByID(parent_intent.getIntExtra("coupon_id", 0));

        Integer.parseInt(coupon.getCoupon_id());

        System.out.println("[SHT][COUPON-VIEW-ACTIVITY] REDEMPTION EVALUATION");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat sdfp = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

        TapOperations TO = new TapOperations(this);
        // Runs on every onCreate, so each time the activity is created, including recreation after
        // a configuration change, one more tap is recorded.
        TO.recordCouponTap(coupon.getCoupon_id(),coupon.getVendor_id());

        // "NEVER" is matched ignoring case. Any other value must parse as yyyy-MM-dd in the branch
        // below.
        if (coupon.getRedemption_next().equalsIgnoreCase("NEVER"))
        {
            redeem_button.setText("No longer redeemable");
            redeem_button.setEnabled(false);
            redeem_button.setBackgroundColor(Color.RED);
        }
        else
        { // either it's redeemable today or another day
            try
            {
                Date redemption_today;

                redemption_today = sdf.parse(strTodaysDate);

                String strRDS = coupon.getRedemption_next();

                Date redemption_next_date = sdf.parse(strRDS);

                System.out.println("[SHT][COUPON-VIEW-ACTIVITY] NEXT REDEMPTION string " + strRDS);
                System.out.println("[SHT][COUPON-VIEW-ACTIVITY] NEXT REDEMPTION date " + redemption_next_date);

                // The date is redeemable when today is on or after the next redemption date. For
                // example, if the next date is tomorrow, compareTo is negative, so the else branch
                // disables the button and shows "Redeem again" with the date in MM/dd/yyyy.
                if (redemption_today.compareTo(redemption_next_date)>0 ||
                        redemption_today.compareTo(redemption_next_date)==0)
                {     // redemption date is today or in the past
                    System.out.println("[SHT][COUPON-VIEW-ACTIVITY] ITS REDEEMABLE");
                    // Frequencies other than the four listed leave the message text as laid out.
                    if (coupon.getRedemption_frequency().equals("daily"))
                    {
                        redeem_message.setText("Daily Offer");
                    }
                    else if (coupon.getRedemption_frequency().equals("weekly"))
                    {
                        redeem_message.setText("Weekly Offer");
                    }
                    else if (coupon.getRedemption_frequency().equals("monthly"))
                    {
                        redeem_message.setText("Monthly Offer");
                    }
                    else if (coupon.getRedemption_frequency().equals("one_time"))
                    {
                        redeem_message.setText("1-Time Use Offer");
                    }
                }
                else
                {
                    System.out.println("[SHT][COUPON-VIEW-ACTIVITY] ITS NOT REDEEMABLE");
                    // The stored date is parsed again here only to reformat it from yyyy-MM-dd to
                    // MM/dd/yyyy for display.
                    redeem_button.setText("Redeem again " + sdfp.format(sdf.parse(coupon.getRedemption_next())));
                    redeem_button.setEnabled(false);
                    redeem_button.setBackgroundColor(Color.RED);
                    if (coupon.getRedemption_frequency().equals("daily"))
                    {
                        redeem_message.setText("Redeem Once a Day");
                    }
                    else if (coupon.getRedemption_frequency().equals("weekly"))
                    {
                        redeem_message.setText("Redeem Once a Week");
                    }
                    else if (coupon.getRedemption_frequency().equals("monthly"))
                    {
                        redeem_message.setText("Redeem Once a Month");
                    }
                    else if (coupon.getRedemption_frequency().equals("one_time"))
                    {
                        redeem_message.setText("One Time Offer Already Used");
                    }

                }
            }
            catch (Exception e)
            {
                // A next date that does not parse lands here, leaving the button enabled with its
                // layout text and no message set.
                System.out.println("[SHT][COUPON-VIEW-ACTIVITY] DATE PARSE EXCEPTION : " + e.toString());

            }
        }


        // Logs one content view per screen creation, named "vendor - offer" and tagged with the
        // coupon's category.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName(couponSelected.getVendor_name() + " - " + couponSelected.getOffer())
                .putContentType("Offer")
                .putContentId(couponSelected.getCoupon_id())
                .putCustomAttribute("Coupon Category", couponSelected.getCategory()));


        // For web-link coupons the button becomes a link to the offer page and the address and
        // phone are blanked. The enabled state and colour chosen by the redemption checks above
        // are left unchanged.
        if( couponSelected.getWeb_link().length() > 0)
        {
            redeem_button.setText("OFFER DETAILS");
            redeem_message.setText("You are not making a purchase by clicking here");
            address_title.setText("");
            address.setText("");
            phone.setText("");
            phone_title.setText("");
            disclaimer_text.setText("Restrictions may apply such as black out dates, expiration dates, and exclusions.  Please read disclaimers before purchasing.");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.coupon_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Click handler that reads the address from the view, so it uses whatever text onCreate left
     * there, which is empty for web-link coupons.
     */
    public final void mapAddress( android.view.View v) {
        Log.d("[SHT][COUPON-VIEW-ACTIVITY][MAP-ADDRESS]", "clicked");
        TextView address_txt = (TextView) findViewById(R.id.address);
        String completeAddress = "";

        completeAddress = address_txt.getText().toString();

        // The geo URI with 0,0 and an encoded query asks a maps app to search for the address text
        // instead of a fixed point.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(completeAddress) ) );
        startActivity(i);
    }

    public final void phoneCall( android.view.View v) {
        Log.d("[SHT][COUPON-VIEW-ACTIVITY][PHONE-CALL]", "clicked");
        TextView tv = (TextView) findViewById(R.id.phone);
        String phoneNum = tv.getText().toString();
        // Strips formatting so only digits and any other characters remain, for example "(555)
        // 123-4567" becomes "5551234567".
        phoneNum=phoneNum.replace("(","");
        phoneNum=phoneNum.replace(")","");
        phoneNum=phoneNum.replace(" ", "");
        phoneNum=phoneNum.replace("-","");


        // Without CALL_PHONE the tap only requests the permission with request code 123 and does
        // not dial. A call is placed only on a tap made while the permission is held.
        if (ContextCompat.checkSelfPermission(CouponViewActivity.this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CouponViewActivity.this, new String[]{Manifest.permission.CALL_PHONE},
                    123);
        }
        else
        {
            Intent i = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:"+phoneNum));
            startActivity(i);
        }

    }

    /**
     * Click handler for the main button. Its behaviour depends on the coupon's web link, matching
     * the override applied at the end of onCreate.
     */
    public void redeemCouponButton(View v)
    {
        Log.d("[SHT][COUPON-VIEW-ACTIVITY][REDEEM-COUPON]", "clicked");

        Intent parent_intent = getIntent();

        CouponOperations CO = new CouponOperations(App.context);

        Coupon couponSelected = CO.getCouponByID(parent_intent.getIntExtra("coupon_id", 0));

        if (couponSelected.getWeb_link().length() > 0)
        {
            Intent browserIntent = new Intent(this, BrowserActivity.class);
            Log.d("[SHT][COUPON-VIEW-ACTIVITY][REDEEM-COUPON]URL",couponSelected.getWeb_link());
            browserIntent.putExtra("url",couponSelected.getWeb_link());
            startActivity(browserIntent);
        }
        else
        {
            // The dialog and the "Redeemed" button state are shown before the request is sent, so
            // they appear even if the server later rejects the redemption.
            redemptionMessage();
            new redemptionASYNC().execute();
        }

    }


    /**
     * Sets the button and message to their redeemed state and shows a centred dialog with the
     * vendor, offer and today's date in MM/dd/yyyy.
     */
    public void redemptionMessage()
    {
        String strTodaysDate = DateFormat.format("MM/dd/yyyy", new Date()).toString();
        Button redeem_button = (Button)findViewById(R.id.redeem_button);
        redeem_button.setText("Redeemed");
        redeem_button.setEnabled(false);
        redeem_button.setBackgroundColor(Color.RED);

        // The vendor name is taken from the activity title that onCreate set, not reloaded from
        // the store.
        String vendor_name = getTitle().toString();
        TextView offer_text = (TextView) findViewById(R.id.offer_text);
        String offer_txt = offer_text.getText().toString();

        TextView redeem_message = (TextView) findViewById(R.id.redeem_message);
        redeem_message.setText("Reedem once per day");

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        TextView view = new TextView(this);
        view.setText("REDEEMED \n\n " + vendor_name + "\n\n " + offer_txt  + " \n\n Today's Date: " + strTodaysDate);
        view.setGravity(Gravity.CENTER_HORIZONTAL);

        builder.setView(view);

        // The OK button has no action of its own and only closes the dialog.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });



        builder.setIcon(android.R.drawable.ic_dialog_info);

        builder.show();
    }

    /**
     * Runs on the AsyncTask's background thread. It sends the redemption to the API and, on
     * success, schedules saveSerial on the UI thread. Every error path ends in
     * App.redemptionFailed.
     */
    public void redeemCoupon()
    {
        Intent intent = getIntent();

        CouponOperations CO = new CouponOperations(this);

        Coupon redeem_coupon = CO.getCouponByID(intent.getIntExtra("coupon_id", 0));


        // Converted to int so the JSON carries the id as a number. This call sits before the try
        // block.
        int coupon_id = Integer.parseInt(redeem_coupon.getCoupon_id());

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The permit-all policy applies to whichever thread runs this method, here the task's
        // worker thread.
        StrictMode.setThreadPolicy(policy);
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(App.strAPIURL);


            //  We need to send the following:  api-key, device-key, pin

            JSONObject json_post_data = new JSONObject();
            json_post_data.accumulate("api_key", App.API_KEY);
            json_post_data.accumulate("device_key", App.getDeviceKey());
            // The PIN is read from the app's preferences and sent with the API and device keys to
            // identify the caller.
            json_post_data.accumulate("pin",App.getPrefString("PIN",this));
            json_post_data.accumulate("request","redeem_coupon");
            json_post_data.accumulate("coupon_id", coupon_id);
            json_post_data.accumulate("vendor_id", redeem_coupon.getVendor_id());


            String json = json_post_data.toString();

            httppost.setEntity(new StringEntity(json));

            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");

            // A blocking call, which is why this method runs from doInBackground and not the UI
            // thread.
            HttpResponse result_json = httpclient.execute(httppost);

            InputStream is = result_json.getEntity().getContent();

            String strJSONReply;

            // If there is no content stream, nothing is saved and no failure message is shown.
            if (is != null) {
                strJSONReply = App.convertInputStreamToString(is);

                Log.d("[SHT][REDEEM-COUPON] - JSON DATA STREAM: ", strJSONReply);


                JSONObject jObj = new JSONObject(strJSONReply);

                // getInt throws when result_code is missing or not a number, which sends control
                // to the catch below. For example, a code of 200 takes the success branch and 201
                // takes the failure branch.
                int result_code = jObj.getInt("result_code");


                // Any code above 200 counts as failure. The database is then left unmarked, and
                // the user is told.
                if (result_code > 200) {
                    Log.d ("[SHT][REDEEM-COUPON] - API FAILURE",String.valueOf(result_code));
                    App.redemptionFailed(this, jObj.optString("result_message"));

                } else {

                    Log.d ("[SHT][REDEEM-COUPON]", "API SUCCEEDED");
                    if (pd != null) {
                        pd.dismiss();
                    }

                    // These are stored in fields so the Runnable can read them. A missing key
                    // throws JSONException, which is caught below, so nothing is saved and the
                    // user is told.
                    serial = jObj.getString("serial");
                    redemptionNext = jObj.getString("redemption_next");


                  // saveSerial changes views, so it must run on the UI thread. It reads the fields
                  // when it runs, after they are set above.
                  runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          saveSerial(serial, redemptionNext);
                      }
                  });

                }
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            // Network errors, unparsable replies and missing keys all end here with the same retry
            // message.
            App.redemptionFailed(this, "The redemption could not be sent, please try again.");
        }

    }

    /**
     * Writes the server's next redemption date and today's date to the local store. That stored
     * next date is what onCreate later parses as yyyy-MM-dd or matches against "NEVER". The button
     * and message are then updated to show the redeemed state.
     */
    public void saveSerial(String serial, String redemption_next)
    {
        Intent intent = getIntent();
        CouponOperations CO = new CouponOperations(App.context);
        int coupon_id = intent.getIntExtra("coupon_id", 0);

        Coupon redeem_coupon = CO.getCouponByID(coupon_id);

        System.out.println("[SHT] [COUPON-VIEW-ACTIVITY] [SAVE-SERIAL] Redemption_next " + redemption_next);

        // Stored in yyyy-MM-dd, the same format onCreate uses for dates. The variable is reused
        // further down for the MM/dd/yyyy button text.
        String strTodaysDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();

        CO.markCouponRedeemed(coupon_id, redemption_next, strTodaysDate);
        TextView redeem_message = (TextView) findViewById(R.id.redeem_message);
        if (redeem_coupon.getRedemption_frequency().equals("daily"))
        {
            redeem_message.setText("Redeem Once a Day");
        }
        else if (redeem_coupon.getRedemption_frequency().equals("weekly"))
        {
            redeem_message.setText("Redeem Once a Week");
        }
        else if (redeem_coupon.getRedemption_frequency().equals("monthly"))
        {
            redeem_message.setText("Redeem Once a Month");
        }
        else if (redeem_coupon.getRedemption_frequency().equals("one_time"))
        {
            redeem_message.setText("One Time Offer Already Used");
        }

        strTodaysDate = DateFormat.format("MM/dd/yyyy", new Date()).toString();
        Button redeem_button = (Button)findViewById(R.id.redeem_button);
        redeem_button.setText("Redeemed " + strTodaysDate);
        redeem_button.setEnabled(false);
        redeem_button.setBackgroundColor(Color.RED);

    }

//------
//------             Redemption ASYNC

    private class redemptionASYNC extends AsyncTask<String,Void,String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // When syncing is not allowed no request is made and nothing is saved. The redeemed
            // dialog and button from redemptionMessage have already been shown.
            if (App.sync_allowed)
            {
                redeemCoupon();  // redeem with API, and mark redeem in database as well.
            }



            return "done";
        }

        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(String result)
        {

            // Errors from dismiss are swallowed so that finishing the task never throws.
            if (pd != null) {
                try {
                    pd.dismiss();
                }
                catch (Exception e)
                {
                    // ignore the catch.. non-issue
                }

            }
            super.onPostExecute(result);
        }

    }


}
