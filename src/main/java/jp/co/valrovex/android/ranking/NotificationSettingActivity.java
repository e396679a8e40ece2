/*
 * Notification settings screen that takes its content from ContentsBaseActivity and sets only the
 * navigation title after the parent's onCreate.
 */
package jp.co.valrovex.android.ranking;

import android.os.Bundle;

/**
 * 
 * 通知設定クラス
 * 
 */
public class NotificationSettingActivity extends ContentsBaseActivity {

	
	 @Override
	    public void onCreate(Bundle _savedInstanceState) {
	        // 親クラスの呼び出し
	        super.onCreate(_savedInstanceState);
	
	        setNaviTitle(R.string.notification_setting);
	       
	 }

}
