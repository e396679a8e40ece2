/*
 * Shows a single dialog saying no shop is set, with one button that opens FindShopActivity and
 * then closes the dialog and this activity. The back key closes both without opening anything.
 */
package jp.co.valrovex.android.ranking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class AlertNoStoreActivity extends Activity {

	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showAlertRegisterShopConfirm();
	}

	private void showAlertRegisterShopConfirm() {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		mBuilder.setMessage(getString(R.string.alert_no_shop));
		mBuilder.setNegativeButton(R.string.alert_btn_confirm_no_shop,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(AlertNoStoreActivity.this, FindShopActivity.class);
						i.putExtra("STORE_ID", "");
						i.putExtra("CLASSNAME",
								"jp.co.valrovex.android.ranking.StoreSearchActivity");
						startActivity(i);
						dialog.cancel();
						finish();
					}
				});
		mDialog = mBuilder.create();
		// Blocks outside taps and the default back-key cancel, so the key listener below is the
		// only other way out.
		mDialog.setCancelable(false);
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.cancel();
					finish();
					result = true;
				}
				return result;
			}
		});
		mDialog.show();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity's window.
		mDialog.dismiss();
		super.onDestroy();
	}

}
