/*
 * Holds one coupon's data as plain text fields with matching getters and setters, plus a public
 * int id. No method checks, converts or derives anything: latitude, longitude, distance and the
 * redemption values are kept as Strings exactly as set. A new Coupon starts with id 0 and every
 * String null, since only the default constructor exists. The list adapter does not read Coupon
 * objects; it reads the same values from cursor columns named with a leading underscore, such as
 * _vendor_name and _distance.
 */
package com.dalvolix.com.dalvolix.rerewards;

public class Coupon {

    /**
     * Public as well as wrapped by getId and setId, so code can assign it directly; both paths
     * write the same field and neither checks for negative or duplicate ids.
     */
    public int id;
    private String business_description;
    /**
     * Although it reads like a flag, it is a String, so whatever value marks the page active has
     * to be compared as text by the caller.
     */
    private String business_page_active;
    private String category;
    private String coupon_id;
    private String disclaimer;
    /**
     * Kept as text with no unit; the list adapter shows the _distance column with " Miles"
     * appended, so a stored "2.4" appears as "2.4 Miles".
     */
    private String distance;
    private String full_logo_filename;
    private String full_logo_url;
    /**
     * Latitude and longitude are Strings, so any caller that needs numbers must parse them itself
     * and handle null or malformed text.
     */
    private String latitude;
    /**
     * Six link slots, each a URL paired with an image filename of the same number; nothing links
     * or checks the two halves, so setting one leaves the other null.
     */
    private String link_1_image_filename;
    private String link_1_url;
    private String link_2_image_filename;
    private String link_2_url;
    private String link_3_image_filename;
    private String link_3_url;
    private String link_4_image_filename;
    private String link_4_url;
    private String link_5_image_filename;
    private String link_5_url;
    private String link_6_image_filename;
    private String link_6_url;
    /**
     * The list adapter shows the _listing column as the offer line, while toString below returns
     * offer, so the row text and the string form can differ.
     */
    private String listing;
    private String longitude;
    /**
     * The list adapter appends the _mini_logo_filename column to the app's data directory path and
     * clears the logo image when no such file exists, so that column holds a name relative to that
     * directory rather than a full path.
     */
    private String mini_logo_filename;
    private String mini_logo_url;
    private String notified;
    private String offer;
    private String redeemed;
    /**
     * The redemption fields are raw text; this class never compares redemption_last with
     * redemption_next or applies redemption_frequency, so no timing rule is enforced here.
     */
    private String redemption_frequency;
    private String redemption_last;
    private String redemption_next;
    /**
     * Five slider image names with no matching URLs; unused slots stay null.
     */
    private String slider_1_image_filename;
    private String slider_2_image_filename;
    private String slider_3_image_filename;
    private String slider_4_image_filename;
    private String slider_5_image_filename;
    private String vendor_address;
    /**
     * Stored as given; the list adapter decodes only &amp; when it displays the _vendor_name
     * column, so the stored text may still contain HTML entities.
     */
    private String vendor_name;
    private String vendor_hours;
    private String vendor_id;
    private String vendor_phone;
    private String vendor_website;
    private String vendor_tags;
    /**
     * In the list adapter a non-empty _web_link column blanks the distance text and an empty one
     * shows the distance with its unit.
     */
    private String web_link;


    /**
     * Getters return the stored reference with no default, so an unset field yields null and
     * callers must guard before calling String methods on it.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVendor_name() {
        return vendor_name;
    }

    /**
     * Setters accept any value, including null or an empty string, and overwrite the previous one
     * without checks.
     */
    public void setVendor_name(String vendor_name) {
        this.vendor_name = vendor_name;
    }

    public String getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(String vendor_id) {
        this.vendor_id = vendor_id;
    }

    public String getOffer() {
        return offer;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }


    public String getListing() {
        return listing;
    }

    public void setListing(String listing) {
        this.listing = listing;
    }

    public String getMini_logo_url() {
        return mini_logo_url;
    }

    public void setMini_logo_url(String mini_logo_url) {
        this.mini_logo_url = mini_logo_url;
    }

    public String getMini_logo_filename() {
        return mini_logo_filename;
    }

    public void setMini_logo_filename(String mini_logo_filename) {
        this.mini_logo_filename = mini_logo_filename;
    }

    public String getFull_logo_url() {
        return full_logo_url;
    }

    public void setFull_logo_url(String full_logo_url) {
        this.full_logo_url = full_logo_url;
    }

    public String getFull_logo_filename() {
        return full_logo_filename;
    }

