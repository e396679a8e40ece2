/*
 * Runs the base setup, then clears mData's product AR flag if it is set, so the screen starts with
 * it false.
 */
package jp.co.valrovex.android.ranking;

import android.os.Bundle;

import jp.co.valrovex.android.ranking.util.LogUtils;

public class StockSearchActivity extends ContentsBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d("TTT onCreate()");
        super.onCreate(savedInstanceState);

        if(mData.isProductAr()){
            mData.haveProductAr(false);
        }
    }
}
