/*
 * Shows a queue of ads passed in by the launching intent, one at a time, each in an AdFragment
 * placed in the container. showAd walks the shared iterator, skipping ads that fail the display
 * check or lack the view flag, and ends the activity through Ad_finish once none remain. The back
 * key moves to the next ad instead of popping the back stack. The fragment reports taps through
 * the AdCallbacks methods, where a detail tap opens a link or another screen depending on the ad's
 * status and link prefix. The edge-swipe handling in dispatchTouchEvent only acts while hasMenu is
 * set.
 */
package jp.co.valrovex.android.ranking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.valrovex.android.ranking.api.model.Ad;
import jp.co.valrovex.android.ranking.ar.pp.android.activity.CameraActivity;
import jp.co.valrovex.android.ranking.fragments.AdFragment;
import jp.co.valrovex.android.ranking.fragments.WebViewFragment;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;

public class AdActivity extends FragmentActivity implements AdFragment.AdCallbacks {
	//左右へのスワイプ検出設定値
	private static final int MOTION_MODE_RIGHT = 1;
	private static final int MOTION_MODE_LEFT = 2;
	/**
	 * Distance in pixels a finger must travel to count as a swipe; static, but assigned from a
	 * dimension resource in onCreate.
	 */
	private static float MOTION_MOVE;
	/**
	 * Width in pixels of the strip along each side edge where a swipe must start.
	 */
	private static float TOUCH_AREA;
	
