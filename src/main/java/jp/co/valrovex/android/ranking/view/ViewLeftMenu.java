/*
 * Builds the side menu panel. It inflates the menu layout, sends every row's tap to one click
 * handler, and opens a web page or an app screen for the tapped row. getInstance keeps one static
 * panel per context, and onDetachedFromWindow clears it when that panel leaves its window. A
 * static flag drives the new-info badge: onNewInfo sets it and tapping the info row clears it. The
 * badge and the login row are read again from that flag and from LoginStatusHelper each time the
 * panel becomes visible.
 */
package jp.co.valrovex.android.ranking.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.FavoriteActivity;
import jp.co.valrovex.android.ranking.InformationActivity;
import jp.co.valrovex.android.ranking.LoginActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.SettingActivity;
import jp.co.valrovex.android.ranking.ValrovexLogActivity;
import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;

public class ViewLeftMenu extends RelativeLayout implements View.OnClickListener, MainLayoutActivity.OnNewInfoListener {

    /**
     * Shared panel handed out by getInstance. It is public and static, so it outlives any one
     * activity until onDetachedFromWindow clears it.
     */
    public static  ViewLeftMenu thisView;
    
    /**
     * Creates the panel on the first call, and again for another context or once the panel has
     * left its window. Other calls return the same instance.
     */
    public static ViewLeftMenu getInstance(Context context) {
        // The contexts are compared by identity, so a different Context object, even for the same
        // activity class, gets a new panel built by init.
        if (thisView == null || thisView.context != context) {
            thisView = new ViewLeftMenu(context);
        }
        return thisView;
    }

    public ViewLeftMenu(Context context) {
        super(context);
        init(context);
    }

    public ViewLeftMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewLeftMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * This flag is static, so a notice reported while no panel exists, or to a panel that is later
     * replaced, still shows on the next panel built or shown.
     */
    private static boolean hasNewInfo = false;

    /**
     * Kept so onClick can start activities and getInstance can tell contexts apart.
     */
    private Context context;

    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and then added, so the layout params of its XML
        // root are not applied against this RelativeLayout.
        View view = inflater.inflate(R.layout.fragment_left_menu, null);
        addView(view);

        // ActionBar
        findViewById(R.id.actionbar_back).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar_title_image).setVisibility(View.GONE);
        findViewById(R.id.actionbar_title).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.actionbar_title)).setText(R.string.menu_mypage);

        // Every row is sent to this object's onClick, which tells the rows apart by view id.
        findViewById(R.id.txt_tpoint).setOnClickListener(this);
        findViewById(R.id.txt_rank).setOnClickListener(this);
        findViewById(R.id.info_wrapper).setOnClickListener(this);
        findViewById(R.id.setting_wrapper).setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.favourite_wrapper).setOnClickListener(this);
        findViewById(R.id.history_wrapper).setOnClickListener(this);
        // The login row is hidden when the status equals 1; onVisibilityChanged checks it again.
        if (LoginStatusHelper.getUserLoginStatus() == 1) {
            findViewById(R.id.login).setVisibility(View.GONE);
        }
        // The first badge state comes from the static flag, so a panel built after onNewInfo shows
        // the badge at once.
        if (hasNewInfo) {
            findViewById(R.id.new_info).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.new_info).setVisibility(View.GONE);
        }
    }

    /**
     * 新着のお知らせがあることを記録する.
     */
    @Override
    public void onNewInfo() {
        hasNewInfo = true;
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // onNewInfo only sets the flag and does not touch the view, so the badge, like the login
        // row, is re-synced each time the panel becomes visible. The null checks cover calls made
        // before init has added the layout.
        if (visibility == View.VISIBLE) {
            if (findViewById(R.id.login) != null) {
                findViewById(R.id.login).setVisibility(LoginStatusHelper.getUserLoginStatus() == 1 ? View.GONE : View.VISIBLE);
            }
            if (findViewById(R.id.new_info) != null) {
                if (hasNewInfo) {
                    findViewById(R.id.new_info).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.new_info).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The shared reference is cleared only if it still points here, so a newer panel made for
        // another context is not dropped when an older one detaches.
        if (thisView == this) {
            thisView = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for any id not listed below, and then nothing is started.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.txt_tpoint:
                // The two point rows open an outside web page through ACTION_VIEW instead of an
                // in-app screen.
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://points.example/tm/pc/login/STKIp0001001.do?MOVE_URL=https%3a%2f%2fpoints%2eexample%2ftp%2findex%2epl%3fxpg%3dPCPT0102"));
                break;
            case R.id.txt_rank:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://points.example/tm/pc/login/STKIp0001001.do?MOVE_URL=https%3a%2f%2fpoints%2eexample%2frank%2findex%2epl%3fxpg%3dPCRK0202%26alias%3dshop"));
                break;
            case R.id.history_wrapper:
                // App screens get an explicit class, and the web-backed ones also get a page name
                // in the URL extra.
                intent = new Intent();
                intent.setClass(context, ValrovexLogActivity.class);
                intent.putExtra("URL", "tsutayalogapp.html");
                break;
            case R.id.favourite_wrapper:
                intent = new Intent();
                intent.setClass(context, FavoriteActivity.class);
                intent.putExtra("URL", "favorites.html");
                break;
            case R.id.info_wrapper:
                intent = new Intent();
                intent.setClass(context, InformationActivity.class);
                // Opening the notices clears both the badge and the shared flag, so later panels
                // start without the badge until onNewInfo fires again.
                findViewById(R.id.new_info).setVisibility(View.GONE);
                hasNewInfo = false;
                break;
            case R.id.setting_wrapper:
                intent = new Intent();
                intent.setClass(context, SettingActivity.class);
                break;
            // This row can only be tapped while it is visible, which is when the login status is
            // not 1.
            case R.id.login:
                intent = new Intent();
                intent.setClass(context, LoginActivity.class);
                intent.putExtra("URL", "https://www.shop.example/smartphone/ap/search/cp_login/login.html");
        }
        if (intent != null) {
            context.startActivity(intent);
        }
    }

}
