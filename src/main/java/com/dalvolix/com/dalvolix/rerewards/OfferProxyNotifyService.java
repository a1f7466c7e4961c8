package com.dalvolix.com.dalvolix.rerewards;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs a location listener that keeps App.latitude and App.longitude current and raises
 * nearby-offer notifications while the app is not visible.
 */
public class OfferProxyNotifyService extends Service
{
	
	private LocationManager locationManager;
	private String provider;
	private OfferProxyListener listener;
	private static final String TAG = "[SHT][OFFER-PROXY]";
	
	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG,"onCreate");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy");
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.d(TAG,"onStartCommand");
        
        try {
        	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Define the criteria how to select the location provider
            Criteria criteria = new Criteria();
            
            //default Criteria (no requirements)
            provider = locationManager.getBestProvider(criteria, false); 
            
            // Updates come at most every 120000 ms (2 minutes) and only after a move of 10 meters
            // or more. A repeated start registers the same listener again, which replaces its
            // request.
            if (listener == null) {
            	listener = new OfferProxyListener();
            }
            locationManager.requestLocationUpdates(provider, 120000, 10, listener);
                
            Log.d(TAG,"LOCATION PROVIDER: "+provider.toString());
            
            // get the last known location when we can and update App.latitude/longitude
            Location location = locationManager.getLastKnownLocation(provider);

            if (location != null) {
            	System.out.println(TAG+" Location Provider " + provider + " has been selected.");
            	App.latitude = String.valueOf(location.getLatitude());
            	App.longitude =String.valueOf(location.getLongitude());            	
            	App.LocationAvailable = true;
            } else {
            	// The flag stays false until the listener receives its first fix.
            	App.LocationAvailable = false;
            	System.out.println(TAG+" No Location Available");
            }

            
            
        } catch(Exception e) {
        	// Any failure above, including a null provider, is caught here, so the service still
        	// starts sticky.
        	Log.e(TAG,"Cannot start offer proxy due to failure with GPS provider");
        }
        
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // intent may be null, and this method does not read it.
        return START_STICKY;
    }
	
	@Override
	public void onStart(Intent intent, int startid) {
		Log.d(TAG,"onStart");
	}
	
	private class OfferProxyListener implements LocationListener
	{

		@Override
		public void onLocationChanged(Location location)
		{
			App.LocationAvailable = true;
			
			App.latitude =String.valueOf(location.getLatitude());
			App.longitude = String.valueOf(location.getLongitude());
			
			// Distances are refreshed before the nearby check, and neither runs until
			// App.sync_allowed is set.
			if (App.sync_allowed) {
				//recalculate all distances
				offersDistanceUpdate();
				checkForNearByOffers();
			}

			
		}
		
		@Override
		public void onProviderEnabled(String provider)
		{
			
		}
		
		@Override
		public void onProviderDisabled(String provider)
		{
			// Latitude and longitude keep their last values; only the availability flag is
			// cleared.
			App.LocationAvailable = false;
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			
		}
		
		/**
		 * Skips in zipcode mode, while the app is visible, or when the radius is "off". At most
		 * one notification is raised per coupon.
		 */
		private void checkForNearByOffers()
		{
			String offer_mode = "gps";
			
			String strNotifyRadius;
			String offer_zipcode = App.getPrefString("zipcode", App.context);

			try {
				strNotifyRadius = App.getPrefString("notifyRadius", App.context);
			} catch (Exception e) {
				strNotifyRadius = "300 ft";
				Log.e(TAG,"Cannot get notificationRadius, defaulting to 300 ft");
			}
			
			// A null radius makes isEmpty throw, and that also falls back to "300 ft".
			try {
				if (strNotifyRadius.isEmpty()) {
					strNotifyRadius = "300 ft";
					Log.e(TAG, "notificationRadius is NULL/empty, defaulting to 300 ft");
				}
			} catch (Exception e) {
				strNotifyRadius = "300 ft";
				Log.e(TAG,"Cannot get notificationRadius, defaulting to 300 ft");
			}

			//GPS Mode or ZipCode Mode detection and processing
			try {
				// A null zipcode throws here and selects gps mode. Only a non-empty zipcode
				// selects zipcode mode.
				if (offer_zipcode.isEmpty() || offer_zipcode.equals("")) {
					offer_mode = "gps";
				} else {
					offer_mode = "zipcode";
				}
			} catch (Exception e) {
				offer_mode = "gps";
			}
			
			if (!offer_mode.equals("gps")) {
				//is zipcode so do not do this method at all
				System.out.println("[SHT][OFFER-PROXY-SERVICE] ZipCode Mode - Proxy Offer Check");
			} else {
				//is gps mode - proceed normally
				
				//lastly we do NOT want to check offers if app is visible/in-focus
				if (App.isActivityVisible())
				{
					System.out.println("[SHT][OFFER-PROXY-SERVICE] App is visible, do not check for near by offers");
					//App is visible so do not try to notify user about Coupon
				} else {
					System.out.println("[SHT][OFFER-PROXY-SERVICE] App is not visible, check for near by offers");
					
					if (strNotifyRadius.isEmpty() || strNotifyRadius.equals("off")) {
						
						System.out.println("[SHT][OFFER-PROXY-SERVICE] NOT SCANNING BECAUSE NOTIFY RADIUS IS OFF");
						
					} else {
					
						System.out.println("[SHT][OFFER-PROXY-SERVICE] Checking for near by offers");
						
						CouponOperations db = new CouponOperations(App.context);
						
						System.out.println(db.test());
						
						Cursor cursor = db.getAllUnNotifiedCoupons();
						
						System.out.println("[SHT][OFFER-PROXY-SERVICE] Now loop through all return offers");
						
						// The badge is reset before the scan.
						App.setBadge(App.context, 0);
						
						Integer numFound = 0;
						
						//go to the next record while there is one and process it
						while (cursor.moveToNext()) {
							
							if (numFound < 5) {
								System.out.println("[SHT][OFFER-PROXY-SERVICE] Evaluating un-notified offers");
								
								Coupon c = db.getCouponByID(cursor.getInt(0));
								
								// A notified value of "1" means the coupon was already shown; a
								// web-only coupon has no location to be near.
								if (!"1".equals(c.getNotified()) && !c.getLatitude().isEmpty()) {
									
									Location location1 = new Location("");
									Location location2 = new Location("");
									
									try {
										//global Latitude/Longitude
										location1.setLatitude(Double.parseDouble(App.latitude));
										location1.setLongitude(Double.parseDouble(App.longitude));
										
										location2.setLatitude(Double.parseDouble(c.getLatitude()));
										location2.setLongitude(Double.parseDouble(c.getLongitude()));
									} catch (NumberFormatException e) {
										//skip coupons without a usable location
										continue;
									}
									
									//distance in meters
									float distanceInMeters = location1.distanceTo(location2);
									
									//distance in feet
									double dif = distanceInMeters * 3.28084;
									
									System.out.println("[SHT][OFFER-PROXY-SERVICE] DIM :"+distanceInMeters);
									System.out.println("[SHT][OFFER-PROXY-SERVICE] DIF :"+dif);
									
									//default to 300 feet when no radius is set
									String notifyRadius = App.getPrefString("notifyRadius", App.context);
									
									try {
										if (notifyRadius.isEmpty()) {
											notifyRadius = "300 ft";
										}
									} catch (Exception e) {
										notifyRadius = "300 ft";
									}
									
									// An unrecognised radius label leaves 0, and no distance is
									// below 0, so nothing is notified.
									Integer intMaxDistance = 0;
									
									// Each limit is one more than its label so the strict < below
									// includes the edge. 300 ft exactly passes, and 1/2 Mile is
									// 2640 ft plus 1.
									if (notifyRadius.equals("150 ft")) {intMaxDistance = 151;}
									if (notifyRadius.equals("300 ft")) {intMaxDistance = 301;}
									if (notifyRadius.equals("500 ft")) {intMaxDistance = 501;}
									if (notifyRadius.equals("1/2 Mile")) {intMaxDistance = 2641;}
									if (notifyRadius.equals("1 Mile")) {intMaxDistance = 5281;}
									
									//if the distance is within the notify radius we are near a vendor and push a notification
									if (dif < intMaxDistance) {
										
										System.out.println("[SHT][OFFER-PROXY-SERVICE] NOTIFY USER WERE ARE CLOSE TO VENDOR");
										
										App.notifyUser(Integer.parseInt(c.getCoupon_id()),"Deals near by!",c.getVendor_name() + "\n" + c.getVendor_address() + "\n" + c.getListing());

										//mark notified so we don't bother suggesting again
										db.markCouponNotified(cursor.getInt(0));
										numFound++;
									}
									
								} else {
									System.out.println("[SHT][OFFER-PROXY-SERVICE] Coupon has already been notified, do not show");
								}
							}
							
						}

						// The cursor is closed only after the whole loop.
						cursor.close();
					}
				}

			}
				
			
		}
		
		
		
		/**
		 * Stores each coupon's distance in miles. Skipped while the app is visible, in zipcode
		 * mode, or during a sync.
		 */
		private void offersDistanceUpdate()
		{
			//we do NOT want to update offers if app is visible/in-focus
			if (App.isActivityVisible())
			{
				//App is visible so do not update offer distances
			} else {
				
				String offer_mode = "gps";
				String offer_zipcode = App.getPrefString("zipcode", App.context);
				
				//GPS Mode or ZipCode Mode detection and processing
				try {
					if (offer_zipcode.isEmpty() || offer_zipcode.equals("")) {
						offer_mode = "gps";
					} else {
						offer_mode = "zipcode";
					}
				} catch (Exception e) {
					offer_mode = "gps";
				}
				
				if (!offer_mode.equals("gps")) {
					//is zipcode so do not do this method at all
				} else {
					//is not visible AND is gps mode

					if (App.sync_in_progress) {
						//do nothing while a sync is running
					} else {
						//do our job and update all offer distances
						
						CouponOperations db = new CouponOperations(App.context);				
						System.out.println(db.test());
						Cursor cursor = db.getAllData();

						//go to the next record while there is one and process it
						while (cursor.moveToNext()) {
							
							//column 0 holds the coupon id
							Coupon c = db.getCouponByID(cursor.getInt(0));
							
							double d_difm;
							
							try {									
								Location location1 = new Location("");
								location1.setLatitude(Double.parseDouble(App.latitude));
								location1.setLongitude(Double.parseDouble(App.longitude));
							
								Location location2 = new Location("");
								location2.setLatitude(Double.parseDouble(c.getLatitude()));
								location2.setLongitude(Double.parseDouble(c.getLongitude()));
								
								//distance in meters
								float distanceInMeters = location1.distanceTo(location2);
								
								//distance in feet
								double dif = distanceInMeters * 3.28084;
							
								//distance in miles
								d_difm = dif / 5280;
							}
							catch(Exception e) {
								//skip coupons without a usable location
								continue;
							}
							
							// Update failures are ignored so the loop goes on to the next coupon.
							try {
								db.updateCouponDistance(cursor.getInt(0), d_difm);
							}
							catch(Exception e) {
								//do nothing
							}
						}
						cursor.close();
						
					}
				}
			}
		}
		
	}

	
	
	
}
