/*
 * Tracks the device position by registering itself as a LocationListener with the best enabled
 * provider for a coarse, low-power criteria, starting as soon as it is built. The listener
 * callbacks store the latest fix and an active flag. getLocation hands out the fix only while that
 * flag is set. startRequestUpdateLocation picks a provider again and re-registers, and updates
 * keep arriving until stopRequestUpdateLocation removes this listener.
 */
package jp.co.valrovex.android.ranking.helper;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * 位置情報を取得するヘルパークラス
 * 
 */
public class LocationHelper implements LocationListener {

	private LocationManager locationManager;
	private Criteria criteria;
	private String provider;
	private boolean isActive = false; //LocationManagerからデータが提供されてるか否か
	private Location location; 		  //前回までの位置情報を保持する。


	public LocationHelper(Context context) {

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_COARSE);	//GPSより精度を緩める・・・
	    criteria.setPowerRequirement(Criteria.POWER_LOW);	//省電力で取得・・・
	    //使わない値をfalseにする・・・
	    criteria.setBearingRequired(false);	//進行方向の取得
	    criteria.setSpeedRequired(false);	//速度の取得
	    criteria.setAltitudeRequired(false);	//高度の取得

	    // With enabledOnly true, the result is null when no provider is enabled. In that case no
	    // updates are requested and getProvider returns null.
	    provider = locationManager.getBestProvider(criteria, true);
	    // A minimum time and distance of 0 ask for every update the provider gives.
	    if (provider != null)
	    	locationManager.requestLocationUpdates(provider, 0, 0, this);
	}


	public String getProvider() {
		return provider;
	}


	public Location getLocation() {
		// Returns null before the first fix and after the provider is disabled. After it is
		// enabled again, the last stored fix comes back until a new one arrives.
		return (isActive == false) ? null : location;
	}


	public void startRequestUpdateLocation() {
		// Removing the old registration first moves this listener to whichever provider is now
		// best.
		stopRequestUpdateLocation();
		provider = locationManager.getBestProvider(criteria, true);
		if (provider != null)
	        locationManager.requestLocationUpdates(provider, 0, 0, this);
	}


	public void stopRequestUpdateLocation() {

		if (locationManager != null)
			locationManager.removeUpdates(this);
	}


	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// a fix means the provider is giving data
		this.isActive = true;
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		//状態コードはstatus によって渡される。
		//LocationProvider.AVAILABLE,LocationProvider.OUT_OF_SERVICE,LocationProvider.TEMPORARILY_UNAVAILABLE
	}


	/**
	 * The flag is set even before any fix arrives, so getLocation can still return null here.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		//プロパイダが有効になったことを通知する。
		this.isActive = true;
	}


	@Override
	public void onProviderDisabled(String provider) {
		//プロパイダが無効になったことを通知する。
		this.isActive = false;
	}
}
