/*
 * Adds nothing to ContentsBaseActivity, and all setup happens in its onCreate.
 */
package jp.co.valrovex.android.ranking;

import android.os.Bundle;

public class SpecialActivity extends ContentsBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
