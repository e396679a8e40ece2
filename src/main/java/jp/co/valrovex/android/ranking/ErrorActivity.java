/*
 * Full-screen error screen whose layout depends on the "error" int extra: ERROR, which is also the
 * default when the extra is missing, shows the general error, and any other value shows the
 * connection error. The result is first set to 0 with the launch intent. For a general error, the
 * cancel button changes it to -1 with a "close" flag. The back key is swallowed, so only the
 * button closes the screen.
 */
package jp.co.valrovex.android.ranking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * エラー表示Activity
 */
public class ErrorActivity extends Activity {
	
	/** EXTRA:エラー表示 */
	public static final int ERROR = 0;
	/** EXTRA:接続エラー表示 */
	public static final int ERROR_ACCESS = 1;
	
	private int mode;
	
	/**
	 * 初期化
	 */
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		Intent intent = getIntent();
		// 0 is RESULT_CANCELED, which the caller receives when a connection error is closed.
		setResult( 0, intent );
		
		mode = intent.getIntExtra( "error", ERROR );

		if ( mode == ERROR ) {
			setContentView( R.layout.error );
		} else {
			setContentView( R.layout.error_access );
		}
				
		findViewById( R.id.loading_button_cancel ).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if ( mode == ERROR ) {
					Intent intent = new Intent();
					intent.putExtra( "close", true );
					// -1 is RESULT_OK.
					setResult( -1, intent );
					finish();
				} else {
					finish();
				}
			}
		});
	}
	
	/**
	 * 戻っても戻れない
	 */
	@Override
	public boolean dispatchKeyEvent( KeyEvent event ) {
		// Both the press and the release of back are consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
}
