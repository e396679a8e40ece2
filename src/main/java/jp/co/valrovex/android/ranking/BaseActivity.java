/*
 * Activity subclass that adds no behavior of its own.
 */
package jp.co.valrovex.android.ranking;

import android.app.Activity;

public class BaseActivity extends Activity {

}
