package com.dalvolix.com.dalvolix.rerewards;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Cursor-backed adapter for search results. CursorAdapter requires the cursor to include an "_id"
 * column.
 */
public class SearchAdapter extends CursorAdapter {

    private ArrayList<Coupon> items;

    public SearchAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        items = items;
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView attaches each row itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_list_item, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView tvName = (TextView) view.findViewById(R.id.vendor_name);
        TextView tvListing = (TextView) view.findViewById(R.id.offer);
        TextView tvDistance = (TextView) view.findViewById(R.id.distance);

        // Extract properties from cursor
        final String vendor_name = cursor.getString(cursor.getColumnIndex("_vendor_name"));
        String listing = cursor.getString(cursor.getColumnIndex("_listing"));
        String distance = cursor.getString(cursor.getColumnIndex("_distance"));

        //get the base location of the app's directory + filename
        final String fileName = cursor.getString(cursor.getColumnIndex("_mini_logo_filename"));
        // Logo files are looked up by bare file name, directly under the app's data directory.
        final File imgFile = new File("/data/data/com.dalvolix.com.dalvolix.rerewards/" + fileName);

        // Populate fields with extracted properties
        tvName.setText(vendor_name);
        tvListing.setText(listing);
        // Distance is shown as stored, with a unit appended, so "2.5" becomes "2.5 Miles".
        tvDistance.setText(distance + " Miles");


        // With no logo file the ImageView is cleared, so a recycled row does not keep the previous
        // vendor's image.
        if(imgFile.exists()){
            Log.d("[SHT][SEARCH-LIST-ADAPTER]", " found logo " + fileName);
            final Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            final ImageView myImage = (ImageView)view.findViewById(R.id.logo);
            myImage.setImageBitmap(myBitmap);

        } else {
            Log.d("[SHT][SEARCH-LIST-ADAPTER]", " did not find logo " + fileName);
            ((ImageView) view.findViewById(R.id.logo)).setImageDrawable(null);
        }

    }


}
