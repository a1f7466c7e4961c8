package com.dalvolix.com.dalvolix.rerewards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Shows one web page in a WebView, with an optional title.
 */
public class BrowserActivity extends Activity {
    private WebView webView ;

    /**
     * The deprecation suppression covers setPluginState below.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        Log.d("[SHT][BROWSER] ","Browser Activity is going");
        webView = (WebView) findViewById(R.id.browser);
        Intent intent = getIntent();



        // Taken from the "url" extra when present, otherwise from App.g_browserURL.
        String url = null;

        // Set the title
        this.setTitle( "Browser" );

        // Get the Bundle from the Intent
        Bundle extras = intent.getExtras();

        // Check to see if we actually have extras
        if( extras != null ) {

            // See if the extras contains the key "url"
            if( extras.containsKey( "url" ) ) {
                // If so, get the value associated with that key and place it in
                // the String variable to be used later.
                url = intent.getStringExtra( "url" );
            }

            // See if the extras contains the key "title"
            if( extras.containsKey( "title" ) ) {
                // If so, use its value as the activity title.
                this.setTitle( intent.getStringExtra( "title" ) );
            }
        }

        if(url == null){

            url = App.g_browserURL;

        }

        Log.d("[SHT][BROWSER] URL",url);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView = (WebView) findViewById(R.id.browser);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);//if on plugins start and work else - no plugin support
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript runs, but pages may not open windows on their own or use multiple windows.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setSupportZoom(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);


        // loadUrl returns at once and loads asynchronously, so the toast below appears while the
        // page is still loading.
        webView.loadUrl(url);

        Answers.getInstance().logCustom(new CustomEvent("Browser Tab"));

        Toast.makeText(this, "Loading page...", Toast.LENGTH_LONG).show();

    }


}
