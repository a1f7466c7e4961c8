package com.dalvolix.com.dalvolix.rerewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PromoCodeActivity extends Activity {
	private static Context mContext;
	private static String result_message;
	private static int result_code;
	AlertDialog ad;
	ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promo_code);

		TextView textView_promocode_prompt = (TextView)findViewById(R.id.lblPromoCodePrompt);
		EditText editText_promo_code = (EditText)findViewById(R.id.txtPromoCode);
		
		// A missing pref makes toString throw, and the field is left empty.
		try {
			editText_promo_code.setText(App.getPrefString("promo_code",App.context).toString());
		} catch (Exception e) {
			editText_promo_code.setText("");
		}
		
		textView_promocode_prompt.setText("Enter your Promo Code below.  Replace and click update to enter a new Promo Code.");
		
		setTitle("Update Promo Code");
		
	}
	
	public void btnUpdate(View view) {
		
		Log.d("[SHT][CHANGE-PROMO]","Update tapped");
		
		//show spinner, it will be closed on response
		showMessage("Verifying promo code");
		
		//1. get the promo code entered by the user
		EditText editText_promo_code = (EditText)findViewById(R.id.txtPromoCode);
		
		final String code = editText_promo_code.getText().toString();
		
		// The request runs on its own thread; its answers are shown on the UI thread.
		new Thread() {
			public void run() {
				SystemClock.sleep(500);
			
				verify_promo_code(code); //pass the code in so it gets saved in the pref
			}
		}.start();
		
	}
	
	private void showMessage(final String message) {
		try {
			// The dialog is built on its own thread with its own Looper. Looper.loop keeps that
			// thread running to service the dialog.
			Thread t = new Thread() {
				public void run() {
					Looper.prepare(); // added this into avoid the exception
										// "Can't creat handler inside thread
										// that has not called looper.prepare()"
					pd = new ProgressDialog(PromoCodeActivity.this);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.setCancelable(false);
					pd.setTitle("Please Wait");
					pd.setMessage(message);
					pd.show();
					Looper.loop();
				}

			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * pd is assigned on the thread started by showMessage, not on the caller's thread.
	 */
	private void hideMessage() {
		pd.dismiss();
	}
	
	private void verify_promo_code(String promo_code) {

		//first get post from prefs
		String pin = App.getPrefString("PIN", App.context);

		//set thread busy flag
		App.reg_happening = true;
		
		// permitAll lets the HTTP call below run on the calling thread without StrictMode
		// raising an error.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		try {

			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httpost = new HttpPost(App.strAPIURL);

			// build jsonObject
			JSONObject jsonObject = new JSONObject();

			// api auth information
			jsonObject.accumulate("api_key", "YOUR_API_KEY");
			jsonObject.accumulate("request", "promo_code_change");

			// request values
			jsonObject.accumulate("pin", pin);
			jsonObject.accumulate("promo_code", promo_code);

			// convert JSONObject to JSON to String
			String json = jsonObject.toString();

			// set json to StringEntity
			StringEntity se = new StringEntity(json);

			// Set httpPost Entity
			httpost.setEntity(se);

			// Set some headers to inform server about the type of the content
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");

			// Execute POST request to the given URL
			HttpResponse httpResponse = httpClient.execute(httpost);

			// receive response as inputStream
			InputStream inputStream = httpResponse.getEntity().getContent();

			// convert inputstream to string
			if (inputStream != null) {

				String result = convertInputStreamToString(inputStream);

				Log.d("[SHT][CHANGE-PROMO]", "JSON Response " + result);

				JSONObject jObject;

				String data;

				jObject = new JSONObject(result);

				// A code above 200 is a failure, and 200 or below takes the success branch. A
				// missing key throws into the catch below.
				result_code = jObject.getInt("result_code");

				data = jObject.getString("result_message");

				if (result_code > 200) {

					result_message = data;

					Log.e("[SHT][CHANGE-PROMO]","Promo Code Change Failed :" + result_code + " - " + result_message);
					
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(PromoCodeActivity.this,
									"Verification failed " + result_message, Toast.LENGTH_LONG).show();
						}
					});
					showFailure(result_message);

				} else {

					String result_from;

					// Spaces and colons are removed so a value like "promo_code_change :" still
					// matches.
					result_from = jObject.getString("result_from").replace(" ",
							"");

					result_from = result_from.replace(":", "");

					Log.d("[SHT][CHANGE-PROMO]","Result From " + result_from);

					if (result_from.equals("promo_code_change")) {

						// If end_date_pretty is missing this throws, and the promo code is not
						// saved.
						App.promo_code_end_date = jObject.getString("end_date_pretty");

						Log.d("[SHT][CHANGE-PROMO]", "Set pretty end date to " + App.promo_code_end_date);
						
						App.putPrefString("promo_code", promo_code,
								App.context);
						
						runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(PromoCodeActivity.this)
							    .setTitle("Access Granted")
							    .setMessage("You have free access until " + App.promo_code_end_date)
							    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							        // Confirming dismisses the spinner and closes the screen.
							        public void onClick(DialogInterface dialog, int which) { 
							        	hideMessage();
										//then close the view
										finish();
					        	
							        }
							     })
							    .setIcon(android.R.drawable.ic_dialog_info)
							     .show();
							}
						});
						
					} else {
						// no dialog to close it, so the spinner is closed here
						hideMessage();
					}

					// The value is discarded, but a missing key throws and skips enabling sync.
					jObject.getString("inactive_message");

					// This unlocks the location listener's distance and nearby-offer checks in
					// OfferProxyNotifyService.
					App.sync_allowed = true;

					Log.d("[SHT][CHANGE-PROMO] ", "Saved client inactive message");

					result_message = data;

				}

			} else {
				Log.e("[SHT][CHANGE-PROMO]", "Verify Promo Code Weirdo Error");

			}

		} catch (Exception e) {
			Log.e("[SHT][CHANGE-PROMO]",
					"Verify Promo Code Exception : " + e.getLocalizedMessage());
			// no answer to show, so the user is told here and the spinner closes with the alert
			showFailure(e.getLocalizedMessage());
		}

		// This runs after both success and a caught exception, so the busy flag is always cleared.
		App.reg_happening = false;

	}	
	
	// The failure alert, on the UI thread; its OK closes the spinner.
	private void showFailure(final String reason) {
		runOnUiThread(new Runnable() {
			public void run() {
				//quick popup with the error message
		    	android.app.AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(PromoCodeActivity.this);

				builder.setTitle("Error Updating Promo Code");
				builder.setMessage("Unable to verify promo code for the following reason : " + reason);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	//do nothing other than dismiss dialog and stay on this screen
		                	hideMessage();
		                }                 
	                   }
				);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				AlertDialog alert = builder.create();
				alert.show();					
			}
		});
	}
	
	/**
	 * Lines are joined without separators. An empty body gives "", which fails JSON parsing in the
	 * caller.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();

		return result;

	}	
	
	
}