    public void setFull_logo_filename(String full_logo_filename) {
        this.full_logo_filename = full_logo_filename;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getNotified() {
        return notified;
    }

    public void setNotified(String notified) {
        this.notified = notified;
    }

    public String getCoupon_id() {
        return coupon_id;
    }

    public void setCoupon_id(String coupon_id) {
        this.coupon_id = coupon_id;
    }

    public String getVendor_address() {
        return vendor_address;
    }

    public void setVendor_address(String vendor_address) {
        this.vendor_address = vendor_address;
    }

    public String getVendor_phone() {
        return vendor_phone;
    }

    public void setVendor_phone(String vendor_phone) {
        this.vendor_phone = vendor_phone;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getRedeemed() {
        return redeemed;
    }

    public void setRedeemed(String redeemed) {
        this.redeemed = redeemed;
    }

    public String getRedemption_frequency() {
        return redemption_frequency;
    }

    public void setRedemption_frequency(String redemption_frequency) {
        this.redemption_frequency = redemption_frequency;
    }

    public String getRedemption_next() {
        return redemption_next;
    }

    public void setRedemption_next(String redemption_next) {
        this.redemption_next = redemption_next;
    }

    public String getRedemption_last() {
        return redemption_last;
    }

    public void setRedemption_last(String redemption_last) {
        this.redemption_last = redemption_last;
    }

    public String getVendor_hours() {
        return vendor_hours;
    }

    public void setVendor_hours(String vendor_hours) {
        this.vendor_hours = vendor_hours;
    }

    public String getBusiness_description() {
        return business_description;
    }

    public void setBusiness_description(String business_description) {
        this.business_description = business_description;
    }

    public String getBusiness_page_active() {
        return business_page_active;
    }

    public void setBusiness_page_active(String business_page_active) {
        this.business_page_active = business_page_active;
    }

    public String getLink_1_url() {
        return link_1_url;
    }

    public void setLink_1_url(String link_1_url) {
        this.link_1_url = link_1_url;
    }

    public String getLink_2_url() {
        return link_2_url;
    }

    public void setLink_2_url(String link_2_url) {
        this.link_2_url = link_2_url;
    }

    public String getLink_3_url() {
        return link_3_url;
    }

    public void setLink_3_url(String link_3_url) {
        this.link_3_url = link_3_url;
    }

    public String getLink_4_url() {
        return link_4_url;
    }

    public void setLink_4_url(String link_4_url) {
        this.link_4_url = link_4_url;
    }

    public String getLink_5_url() {
        return link_5_url;
    }

    public void setLink_5_url(String link_5_url) {
        this.link_5_url = link_5_url;
    }

    public String getLink_6_url() {
        return link_6_url;
    }

    public void setLink_6_url(String link_6_url) {
        this.link_6_url = link_6_url;
    }

    public String getLink_1_image_filename() {
        return link_1_image_filename;
    }

    public void setLink_1_image_filename(String link_1_image_filename) {
        this.link_1_image_filename = link_1_image_filename;
    }

    public String getLink_2_image_filename() {
        return link_2_image_filename;
    }

    public void setLink_2_image_filename(String link_2_image_filename) {
        this.link_2_image_filename = link_2_image_filename;
    }

    public String getLink_3_image_filename() {
        return link_3_image_filename;
    }

    public void setLink_3_image_filename(String link_3_image_filename) {
        this.link_3_image_filename = link_3_image_filename;
    }

    public String getLink_4_image_filename() {
        return link_4_image_filename;
    }

    public void setLink_4_image_filename(String link_4_image_filename) {
        this.link_4_image_filename = link_4_image_filename;
    }

    public String getLink_5_image_filename() {
        return link_5_image_filename;
    }

    public void setLink_5_image_filename(String link_5_image_filename) {
        this.link_5_image_filename = link_5_image_filename;
    }

    public String getLink_6_image_filename() {
        return link_6_image_filename;
    }

    public void setLink_6_image_filename(String link_6_image_filename) {
        this.link_6_image_filename = link_6_image_filename;
    }

    public String getSlider_1_image_filename() {
        return slider_1_image_filename;
    }

    public void setSlider_1_image_filename(String slider_1_image_filename) {
        this.slider_1_image_filename = slider_1_image_filename;
    }

    public String getSlider_2_image_filename() {
        return slider_2_image_filename;
    }

    public void setSlider_2_image_filename(String slider_2_image_filename) {
        this.slider_2_image_filename = slider_2_image_filename;
    }

    public String getSlider_3_image_filename() {
        return slider_3_image_filename;
    }

    public void setSlider_3_image_filename(String slider_3_image_filename) {
        this.slider_3_image_filename = slider_3_image_filename;
    }

    public String getSlider_4_image_filename() {
        return slider_4_image_filename;
    }

    public void setSlider_4_image_filename(String slider_4_image_filename) {
        this.slider_4_image_filename = slider_4_image_filename;
    }

    public String getSlider_5_image_filename() {
        return slider_5_image_filename;
    }

    public void setSlider_5_image_filename(String slider_5_image_filename) {
        this.slider_5_image_filename = slider_5_image_filename;
    }

    public String getVendor_tags() {
        return vendor_tags;
    }

    public void setVendor_tags(String vendor_tags) {
        this.vendor_tags = vendor_tags;
    }

    public void setWeb_link(String web_link){
      this.web_link = web_link;
    }

    public String getWeb_link() {
        return web_link;
    }

    public void setVendor_website(String vendor_website) {
        this.vendor_website = vendor_website;
    }

    public String getVendor_website() {
        return vendor_website;
    }


    // The offer text is used as the coupon's string form.
    @Override
    public String toString()
    {
        // Returns null when no offer has been set; string concatenation and String.valueOf then
        // render it as "null".
        return offer;
    }

}
