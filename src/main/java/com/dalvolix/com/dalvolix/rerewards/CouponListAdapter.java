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

public class CouponListAdapter extends CursorAdapter {

    private ArrayList<Coupon> items;

    // Rows are read from the cursor; items is not filled here.
    public CouponListAdapter (Context context, Cursor cursor) {
        super(context, cursor);
        this.items = items;
    }

    // newView inflates the item view and returns it
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.offer_list_item, parent, false);
    }

    // bindView populates the item view with data
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView tvName = (TextView) view.findViewById(R.id.vendor_name);
        // The cursor must carry a non-null _vendor_name column, since replace is called on it
        // directly.
        String vendor_name = cursor.getString(cursor.getColumnIndex("_vendor_name"));
        // Only the &amp; entity is decoded, so "Bread &amp; Co" becomes "Bread & Co" and other
        // entities show as stored.
        vendor_name = vendor_name.replace("&amp;","&");
        tvName.setText(vendor_name);
        TextView tvOffer = (TextView) view.findViewById(R.id.offer);
        tvOffer.setText(cursor.getString(cursor.getColumnIndex("_listing")));


        // Web-only offers show no distance
        String web_link = cursor.getString(cursor.getColumnIndex("_web_link"));
        // _web_link must be non-null, and an empty string marks an offer with a location. The text
        // is cleared because a recycled view can still hold the previous row's distance.
        if (web_link.length() > 0 )
        {
            TextView tvDistance = (TextView) view.findViewById(R.id.distance);
            tvDistance.setText("");
        }
        else
        {
            TextView tvDistance = (TextView) view.findViewById(R.id.distance);
            String temp_distance = cursor.getString(cursor.getColumnIndex("_distance"));
            // The stored text is appended without rounding, so "2.4" shows as "2.4 Miles".
            tvDistance.setText(temp_distance + " Miles");
        }


        // examine the logo filename
        String logo_filename = cursor.getString(cursor.getColumnIndex("_mini_logo_filename"));
        // Logos are looked up by bare filename in the app's own data directory.
        String filename = "/data/data/com.dalvolix.com.dalvolix.rerewards/" + logo_filename;
        File imgFile = new  File(filename);
        if (imgFile.exists()) {
            Log.d("[SHT][OFFER-LIST-ADAPTER]", " found logo " + logo_filename);
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            ImageView myImage = (ImageView) view.findViewById(R.id.logo);
            myImage.setImageBitmap(myBitmap);
        }else{
            Log.d("[SHT][OFFER-LIST-ADAPTER]", " did not find logo " + logo_filename);
            // a recycled row must not keep the previous offer's logo
            ((ImageView) view.findViewById(R.id.logo)).setImageDrawable(null);
        }

    }
}
