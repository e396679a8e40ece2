package jp.co.valrovex.android.ranking;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import jp.co.valrovex.android.ranking.util.CouponUtils;
import jp.co.valrovex.android.ranking.util.SyncStore;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String deviceToken) {
		String device_token = CouponUtils.getPreferenceData(context,"device_token");
		if(device_token == null || !device_token.equals(deviceToken)) {
			CouponUtils.putPreferenceData(context, "device_token",deviceToken);
			Intent done = new Intent("GET_DEVICE_TOKEN_ACTION");
			context.sendBroadcast(done);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		checkBadgeNotification(intent);
	}

	@Override
	public void onError(Context context, String errorId) {

	}
	
	private void checkBadgeNotification(final Intent intent){
		if(intent.hasExtra("badge"))
		{
			intent.getStringExtra("badge");
		}
		else if(intent.hasExtra("message")){
			final String message =  intent.getStringExtra("message");
			SyncStore.getInstance().syncStoreList(this,new SyncStore.Callback() {
				@Override
				public void onCompleted() {
					Log.d("GCMIntentService", "showNotifyCoupon");
					showNotifyCoupon(message);
				}
			});
		}
	}
	
	public void showNotifyCoupon(String message) {
		Intent done = new Intent("HAS_COUPON_ACTION");
		//タブアイコンにNewが表示されるようにする。
		sendBroadcast(done);
		// クーポン設定
		boolean couponSetting = CouponUtils.getCouponSetting(getApplicationContext());
		if(couponSetting){
			int kKEY_NOTIFICATION_STYLE = CouponUtils.getNotificationSetting(getApplicationContext(), "KEY_NOTIFICATION_STYLE", 1);
			int kKEY_NOTIFICATION_SOUND = CouponUtils.getNotificationSetting(getApplicationContext(), "KEY_NOTIFICATION_SOUND", 1);
			int kKEY_NOTIFICATION_OTHER_ON = CouponUtils.getNotificationSetting(getApplicationContext(), "KEY_NOTIFICATION_OTHER_ON", 1);
			int kKEY_NOTIFICATION_OTHER_SOUND = CouponUtils.getNotificationSetting(getApplicationContext(), "KEY_NOTIFICATION_OTHER_SOUND", 1);
			
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			
			boolean isSleep = !pm.isScreenOn();
			boolean isLocked = km.inKeyguardRestrictedInputMode();
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			boolean isShowNotification = false;
			boolean isShowDialog = false;
			boolean isSound = false;

			// 0: 通知なし、1: ノーティフィケーション、2: ダイアログ
			if(kKEY_NOTIFICATION_STYLE == 0){
				isShowNotification = false;
				isShowDialog = false;
				if((isLocked || isSleep)) {
					if((kKEY_NOTIFICATION_SOUND == 1) && (kKEY_NOTIFICATION_OTHER_SOUND == 1)){
						isSound = true;
					}
				}
				else {
					isSound = (kKEY_NOTIFICATION_SOUND == 1)? true : false; 
				}
			}
			
			else if(kKEY_NOTIFICATION_STYLE == 1){
				if((isLocked || isSleep)) {
					isShowNotification = (kKEY_NOTIFICATION_OTHER_ON == 1) ? true: false; 
					isShowDialog = false;
					if((kKEY_NOTIFICATION_SOUND == 1) && (kKEY_NOTIFICATION_OTHER_SOUND == 1)){
						isSound = true;
					}
				}
				else {
					isShowNotification = true;
					isShowDialog = false;
					isSound = (kKEY_NOTIFICATION_SOUND == 1)? true : false;
				}
			}
			
			else if(kKEY_NOTIFICATION_STYLE == 2){
				if((isLocked || isSleep)) {
					isShowDialog = (kKEY_NOTIFICATION_OTHER_ON == 1) ? true: false; 
					isShowNotification = false;
					if((kKEY_NOTIFICATION_SOUND == 1) && (kKEY_NOTIFICATION_OTHER_SOUND == 1)){
						isSound = true;
					}
				}
				else {
					isShowNotification = false;
					isShowDialog = true;
					isSound = (kKEY_NOTIFICATION_SOUND == 1)? true : false;
				}
			}
			
			//サウンド
			if(isSound){
				Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(notify);
			}
			
			//ダイアログ
			if(isShowDialog){
				Intent i = new Intent(getApplicationContext(),CouponPopupActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("KEY_HAS_COUPON_INTENT", message);
				getApplicationContext().startActivity(i);
			}
			
			//ノーティフィケーション
			if(isShowNotification){
				PendingIntent contentIntent;
				int FLAG = 0;
				mBuilder.setSmallIcon(R.drawable.notify_coupon)
						.setAutoCancel(true)
						.setWhen(System.currentTimeMillis())
						.setTicker(message)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(message);
				Intent resultIntent = new Intent(getApplicationContext(), ListCouponActivity.class);
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				resultIntent.putExtra("URL", "climorcoupon.html");
				resultIntent.putExtra("BUNDLE_COUPON_FROM_NOTIFICATION", true);
				//表示用
				resultIntent.putExtra("COUPON", 1);
 

				contentIntent = PendingIntent.getActivity(getApplicationContext(), FLAG, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(contentIntent);

				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl =  powerManager.newWakeLock(
						(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
			            |PowerManager.FULL_WAKE_LOCK
			            |PowerManager.ACQUIRE_CAUSES_WAKEUP
			            |PowerManager.ON_AFTER_RELEASE), "VALROVEX");
		        
				try {  
		            wl.acquire();   
		        } catch (Exception e) {

		        } finally {
					if (wl.isHeld()) {
						wl.release();
					}
				}
			}
			// only the notification branch gives the builder its icon
			if(isShowNotification){
				NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(0, mBuilder.build());
			}
			
			SharedPreferences prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
			prefs.edit().putBoolean("coupon_status", true).commit();
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}
	
	 @Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
}
