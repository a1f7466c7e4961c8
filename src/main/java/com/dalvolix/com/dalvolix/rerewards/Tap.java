/*
 * Holds one tap record, an int id plus category name, vendor id, coupon id, view date and tap type
 * as strings, with public fields and a getter and setter for each.
 */
package com.dalvolix.com.dalvolix.rerewards;

// Data holder object for tap instances
public class Tap {

    /**
     * The id is an int while vendor_id and coupon_id are strings, so callers convert between them
     * themselves.
     */
    public int id;
    public String cat_name;
    public String vendor_id;
    public String coupon_id;
    /**
     * Kept as plain text; this class checks no date format.
     */
    public String view_date;
    /**
     * No set of allowed tap types is enforced here; any string, or null, is kept.
     */
    public String tap_type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCat_name() {
        return cat_name;
    }

    public void setCat_name(String cat_name) {
        this.cat_name = cat_name;
    }

    public String getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(String vendor_id) {
        this.vendor_id = vendor_id;
    }

    public String getCoupon_id() {
        return coupon_id;
    }

    public void setCoupon_id(String coupon_id) {
        this.coupon_id = coupon_id;
    }

    public String getView_date() {
        return view_date;
    }

    public void setView_date(String view_date) {
        this.view_date = view_date;
    }

    public String getTap_type() {
        return tap_type;
    }

    public void setTap_type(String tap_type) {
        this.tap_type = tap_type;
    }
}
