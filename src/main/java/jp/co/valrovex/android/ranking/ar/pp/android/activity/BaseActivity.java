/*
 * Base screen that shows the title_ar text in the action bar after the parent setup. Subclasses
 * call getAd to fetch ads, whose success callback may open AdActivity. They call
 * checkNetworkStatus to detect a missing connection and workDetail to open a product page. Both
 * public showErrorDialog overloads funnel into one private builder routine that can finish the
 * screen on OK.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import jp.co.valrovex.android.ranking.AdActivity;
import jp.co.valrovex.android.ranking.ContentsBaseActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.api.model.Ad;
import jp.co.valrovex.android.ranking.api.model.AdModel;

public class BaseActivity extends ContentsBaseActivity implements AdModel.AdModelCallbacks {

    protected static final String BUNDLE_NAME_RECOGNIZE_RESULT = "name.recognize.result";
    protected static final String BUNDLE_NAME_SELECTED_CONTENT = "name.selected.content";

    protected static final String BUNDLE_KEY_RESULT = "key.result";
    protected static final String BUNDLE_KEY_POSITION = "key.position";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because the views looked up below must already be in the
        // layout. Otherwise findViewById returns null and setText throws.
        super.onCreate(savedInstanceState);
        TextView text_title = (TextView) findViewById(R.id.actionbar_title);
        text_title.setText(getString(R.string.title_ar));
        text_title.setVisibility(View.VISIBLE);
        findViewById(R.id.actionbar_title_image).setVisibility(View.GONE);
        findViewById(R.id.loading).setVisibility(View.GONE);

    }

    void getAd(String pageID) {
        // Ads are fetched only when SDK_INT is above 8. On older versions nothing happens and
        // neither callback fires.
        if (Build.VERSION.SDK_INT > 8) {
            API.setup(getApplicationContext());
            AdModel adModel = new AdModel();
            adModel.fetchList(pageID, this);
        }
    }

    @Override
    public void onFetchAdListSuccess(ArrayList<Ad> result, String pageID) {
        SharedPreferences preference = getSharedPreferences("tutorial_init", Context.MODE_PRIVATE);
        boolean is_tutorial_shown = preference.getBoolean("tutorial_shown", false);

        // The ad screen opens only when the tutorial_shown flag in tutorial_init is true and the
        // list is non-null and non-empty. For example, an empty list after the tutorial skips it.
        if (is_tutorial_shown && result != null && !result.isEmpty()) {
            Intent adIntent = new Intent(this, AdActivity.class);
            adIntent.putParcelableArrayListExtra("ADs", result);
            adIntent.putExtra("PAGE_ID", pageID);
            startActivity(adIntent);
        }
    }

    /**
     * Failures are ignored, so a failed fetch shows nothing.
     */
    @Override
    public void onFetchAdListFailure(VolleyError volleyError, String pageID) {

    }

    // ネットワーク接続状態をチェックする
    protected void checkNetworkStatus() {

        ConnectivityManager connectMng = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentNetworkInfo = connectMng.getActiveNetworkInfo();
        // Both a missing active network (null) and any state other than CONNECTED, such as
        // CONNECTING, count as offline.
        if (currentNetworkInfo == null || currentNetworkInfo.getState() != NetworkInfo.State.CONNECTED) {
            // 接続エラーダイアログを表示
            showError(1);
        }
    }

    protected void workDetail(String tilte) {
        Intent intent = new Intent();
        intent.setClass(this, ContentsBaseActivity.class);
        // The key is appended as is, so tilte ABC yields product_detail.html?productKey=ABC.
        intent.putExtra("URL", "product_detail.html?productKey=" + tilte);
        startActivity(intent);
        mData.haveProductAr(true);
    }

    /**
     * エラーダイアログを表示
     * @param megRid
     */
    protected void showErrorDialog(int megRid) {
        // No dialog is built for a screen that is already finishing. This overload sets no title
        // and never finishes the screen on OK.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            showErrorDialog(builder, megRid, false);
        }
    }

    /**
     * エラーダイアログを表示
     * @param megRid
     */
    protected void showErrorDialog(int titleRid, int megRid, boolean isCallback) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titleRid);
            showErrorDialog(builder, megRid, isCallback);
        }

    }

    /**
     * エラーダイアログを表示
     * @param builder
     * @param megRid
     * @param isCallback
     */
    private void showErrorDialog(AlertDialog.Builder builder, int megRid, final boolean isCallback) {
        builder.setMessage(megRid);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // With isCallback true, OK finishes the activity before dismissing the
                        // dialog.
                        if (isCallback) {
                            finish();
                        }
                        dialog.dismiss();
                    }
                });
        // Because the dialog is cancelable, back can dismiss it without running the OK listener.
        // In that case finish is not called even when isCallback is true.
        builder.setCancelable(true);
        builder.create().show();
    }
}
