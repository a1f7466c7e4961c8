package com.dalvolix.com.dalvolix.rerewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Last wizard step. The user either keeps the switch on to use geolocation or turns it off and
 * types a zip code.
 */
public class SetupWizardLocation extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard_location);

        // reset sync to initiate when on wizard
        App.sync_occurred = false;

        setTitle("Welcome!");

        // get ahold of the location label view
        TextView lblZipCode = (TextView) findViewById(R.id.lblZipCode);
        EditText txtZipCode = (EditText) findViewById(R.id.txtZipCode);
        // The zip fields start hidden. They only appear once the switch is turned off, because the
        // listener fires on changes, not on the initial state.
        lblZipCode.setVisibility(View.INVISIBLE);
        txtZipCode.setVisibility(View.INVISIBLE);
        // get ahold of the location switch
        Switch swtLocationMode = (Switch) findViewById(R.id.swtLocationMode);
        // Attach a listener to check for changes in state
        swtLocationMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // get the zip code label and type zip code box
                TextView lblZipCodeMessage = (TextView) findViewById(R.id.lblZipCodeMessage);
                TextView lblZipCode = (TextView) findViewById(R.id.lblZipCode);
                EditText txtZipCode = (EditText) findViewById(R.id.txtZipCode);

                if(isChecked)
                {
                    System.out.println("Switch is ON");
                    lblZipCode.setVisibility(View.INVISIBLE);
                    txtZipCode.setVisibility(View.INVISIBLE);

                }else{
                    System.out.println("Switch is currently OFF");
                    lblZipCode.setVisibility(View.VISIBLE);
                    txtZipCode.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setup_wizard_location, menu);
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
     * The wizard closes only on accepted input; on an error it stays open behind the alert.
     */
    public void btnFinish(View view){

        // get ahold of the location switch
        Switch swtLocationMode = (Switch) findViewById(R.id.swtLocationMode);

        // Geolocation mode clears any stored zip code and stores default radii as strings:
        // notifyRadius "300 ft", syncRadius "10".
        if(swtLocationMode.isChecked()){
            // use geolocation: no zip code stored
            App.putPrefString("zipcode", "", App.context);
            App.putPrefString("notifyRadius","300 ft", App.context);
            App.putPrefString("syncRadius","10",App.context);
            // setup wizard is now at the end!
            finish();
        } else {

            // use the manual zip code
            EditText txtZipCode = (EditText) findViewById(R.id.txtZipCode);

            // require a zip code if not using preferences
            if(txtZipCode.getText().length() == 5){
                // close on success
                App.putPrefString("zipcode", txtZipCode.getText().toString(), App.context);
                finish();
            } else {
                // Empty and short entries get different messages. An entry longer than five
                // characters matches neither branch, so no alert shows and the screen stays open.
                if(txtZipCode.getText().length() == 0){
                    new AlertDialog.Builder(this)
                            .setTitle("Zip Code")
                            .setMessage("You must enter a zip code")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // do nothing
                                }})
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else if(txtZipCode.getText().length() < 5){
                    new AlertDialog.Builder(this)
                            .setTitle("Zip Code")
                            .setMessage("You must enter a valid zip code")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // do nothing
                                }})
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

        }

    }
}
