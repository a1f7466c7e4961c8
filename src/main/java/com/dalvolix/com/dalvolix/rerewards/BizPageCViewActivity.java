/*
 * Shows one coupon's vendor page. onCreate loads the coupon named by the "coupon_id" intent extra,
 * calls TapOperations.recordVendorTap, fills the text views, shows or hides six link images, loads
 * the logo from app storage, and sets the redeem button from redemption_next and
 * redemption_frequency. A Timer started from onCreate calls nextSlide every five seconds to cycle
 * through five slider images, and onStop cancels it. Tapping redeem marks the button at once
 * through redemptionMessage, then redemptionASYNC runs redeemCoupon off the UI thread. On success,
 * redeemCoupon posts saveSerial to the UI thread, which stores the result through CouponOperations
 * and shows the serial.
 */
package com.dalvolix.com.dalvolix.rerewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class BizPageCViewActivity extends Activity {

    /**
     * Created by startSlider and cancelled by stopTimer from onStop. It stays null until
     * startSlider runs.
     */
    Timer timer;
    private List<String> images = new ArrayList<String>();
    Random random = new Random();
    /**
     * Index of the next slider slot, from 0 to 4. nextSlide wraps it back to 0 once it passes 4
     * and increments it after every tick, whatever happened to the image.
     */
    private int slider_position = 0;
    /**
     * Loaded once in onCreate and read later by startSlider, by nextSlide on the timer thread and
     * by the link_N_button handlers. redeemCoupon loads its own local copy instead.
     */
    private Coupon coupon = null;
    /**
     * Assigned in onCreate before startSlider. It is only touched inside the Runnable that
     * nextSlide posts to the UI thread.
     */
    private ImageView slider = null;
    /**
     * Full path of the slide to show. nextSlide writes it on the timer thread, and the posted
     * Runnable reads it later on the UI thread, so the Runnable decodes whatever path the field
     * holds when it runs.
     */
    String filename = null;

    ProgressDialog pd = null;

    /**
     * Everything runs inside one try block, so an exception at any step from the coupon lookup
     * onward is logged at the end. Views filled before that step keep their values, and later ones
     * keep their layout defaults, including the slider if startSlider was not reached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Log.d("[SHT][BIZ-PAGE]","[onCreate] started");
            setContentView(R.layout.activity_biz_page_cview);

            Intent intent = getIntent();
            Log.d("[SHT][BIZ-PAGE]","[onCreate] get coupon_id");
            // Defaults to 0 when the extra is absent. redeemCoupon and saveSerial read this same
            // extra again rather than using the coupon field.
            int coupon_id = intent.getIntExtra("coupon_id", 0);
            coupon = new CouponOperations(this).getCouponByID(coupon_id);
            // Runs before any view is filled, so it still happens when a later step in onCreate
            // throws.
            new TapOperations(this).recordVendorTap(coupon.getVendor_id());

            slider = (ImageView) findViewById(R.id.slider);
            // Needs both coupon and slider assigned, so it must stay after these lines. Its first
            // tick runs at once on the timer thread.
            startSlider();

            System.out.println("[SHT][BIZ-PAGE] after get coupon by ID");
            setTitle(coupon.getVendor_name());
            String offer = coupon.getOffer();
            ((TextView) findViewById(R.id.offer_text)).setText(offer);
            String disclaimer = coupon.getDisclaimer();
            ((TextView) findViewById(R.id.offer_disclaimer)).setText(disclaimer);
            String address = coupon.getVendor_address();
            ((TextView) findViewById(R.id.address)).setText(address);
            String phone = coupon.getVendor_phone();
            ((TextView) findViewById(R.id.phone)).setText(phone);
            String web_link = coupon.getVendor_website();
            ((TextView) findViewById(R.id.web_link)).setText(web_link);
            String hours = coupon.getVendor_hours();
            ((TextView) findViewById(R.id.hours)).setText(hours);
            String description = coupon.getBusiness_description();
            ((TextView) findViewById(R.id.description)).setText(description);

            ImageView link_1_image = (ImageView) findViewById(R.id.link_1);
            ImageView link_2_image = (ImageView) findViewById(R.id.link_2);
            ImageView link_3_image = (ImageView) findViewById(R.id.link_3);
            ImageView link_4_image = (ImageView) findViewById(R.id.link_4);
            ImageView link_5_image = (ImageView) findViewById(R.id.link_5);
            ImageView link_6_image = (ImageView) findViewById(R.id.link_6);

            System.out.println("[SHT][BIZ-PAGE] LINK 1 : " + coupon.getLink_1_url());
            System.out.println("[SHT][BIZ-PAGE] LINK 2 : " + coupon.getLink_2_url());
            System.out.println("[SHT][BIZ-PAGE] LINK 3 : " + coupon.getLink_3_url());
            System.out.println("[SHT][BIZ-PAGE] LINK 4 : " + coupon.getLink_4_url());
            System.out.println("[SHT][BIZ-PAGE] LINK 5 : " + coupon.getLink_5_url());
            System.out.println("[SHT][BIZ-PAGE] LINK 6 : " + coupon.getLink_6_url());

            System.out.println("[SHT][BIZ-PAGE] LINK 1 IMAGE : /data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_1_image_filename());
            System.out.println("[SHT][BIZ-PAGE] LINK 2 IMAGE : /data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_2_image_filename());
            System.out.println("[SHT][BIZ-PAGE] LINK 3 IMAGE : /data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_3_image_filename());
            System.out.println("[SHT][BIZ-PAGE] LINK 4 IMAGE : /data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_4_image_filename());
            System.out.println("[SHT][BIZ-PAGE] LINK 5 IMAGE : /data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_5_image_filename());
            System.out.println("[SHT][BIZ-PAGE] LINK 6 IMAGE : /data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_6_image_filename());

            // A link is hidden when its URL is the literal string "false" or empty. Otherwise its
            // image is decoded from link_N_image_filename in the app's data directory; a missing
            // file makes decodeFile return null, so the view stays visible with no image. Links 2
            // to 6 repeat this rule.
            if((coupon.getLink_1_url().equals("false"))|| (coupon.getLink_1_url().isEmpty())){
                link_1_image.setVisibility(View.GONE);
                System.out.println("[SHT][BIZ-PAGE] LINK 1 : HIDING");
            }else{
                System.out.println("[SHT][BIZ-PAGE] LINK 1 : LOADING");
                File link_1_imgFile = new File("/data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_1_image_filename());
                Bitmap myBitmap = BitmapFactory.decodeFile(link_1_imgFile.getAbsolutePath());
                link_1_image.setImageBitmap(myBitmap);
            }

            if((coupon.getLink_2_url().equals("false"))|| (coupon.getLink_2_url().isEmpty())){
                link_2_image.setVisibility(View.GONE);
            }else{
                File link_2_imgFile = new File("/data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_2_image_filename());
                Bitmap myBitmap = BitmapFactory.decodeFile(link_2_imgFile.getAbsolutePath());
                link_2_image.setImageBitmap(myBitmap);
            }

            if((coupon.getLink_3_url().equals("false"))|| (coupon.getLink_3_url().isEmpty())){
                link_3_image.setVisibility(View.GONE);
            }else{
                File link_3_imgFile = new File("/data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_3_image_filename());
                Bitmap myBitmap = BitmapFactory.decodeFile(link_3_imgFile.getAbsolutePath());
                link_3_image.setImageBitmap(myBitmap);
            }

            if((coupon.getLink_4_url().equals("false"))|| (coupon.getLink_4_url().isEmpty())){
                link_4_image.setVisibility(View.GONE);
            }else{
                File link_4_imgFile = new File("/data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_4_image_filename());
                Bitmap myBitmap = BitmapFactory.decodeFile(link_4_imgFile.getAbsolutePath());
                link_4_image.setImageBitmap(myBitmap);
            }

            if((coupon.getLink_5_url().equals("false"))|| (coupon.getLink_5_url().isEmpty())){
                link_5_image.setVisibility(View.GONE);
            }else{
                File link_5_imgFile = new File("/data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_5_image_filename());
                Bitmap myBitmap = BitmapFactory.decodeFile(link_5_imgFile.getAbsolutePath());
                link_5_image.setImageBitmap(myBitmap);
            }

            if((coupon.getLink_6_url().equals("false"))|| (coupon.getLink_6_url().isEmpty())){
                link_6_image.setVisibility(View.GONE);
            }else{
                File link_6_imgFile = new File("/data/data/com.dalvolix.com.dalvolix.rerewards/" + coupon.getLink_6_image_filename());
                Bitmap myBitmap = BitmapFactory.decodeFile(link_6_imgFile.getAbsolutePath());
                link_6_image.setImageBitmap(myBitmap);
            }


            String logo = coupon.getFull_logo_filename();
            // The stored logo value may be a full cache URL. Stripping the fixed prefix leaves the
            // bare name, so that prefix followed by "logo.png" becomes "logo.png", which is then
            // looked up in the app's data directory.
            logo = logo.replace("http://www.vendor-site.example/wp-content/logo-cache/", "");
            File logo_file =  new File("/data/data/com.dalvolix.com.dalvolix.rerewards/" + logo);

            // Unlike the link images, the logo is decoded only when its file exists. Otherwise the
            // logo view keeps its layout content.
            if(logo_file.exists()) {

                Log.d("[SHT][BIZ-PAGE-VIEW-ACTIVITY]", " found logo " + logo);

                Bitmap myBitmap = BitmapFactory.decodeFile(logo_file.getAbsolutePath());

                ImageView logo_img = (ImageView) findViewById(R.id.logo);
                logo_img.setImageBitmap(myBitmap);

            } else {
                Log.d("[SHT][BIZ-PAGE-VIEW-ACTIVITY]", " DID NOT find logo " + logo);
            }

            String redeemed_status = coupon.getRedeemed();
            Log.d("[SHT][BIZ-PAGE-VIEW-ACTIVITY]"," REDEMPTION STATUS " + redeemed_status);

            // today is formatted as MM/dd/yyyy and then parsed back by sdf_myFormat, so the
            // comparison below sees midnight today rather than the current time. When
            // redemption_next is today's date, both values parse to the same midnight, compareTo
            // returns 0, and redemption counts as open.
            String today = DateFormat.format("MM/dd/yyyy", new Date()).toString();

            Button redeem_button = (Button) findViewById(R.id.redeem_button);
            TextView redeem_message = (TextView) findViewById(R.id.redeem_message);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf_myFormat = new SimpleDateFormat("MM/dd/yyyy");
            // NEVER, matched in any letter case, disables the button and skips date parsing
            // entirely. The redeem message keeps its layout text.
            if(coupon.getRedemption_next().equalsIgnoreCase("NEVER")){
                redeem_button.setText("No longer redeemable");
                redeem_button.setEnabled(false);
            } else {
                try {
                    // Redemption is open when today is on or after redemption_next, which is parsed
                    // as yyyy-MM-dd. A frequency other than the four listed leaves the message
                    // unchanged.
                    if (sdf_myFormat.parse(today).compareTo(sdf.parse(coupon.getRedemption_next())) >= 0) {
                        if(coupon.getRedemption_frequency().equals("daily")) {
                            redeem_message.setText("Daily Offer");
                        }else if(coupon.getRedemption_frequency().equals("weekly")) {
                            redeem_message.setText("Weekly Offer");
                        }else if(coupon.getRedemption_frequency().equals("monthly")) {
                            redeem_message.setText("Monthly Offer");
                        }else if(coupon.getRedemption_frequency().equals("one_time")) {
                            redeem_message.setText("1-Time Use Offer");
                        }
                    } else {
                        // The next date is shown reformatted, so a yyyy-MM-dd value appears on the
                        // button as MM/dd/yyyy.
                        redeem_button.setText("Redeem again " + sdf_myFormat.format(sdf.parse(coupon.getRedemption_next())));
                        redeem_button.setEnabled(false);

                        if(coupon.getRedemption_frequency().equals("daily")) {
                            redeem_message.setText("Redeem Once a Day");
                        }else if(coupon.getRedemption_frequency().equals("weekly")) {
                            redeem_message.setText("Redeem Once a Week");
                        }else if(coupon.getRedemption_frequency().equals("monthly")) {
                            redeem_message.setText("Redeem Once a Month");
                        }else if(coupon.getRedemption_frequency().equals("one_time")) {
                            redeem_message.setText("One Time Offer Already Used");
                        }

                    }
                } catch (Exception e) {
                    // A redemption_next that is neither NEVER nor parseable as yyyy-MM-dd ends up
                    // here before any setEnabled call. The button stays enabled with its layout
                    // text.
                    System.out.println("[SHT][COUPON-VIEW] DATE PARSE EXCEPTION : " + e.toString());
                }
            }

            Integer.parseInt(new CouponOperations(this).getCouponByID(intent.getIntExtra("coupon_id", 0)).getCoupon_id());

            // do analytics
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(coupon.getVendor_name().toString() + " - " + coupon.getOffer().toString())
                    .putContentType("Offer")
                    .putContentId(coupon.getCoupon_id())
                    .putCustomAttribute("Coupon Category", coupon.getCategory().toString()));
        } catch (Exception e) {
            // Only the localized message is logged, not the stack trace.
            Log.e("[SHT][BIZ-PAGE]","EXCEPTION with onCreate: " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.biz_page_cview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when onCreate failed before startSlider assigned the timer. A cancelled Timer
     * cannot be rescheduled, and startSlider is only called from onCreate, so the slider stays
     * still if the activity returns after onStop.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Logs the five slider filenames, which needs coupon already set, and then creates a new
     * Timer. The TimerTask runs on the Timer's own background thread, and each run advances one
     * slot.
     */
    public void startSlider() {

        System.out.println("[SHT][BIZ-PAGE-SLIDER] 1: " + coupon.getSlider_1_image_filename());
        System.out.println("[SHT][BIZ-PAGE-SLIDER] 2: " + coupon.getSlider_2_image_filename());
        System.out.println("[SHT][BIZ-PAGE-SLIDER] 3: " + coupon.getSlider_3_image_filename());
        System.out.println("[SHT][BIZ-PAGE-SLIDER] 4: " + coupon.getSlider_4_image_filename());
        System.out.println("[SHT][BIZ-PAGE-SLIDER] 5: " + coupon.getSlider_5_image_filename());

        timer = new Timer();
        TimerTask aTimerTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer thread; nextSlide posts the image update to the UI thread.
                nextSlide();
            }
        };
        // A delay of 0 shows the first slide right away. The 5000 ms period gives each slot five
        // seconds, so a full pass over the five slots takes 25 seconds.
        timer.schedule(aTimerTask, 0, 5000);
    }

    /**
     * Called from the timer task. Picks at most one filename by slider_position, checks that it
     * exists with App.fileExists, then posts the decode and display to the UI thread, because
     * views may only be changed there.
     */
    public void nextSlide(){

        // Wraps before use rather than after the increment, so the position read below is always 0
        // to 4. After the fifth tick the field holds 5, and it becomes 0 here.
        if(slider_position > 4){
            slider_position = 0;
        }

        System.out.println("[SHT][BIZ-PAGE-SLIDER-NEXT-SLIDE] Slider Position: " + slider_position);

        String filename_to_show = null;

        // A slot is used only when its filename is non-empty and not the literal "false". The five
        // tests check different positions, so at most one of them matches.
        if(slider_position == 0 && !coupon.getSlider_1_image_filename().isEmpty() && !coupon.getSlider_1_image_filename().equals("false")){
            filename_to_show = coupon.getSlider_1_image_filename();

        }
        if(slider_position == 1 && !coupon.getSlider_2_image_filename().isEmpty() && !coupon.getSlider_2_image_filename().equals("false")){
            filename_to_show = coupon.getSlider_2_image_filename();

        }
        if(slider_position == 2 && !coupon.getSlider_3_image_filename().isEmpty() && !coupon.getSlider_3_image_filename().equals("false")){
            filename_to_show = coupon.getSlider_3_image_filename();

        }
        if(slider_position == 3 && !coupon.getSlider_4_image_filename().isEmpty() && !coupon.getSlider_4_image_filename().equals("false")){
            filename_to_show = coupon.getSlider_4_image_filename();

        }
        if(slider_position == 4 && !coupon.getSlider_5_image_filename().isEmpty() && !coupon.getSlider_5_image_filename().equals("false")){
            filename_to_show = coupon.getSlider_5_image_filename();
        }

        try {
            if(filename_to_show.isEmpty()){
                System.out.println("[SHT][BIZ-PAGE-SLIDER-NEXT-SLIDE] Graphic IS EMPTY");
            } else {

                System.out.println("[SHT][BIZ-PAGE-SLIDER-NEXT-SLIDE] Graphic: " + filename_to_show);

                // The field gets the full path under the app's data directory, while
                // App.fileExists is given the bare name.
                filename = "/data/data/com.dalvolix.com.dalvolix.rerewards/" + filename_to_show;


                if (App.fileExists(filename_to_show)) {


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap myBitmap = BitmapFactory.decodeFile(new File(filename).getAbsolutePath());

                            slider.setImageBitmap(myBitmap);
                        }
                    });
                } else {
                    System.out.println("[SHT][BIZ-PAGE-SLIDER-NEXT-SLIDE] File does not exist " + filename);

                }
            }
        } catch (Exception e){
            System.out.println("[SHT][BIZ-PAGE-SLIDER-NEXT-SLIDE] EXCEPTION: " + e.getLocalizedMessage());
        }

        // Advances even when the slot was skipped or failed. A skipped slot therefore leaves the
        // previous image showing for that five-second tick.
        slider_position++;

    }

    /**
     * Builds a geo: URI with coordinates 0,0 and a q= search for the address text shown on the
     * page. Uri.encode escapes the text, turning spaces into %20 and commas into %2C.
     */
    public final void mapAddress(View view) {
        Log.d("[SHT][BIZ-PAGE-VIEW-ACTIVITY][MAP-ADDRESS]","clicked");

        TextView address_txt = (TextView) findViewById(R.id.address);

        String uri = "geo:0,0?q=" + Uri.encode(address_txt.getText().toString());
        Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        startActivity(mapsIntent);
    }

    /**
     * Parses the displayed website text exactly as onCreate set it, with no scheme added.
     */
    public final void webLink(View view) {
        Log.d("[SHT][BIZ-PAGE-VIEW-ACTIVITY][WEB-LINK]","clicked");

        TextView weblink_txt = (TextView) findViewById(R.id.web_link);



        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(weblink_txt.getText().toString()));

        startActivity(browserIntent);
    }

    /**
     * redemptionMessage disables the button and shows a dialog before the request in
     * redemptionASYNC has been answered.
     */
    public void redeemCouponButton(View view) {
        Log.d("[SHT][BIZ-PAGE-VIEW-ACTIVITY][REDEEM-COUPON]","clicked");
        redemptionMessage();
        new redemptionASYNC().execute();
    }

    /**
     * Reads the vendor name from the activity title and the offer from its TextView, both set in
     * onCreate. This dialog has no serial, unlike the one saveSerial shows after the server
     * succeeds.
     */
    public void redemptionMessage(){
        String redemption_date = DateFormat.format("MM/dd/yyyy", new Date()).toString();

        Button redeem_button = (Button) findViewById(R.id.redeem_button);
        redeem_button.setText("Redeemed");
        redeem_button.setEnabled(false);
        redeem_button.setBackgroundColor(Color.RED);

        String vendor_name = getTitle().toString();
        String offer = ((TextView) findViewById(R.id.offer_text)).getText().toString();

        TextView redeem_message = (TextView) findViewById(R.id.redeem_message);
        redeem_message.setText("Reedem once per day");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView tv = new TextView(this);
        tv.setText("REDEEMED \n\n " + vendor_name + "\n\n " + offer + " \n\n Today's Date: " + redemption_date);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(tv);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.show();

    }

    /**
     * Runs on the AsyncTask worker thread. It reloads the coupon by the intent extra, posts a JSON
     * body to App.strAPIURL and reads a JSON reply. Every failure, including network errors,
     * unparseable replies and missing keys, reaches the single catch at the end.
     */
    public void redeemCoupon()  {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            Intent intent = getIntent();
            CouponOperations couponOperations = new CouponOperations(this);
            Coupon coupon = couponOperations.getCouponByID(intent.getIntExtra("coupon_id", 0));
            Integer.parseInt(coupon.getCoupon_id());

            HttpClient client = new DefaultHttpClient();

            String strURL = App.strAPIURL;
            HttpPost post = new HttpPost(strURL);


            JSONObject jo = new JSONObject();
            // On a fresh JSONObject, accumulate just puts each key once; a key repeated with
            // accumulate would turn into an array.
            jo.accumulate("api_key", App.API_KEY);
            jo.accumulate("device_key", App.getDeviceKey());
            // Sends the "PIN" preference value alongside the device key.
            jo.accumulate("pin", App.getPrefString("PIN", BizPageCViewActivity.this));
            jo.accumulate("request", "redeem_coupon");

            jo.accumulate("coupon_id", coupon.getCoupon_id());
            jo.accumulate("vendor_id", coupon.getVendor_id());

            String json = jo.toString();

            StringEntity entity = new StringEntity(json);

            post.setEntity(entity);

            post.setHeader("Accept", "application/json");
            // The Content-type header marks the body as JSON.
            post.setHeader("Content-type", "application/json");

            InputStream inputStream = null;
            String result = "";
            HttpResponse response = client.execute(post);
            HttpEntity entity2 = response.getEntity();

            // When getContent gives null, the block below is skipped, and the user sees neither a
            // success dialog nor a failure message.
            inputStream = entity2.getContent();
            // convert inputstream to string

            if (inputStream != null) {

                result = App.convertInputStreamToString(inputStream);
                Log.d("[SHT][REDEEM-COUPON] - JSON DATA STREAM: ",result);

                JSONObject json2 = new JSONObject(result);
                // A reply without result_code throws here, and the user gets the generic retry
                // text rather than the server's message.
                int result_code = json2.getInt("result_code");


                // result_code comes from the JSON body, not the HTTP status. 200 or below counts
                // as success, so 200 saves the serial and 201 is a failure that the user is told of.
                if(result_code > 200) {
                    Log.d("[SHT][REDEEM-COUPON] - API FAILURE",String.valueOf(result_code));
                    // optString returns an empty string when result_message is absent, so
                    // redemptionFailed still receives a string.
                    App.redemptionFailed(this, json2.optString("result_message"));
                } else {

                    Log.d("[SHT][REDEEM-COUPON]","API SUCCEEDED");

                    // Both keys are required on success. A missing one throws JSONException,
                    // caught below, and the coupon is not marked redeemed; the user is told.
                    final String returned_serial = json2.getString("serial");
                    final String returned_redemption_next = json2.getString("redemption_next");
                    // saveSerial shows a dialog and updates views, so it has to run on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saveSerial(returned_serial, returned_redemption_next);
                        }
                    });
                }
            }

        } catch (Exception e) {
            // Only the exception text is printed, and the user sees a fixed retry message.
            System.out.println(e.toString());
            App.redemptionFailed(this, "The redemption could not be sent, please try again.");
        }


    }

    /**
     * Runs on the UI thread. Stores the redemption with today's date as yyyy-MM-dd and the
     * server's next date as received, then shows the serial in a dialog and stamps the button with
     * today's date as MM/dd/yyyy.
     */
    public void saveSerial(String serial, String redemption_next_date){

        CouponOperations couponOperations = new CouponOperations(App.context);

        Intent intent = getIntent();
        int coupon_id = intent.getIntExtra("coupon_id", 0);

        String redemption_date_display = DateFormat.format("MM/dd/yyyy", new Date()).toString();
        String redemption_date = DateFormat.format("yyyy-MM-dd", new Date()).toString();

        // The coupon id comes from the intent extra and defaults to 0, as it does in onCreate.
        couponOperations.markCouponRedeemed(coupon_id, redemption_next_date, redemption_date);

        String vendor_name = getTitle().toString();
        String offer = ((TextView) findViewById(R.id.offer_text)).getText().toString();



        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView tv = new TextView(this);
        tv.setText("REDEEMED \n\n " + vendor_name + "\n\n " + offer + " \n\n Today's Date: " + redemption_date_display + " \n Serial Number: " + serial);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(tv);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.show();

        Button redeem_button = (Button) findViewById(R.id.redeem_button);
        redeem_button.setText("Redeemed " + redemption_date_display);
        redeem_button.setEnabled(false);
        redeem_button.setBackgroundColor(Color.RED);
    }

    /**
     * Opens the raw link_1 URL from the coupon field set in onCreate. The handlers for links 2 to
     * 6 below work the same way.
     */
    public void link_1_button(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.getLink_1_url()));
        startActivity(browserIntent);
    }

    public void link_2_button(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.getLink_2_url()));
        startActivity(browserIntent);
    }

    public void link_3_button(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.getLink_3_url()));
        startActivity(browserIntent);
    }

    public void link_4_button(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.getLink_4_url()));
        startActivity(browserIntent);
    }

    public void link_5_button(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.getLink_5_url()));
        startActivity(browserIntent);
    }

    public void link_6_button(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.getLink_6_url()));
        startActivity(browserIntent);
    }

    /**
     * Moves redeemCoupon off the UI thread. Both branches of doInBackground return "done".
     */
    private class redemptionASYNC extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

            // When App.sync_allowed is false, nothing is sent, although redemptionMessage has
            // already shown the button as redeemed.
            if (App.sync_allowed) {
                redeemCoupon();

                return "done";
            } else {
                return "done";
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            if (pd != null) {
                try {
                    pd.dismiss();
                } catch(Exception e){

                }
            }

            super.onPostExecute(result);
        }


    }

    /**
     * Stops the slide timer when the page leaves the screen, so its thread stops decoding images
     * and posting them to the activity.
     */
    @Override
    public void onStop(){
        stopTimer();
        super.onStop();
    }

}
