/*
 * Shows a popup built from the launch intent's TITLE and MESSAGE extras and waits for a choice.
 * The dialog cannot be dismissed without a button: キャンセル only finishes, while OK opens
 * ContentsBaseActivity with the intent's URL and ACTION_ID and then finishes. The onClick handlers
 * run later, so the URL and action id are copied into final locals that the anonymous listeners
 * can capture.
 */
package jp.co.valrovex.android.ranking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class BeaconAlertDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPopup(getIntent());
	}

	public void showPopup(Intent intent) {
		SharedPreferences preferences = getSharedPreferences("preference_beacon_receiver", Context.MODE_PRIVATE);
		// The preference defaults to 5 seconds when unset, and the product is in milliseconds, so
		// 5 becomes 5000.
		int sec = preferences.getInt("dialogTime", 5);
		long dialogTime = sec * 1000;

		final String title = intent.getStringExtra("TITLE");
		final String message = intent.getStringExtra("MESSAGE");
		final String url = intent.getStringExtra("URL");
		final String actionId = intent.getStringExtra("ACTION_ID");
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.alert, null);
		TextView messageView = (TextView) dialogView.findViewById(R.id.alert_message);
		messageView.setText(message);

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setView(dialogView);
			// The positive slot carries the キャンセル label and the negative slot carries OK, so the
			// button roles are the reverse of their usual placement.
			builder.setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					String moveUrl = url;
					intent.setClass(BeaconAlertDialogActivity.this, ContentsBaseActivity.class);
					// String concatenation turns a missing URL extra into the text "null" instead
					// of passing a null value.
					intent.putExtra("URL", "" + moveUrl);
					intent.putExtra("ACTION_ID", actionId);
					startActivity(intent);
					finish();
				}
			});
			// Back presses and touches outside are ignored, so the activity ends only through one
			// of the two buttons.
			builder.setCancelable(false);
			builder.show();
		} catch (Exception e) {
			// fail.
		}
	}

}
