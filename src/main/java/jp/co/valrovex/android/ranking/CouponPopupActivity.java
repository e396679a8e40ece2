/*
 * Shows a coupon message as a dialog that can appear over the lock screen and turn the screen on.
 * The text comes from the intent's "KEY_HAS_COUPON_INTENT" extra. If a new intent arrives while
 * the dialog is still open, only its message is changed. Confirming opens the coupon screen and
 * finishes this activity, and cancelling also finishes it.
 */
package jp.co.valrovex.android.ranking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class CouponPopupActivity extends Activity{

	/**
	 * Kept so a repeat intent can reuse an open dialog and onDestroy can dismiss it.
	 */
	AlertDialog popupDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		showPopup( getIntent() );
	}

	public void showPopup( Intent intent ) {

		// The flags are added on every call, including calls from onNewIntent.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		String msg = intent.getStringExtra( "KEY_HAS_COUPON_INTENT" );

		if ( popupDialog != null && popupDialog.isShowing() ){
			popupDialog.setMessage( msg );
		}else{

			AlertDialog.Builder dialog = new AlertDialog.Builder( CouponPopupActivity.this );

			dialog
					.setTitle( R.string.app_name )
					.setIcon( R.drawable.ic_menu_coupon )
					.setMessage( msg )
					.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent( CouponPopupActivity.this, ClimorCouponActivity.class );
							intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
							intent.putExtra( "URL", "climorcoupon.html" );
							// The coupon screen opens with the coupon page name and a coupon flag
							// of 1.
							intent.putExtra( "COUPON", 1 );
					        startActivity( intent );
							dialog.cancel();
							finish();
						}
					})
					.setOnCancelListener( new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							try{
								finish();
							}catch(Exception e){

							}
						}
					});

			popupDialog =dialog.create();
			popupDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		if (popupDialog != null) {
			// Dismissing here stops the dialog window from outliving the activity.
			popupDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is passed in directly because getIntent() still returns the first one.
		showPopup(intent);
		super.onNewIntent(intent);
	}

}
