/*
 * Registers the device with Google Cloud Messaging through GCMRegistrar and keeps the stored
 * "device_token" preference in step with the registration id. When a token needs to be passed on,
 * it broadcasts GET_DEVICE_TOKEN_ACTION. One shared instance holds the activity most recently
 * passed to getInstance, and every call works against that activity.
 */
package jp.co.valrovex.android.ranking.gcm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import jp.co.valrovex.android.ranking.util.CouponUtils;
import jp.co.valrovex.android.ranking.util.Utils;

public class GCMHandler {


	private static GCMHandler instance;
	private Activity activity;
	public static final String GET_DEVICE_TOKEN_ACTION = "GET_DEVICE_TOKEN_ACTION";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public SharedPreferences preference;


	private GCMHandler(Activity activity) {
		this.activity = activity;
	}


	public static GCMHandler getInstance(Activity activity) {

		if (instance == null) {
			instance = new GCMHandler(activity);
		}
		// the latest caller's activity, not the first one's
		instance.activity = activity;

		return instance;
	}


	public void registerGCMUpdate() {
		// The current registration is dropped before registerGCM runs its checks again.
		GCMRegistrar.unregister(activity);
		registerGCM();
	}


	public void registerGCM() {
		if (Utils.isConnected(activity)) {
			GCMRegistrar.checkDevice(activity);
			GCMRegistrar.checkManifest(activity);
			final String regId = GCMRegistrar.getRegistrationId(activity);

			// An empty id means there is no registration yet. Registration is then requested from
			// GCM, and nothing is stored or broadcast here.
			if (TextUtils.isEmpty(regId)) {
				GCMRegistrar.register(activity, SENDER_ID);
			}
			else {

				String oldToken = CouponUtils.getPreferenceData(activity,
						"device_token");

				// A new or changed id is saved and broadcast so that receivers can send it on.
				if (oldToken == null || !oldToken.equals(regId)) {
					CouponUtils.putPreferenceData(activity,
							"device_token", regId);
					activity.sendBroadcast(new Intent(GET_DEVICE_TOKEN_ACTION));
				}
				else {

					String encodedDeviceToken = CouponUtils.getPreferenceData(
							activity, "encoded_device_token");

					// When the id is unchanged but no encoded token is stored yet, the same id is
					// broadcast again. When both are present, nothing happens.
					if (TextUtils.isEmpty(encodedDeviceToken)) {
						CouponUtils.putPreferenceData(activity,
								"device_token", regId);
						activity.sendBroadcast(new Intent(GET_DEVICE_TOKEN_ACTION));
					}
				}
			}
		}
	}
}
