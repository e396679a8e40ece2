/*
 * Only logs a debug line and then runs the base onCreate, adding no setup of its own.
 */
package jp.co.valrovex.android.ranking;

import android.os.Bundle;

import jp.co.valrovex.android.ranking.util.LogUtils;

public class StoreSearchActivity extends ContentsBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d("TTT onCreate()");
        super.onCreate(savedInstanceState);
    }
}