    /**
     * Shared by showAd and onBackPressed; each showAd call consumes at least one ad from it.
     */
    private Iterator<Ad> mAdIterator;
    private String mPageID = null;
	/**
	 * -1 means no touch start is recorded; both coordinates are reset to -1 on ACTION_UP.
	 */
	private float startX = -1;
	private float startY = -1;
    /**
     * Guard for showRightPage and showLeftPage; it is back to 0 before either method returns.
     */
    private int called;
    private int motion_mode = 0;
    /**
     * Set once a swipe has opened a page, so later moves of the same gesture are ignored and its
     * ACTION_UP is consumed.
     */
    private boolean keepTouching;
    /**
     * Turns on the edge-swipe handling in dispatchTouchEvent; cleared by showAd and set when a
     * detail tap falls through to the content screen.
     */
    private boolean hasMenu;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);

		Intent thisIntent = getIntent();
		mPageID = thisIntent.getStringExtra("PAGE_ID");
		ArrayList<Ad> list = thisIntent.getParcelableArrayListExtra("ADs");

		// The list must be present and hold at least one ad, because showAd calls next() without
		// first checking hasNext().
		mAdIterator = list.iterator();
		
		// Dimension resources come back in pixels for the current screen, so these thresholds
		// compare directly with MotionEvent coordinates.
		MOTION_MOVE = getResources().getDimension(R.dimen.move_distance);
		TOUCH_AREA = getResources().getDimension(R.dimen.touch_area);

		showAd();
	}
    
	/**
	 * Precondition: the iterator has another ad. An ad is shown only when isDisplay passes for
	 * this page and viewFlg is exactly "1"; otherwise the method recurses to the next ad, one
	 * stack frame per skipped ad, and calls Ad_finish after the last one.
	 */
	public void showAd() {
		hasMenu = false;		
		Ad ad = mAdIterator.next();
		//広告を表示出来るか判定
		if(ad.isDisplay(mPageID, AdActivity.this)){
			if(ad.viewFlg != null && ad.viewFlg.equals("1")) {
				FragmentManager mFragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction =
						mFragmentManager.beginTransaction();
				AdFragment f = new AdFragment();
				transaction.replace(R.id.container, AdFragment.newInstance(ad, mPageID));
				transaction.addToBackStack(null);
				transaction.commitAllowingStateLoss();
				// Runs the replace now rather than later, so the new fragment is in place when
				// showAd returns; commitAllowingStateLoss lets the commit go through even after
				// state has been saved.
				mFragmentManager.executePendingTransactions();
			} else if (mAdIterator.hasNext()) {
				showAd();
			} else {
				Ad_finish();
			}
		} else if (mAdIterator.hasNext()) {
			showAd();
		} else {
			Ad_finish();
		}
    }
    
    @Override
    public void onBackPressed() {
    	// Super is not called, so the back stack built by showAd is never popped here; back either
    	// replaces the current ad with the next one or ends the activity.
    	if(mAdIterator.hasNext()){
	    	//再び次の広告動かす
	    	showAd();
    	} else {
            Ad_finish();
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
    
    //広告表示の終了
    public void Ad_finish(){
    	// commit writes synchronously, so LoadFlg is stored as 0 before finish runs.
    	SharedPreferences pref_ad = getSharedPreferences("tapAdInit", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref_ad.edit();
		editor.putInt("LoadFlg", 0);
		editor.commit();		
		finish();
    }

	@Override
	public void onStartWebViewFragment(WebViewFragment fragment, String gaPageId) {

	}

	@Override
	public void onClickHomeButton() {
    	// Unlike Ad_finish, this leaves the stored LoadFlg unchanged.
    	finish();
	}
	
	@Override
	public void onWebViewPageFinished(WebViewFragment fragment) { }

	@Override
	public void onUpdateContent(String url, WebViewFragment fromFragment) { }

	@Override
	public void onClickDetailButton(AdFragment fragment, Ad ad) {
		//詳細をタップ
    	switch(ad.status) {
    	// Status 1 opens linkURL in whatever app handles it through ACTION_VIEW; status 2 treats
    	// it as an in-app route chosen by prefix; any other status is only logged and the ad stays
    	// on screen.
    	case 1:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.linkURL));
			startActivity(intent);
    		Ad_finish();
    		break;
    	case 2:
    		// Prefixes are tested in this order with startsWith, so a link such as "tap040" also
    		// matches "tap04".
    		if(ad.linkURL.startsWith("tap04")){
    			Intent activity = new Intent(getApplication(), MainLayoutActivity.class);
    			// Brings an existing instance of that activity to the front rather than stacking a
    			// new one.
    			activity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(activity);
				
			}else if(ad.linkURL.startsWith("tap11")){
				Intent weblist = new Intent(getApplication(), WebMagazineListActivity.class);
				startActivity(weblist);
				
			}else if(ad.linkURL.startsWith("tap12")){
				Intent cameraAR = new Intent(getApplication(),CameraActivity.class);
				cameraAR.putExtra("URL", "valrovex_ar");
				startActivity(cameraAR);
					
			}else if(ad.linkURL.startsWith("tap15")){
				Intent tapMyPage = new Intent(getApplication(), MainLayoutActivity.class);
				tapMyPage.putExtra("OPEN_PAGE_TYPE", 1);
				startActivity(tapMyPage);
				
			}else if(ad.linkURL.startsWith("tap16")){
				Intent favorite = new Intent(getApplication(), FavoriteActivity.class);
				favorite.putExtra("URL", "favorites.html");
				startActivity(favorite);
				
			}else if(ad.linkURL.startsWith("tap17")){
				Intent tsutayalog = new Intent(getApplication(), ValrovexLogActivity.class);
				tsutayalog.putExtra("URL", "tsutayalogapp.html");
				startActivity(tsutayalog);
				
			}else if(ad.linkURL.startsWith("tap18")){
				Intent tappInformation = new Intent(getApplication(), InformationActivity.class);
				startActivity(tappInformation);
				
			}else if(ad.linkURL.startsWith("tap19")){
				Intent setting = new Intent(getApplication(), SettingActivity.class);
				startActivity(setting);
				
			}else if(ad.linkURL.startsWith("tap20")){
			} else if(ad.linkURL.startsWith("tap22")){
				Intent intentRanking = new Intent(getApplication(),
						RankingActivity.class);
				intentRanking.putExtra("URL", "ranking_new.html");
				startActivity(intentRanking);
				
			}else if(ad.linkURL.startsWith("tap23")){
				Intent releaseCal = new Intent(getApplication(),
						ReleaseCalendarActivity.class);
				releaseCal.putExtra("URL","http://s.shop.example/smartphone/ap/search/rels_v6/dvd_rental.html");
				startActivity(releaseCal);

			}else if(ad.linkURL.startsWith("tap30")){
				Intent rental = new Intent(getApplication(),
						MainLayoutActivity.class);
				// If MainLayoutActivity is already in the task, the activities above it are
				// closed.
				rental.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				rental.putExtra("OPEN_PAGE_TYPE", 2);
				startActivity(rental);						
			} else if(ad.linkURL.startsWith("tap31")){
				Intent climorcoupon = new Intent(getApplication(),
						ClimorCouponActivity.class);
				climorcoupon.putExtra("URL","climorcoupon.html");
				startActivity(climorcoupon);
			}else{
				// Any unmatched link is passed whole to ContentsBaseActivity; hasMenu is set just
				// before Ad_finish closes this activity.
				Intent intentContent = new Intent(this, ContentsBaseActivity.class);
				intentContent.putExtra("URL", ad.linkURL.toString());
				startActivity(intentContent);
				hasMenu = true;
			}
    		// Runs for every status-2 link, including a "tap20" one that starts no screen, so the
    		// ad queue always ends after a status-2 tap.
    		Ad_finish();
    		break;
    	default:
    		// Nothing is finished or started, so the user stays on the current ad.
    		final String alert = "正常な値ではありません。";
    		Log.e("TAP Error", alert);
    		break;
    	}
	}
	
    //右側画面の呼び出し
    private boolean showRightPage() {
    	// Returns true only when the page was launched; startActivity returns at once, so called
    	// is 0 again before this method ends.
    	boolean result = false;
    	if (called == 0) {
			called++;
			Intent intent = new Intent(AdActivity.this,
					MyStoreActivity.class);
			intent.putExtra("STORE_ID", "");
			intent.putExtra("CLASSNAME",
					"jp.co.valrovex.android.ranking.StoreSearchActivity");
			startActivity(intent);
			// The new screen fades in while this one slides out to the left.
			overridePendingTransition(R.anim.animation_fadein,
					R.anim.move_out_left);
			called = 0;
			result = true;
		}
		return result;
    }
    
    //左側画面の呼び出し
    private boolean showLeftPage() {
    	boolean result = false;
    	if (called == 0) {
			called++;
			Intent intent = new Intent(AdActivity.this,
					MyPageActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.animation_fadein,
					R.anim.move_out_right);

			called = 0;
			result = true;
		}
		return result;
    }
        
    @Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = false;
		// With hasMenu off, touches go straight to the views; an IllegalArgumentException thrown
		// while dispatching is dropped and the event is reported as unhandled.
		if (!hasMenu) {
			try {
				result = super.dispatchTouchEvent(event);
			} catch (IllegalArgumentException e) {
				// タッチ処理中の例外は無視する
			}
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// A touch starting within TOUCH_AREA of the container's right edge arms a right
				// swipe, one near the left edge a left swipe; with width 1080 and TOUCH_AREA 48, x
				// above 1032 arms the right side and x below 48 the left.
				if (event.getX() > findViewById(R.id.container).getWidth()
						- TOUCH_AREA) {
					motion_mode = MOTION_MODE_RIGHT;
				} else if (event.getX() < TOUCH_AREA) {
					motion_mode = MOTION_MODE_LEFT;
				} else {
					motion_mode = 0;
				}
				startX = event.getX();
				startY = event.getY();
				keepTouching = false;
				break;
			}
			case MotionEvent.ACTION_MOVE:
				// A gesture that drifts vertically more than MOTION_MOVE, or that has already
				// opened a page, is just passed on to the views.
				if (Math.abs(startY - event.getY()) > MOTION_MOVE
						|| keepTouching) {
					break;
				} else if (startX == -1) {
					startX = event.getX();
				}
				if (startY == -1) {
					startY = event.getY();
				}
				if (motion_mode == MOTION_MODE_RIGHT) {
					// Right mode needs a leftward drag: with MOTION_MOVE 60 and a start at x 1050,
					// the page opens once x drops below 990, and returning here keeps that move
					// from reaching the views.
					if (startX - event.getX() > MOTION_MOVE) {
						keepTouching = true;
						return showRightPage();
					}
				}else if (motion_mode == MOTION_MODE_LEFT) {
					if (event.getX() - startX > MOTION_MOVE) {
						keepTouching = true;
						return showLeftPage();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// The ACTION_UP that ends a page-opening swipe is consumed; start points are
				// cleared either way so the next gesture starts fresh.
				if (keepTouching) {
					keepTouching = false;
					startX =-1;
					startY = -1;
					return true;
				} else {
					keepTouching = false;
					startX =-1;
					startY = -1;
				}
				break;
			}
			// Every event not consumed above, including ACTION_DOWN, still reaches the views.
			result = super.dispatchTouchEvent(event);
		}
		return result;
	}
	public void onProductSearch(View view) {
		// キーワードボタン
		Intent intentSearch = new Intent(this, SearchActivity.class);
		startActivity(intentSearch);
		// Zero resources turn off the enter and exit animations for this switch.
		overridePendingTransition(0, 0);
	}
}
