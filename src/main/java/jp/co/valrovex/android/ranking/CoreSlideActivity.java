/*
 * Base activity that places each subclass layout inside a shared frame with an action bar, a
 * loading panel and two error panels, and turns horizontal swipes that start at a screen edge into
 * page changes. onCreate reads the swipe distances from dimension resources and measures the
 * display, and dispatchTouchEvent uses both values. A touch that starts near the right edge and
 * moves left opens the store page, and one that starts near the left edge and moves right opens
 * the my-page screen. The keepTouching flag lets a swipe fire at most once per gesture. The title,
 * loading and error helpers rely on views found in setContentView, so subclasses must call it
 * first.
 */
package jp.co.valrovex.android.ranking;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.helper.TutorialHelper;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;

/**
 * Core用 スライドするActivityのクラス
 */
public class CoreSlideActivity extends FragmentActivity {

	/**
	 * Static but assigned in every onCreate, so all instances share the value read last;
	 * getDimension returns it in pixels.
	 */
	private static float MOTION_MOVE;  // スライドするために指を動かす距離
	private static float TOUCH_AREA;   // スライドする画面端からの距離

	/**
	 * Display size in pixels, set once by initScreen; only the width is used, to place the right
	 * edge zone.
	 */
	int Measuredwidth = 0;
	int Measuredheight = 0;

	/**
	 * -1 means no start point is recorded; ACTION_MOVE fills these in if they are still -1.
	 */
	private float startX = -1;
	private float startY = -1;

	private static final int MOTION_MODE_RIGHT = 1;
	private static final int MOTION_MODE_LEFT = 2;

	/**
	 * 0 means the touch did not start in an edge zone, so moves never trigger a page change.
	 */
	private int motion_mode = 0;

	/**
	 * Counter that guards the show methods: it is 1 only while a page is being started and is
	 * reset to 0 before they return.
	 */
	private int called;
	private boolean keepTouching; // 呼ばれたまま待機状態の場合のLock用

	private ImageButton mBackBtn;
	private TextView mTitleTv;

	// View
	public RelativeLayout mSlideView;
	private LinearLayout mLoading;

	public LinearLayout networkErrorLayout;
	public LinearLayout errorLayout;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		// Example: with a touch area of 40px on a 1080px-wide screen, a touch at x=1050 starts in
		// the right zone and one at x=20 starts in the left zone.
		MOTION_MOVE =  getResources().getDimension( R.dimen.move_distance );
		TOUCH_AREA = getResources().getDimension( R.dimen.touch_area );

		initScreen();
	}

	@Override
	public void setContentView( int layoutResID ) {
		// The frame layout itself is set directly; any other layout is inflated into the frame's
		// container.
		if ( layoutResID == R.layout.activity_core_slide  ){
			super.setContentView( layoutResID );
		}else{
			// 共通レイアウトのコンテナに指定レイアウトを差し込む
			super.setContentView( R.layout.activity_core_slide );
			LayoutInflater factory = LayoutInflater.from( this );
			LinearLayout container = ( LinearLayout ) findViewById( R.id.container );

			// Inflated with no parent, so the root's XML layout params are replaced by ones that
			// fill the container; a root that is neither LinearLayout nor RelativeLayout is not
			// added.
			View myView = factory.inflate( layoutResID,null );
			if ( myView instanceof LinearLayout) {
				myView.setLayoutParams( new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT ));
				container.addView( myView );
			} else if ( myView instanceof RelativeLayout ) {
				myView.setLayoutParams( new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT ));
				container.addView( myView );
			}
		}

		// エラー表示ビューを取得
		networkErrorLayout = (LinearLayout)findViewById( R.id.error_access );
		errorLayout = (LinearLayout)findViewById( R.id.error );


		/*
		 * ActionBar
		 */
		mBackBtn = (ImageButton)findViewById( R.id.actionbar_back );
		// Shows the text title in place of the image title.
		findViewById( R.id.actionbar_title_image ).setVisibility( View.GONE );
		findViewById( R.id.actionbar_title ).setVisibility( View.VISIBLE );
		mTitleTv = (TextView)findViewById( R.id.actionbar_title );
		mLoading = (LinearLayout)findViewById( R.id.loading );
		mSlideView = (RelativeLayout)findViewById( R.id.slide_layout );

		mBackBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				finish();
			}
		});

		// The cancel button on the loading panel starts hidden; subclasses can show it.
		setShowCancelLoadingButton( false );
	}


	/**
	 * タイトルのテキストを変更
	 */
	protected void setTitle(String title) {
		// mTitleTv is null until setContentView has run.
		mTitleTv.setText( title );
	}

	/**
	 * ローディングのボタンを表示/非表示
	 */
	protected void setShowCancelLoadingButton ( boolean isShow ) {
		if (isShow) {
			mLoading.findViewById( R.id.loading_button_cancel ).setVisibility(View.VISIBLE);
		} else {
			mLoading.findViewById( R.id.loading_button_cancel ).setVisibility(View.GONE);
		}
	}

	/**
	 * ローディングメソッド OnClick
	 */
	public void onLoadingCancel ( View view ) {
	}

	/**
	 * 画面サイズの取得
	 */
	@SuppressLint("NewApi")
	public void initScreen() {
		Point size = new Point();
		WindowManager windowManager =  getWindowManager();
		// Below SDK 11 the older Display width and height getters are used instead of getSize.
		if ( Build.VERSION.SDK_INT >= 11 ) {
			windowManager.getDefaultDisplay().getSize( size );
			Measuredwidth = size.x;
			Measuredheight = size.y;
		}
		else  {
			Display display = windowManager.getDefaultDisplay();
			Measuredwidth = display.getWidth();
			Measuredheight = display.getHeight();
		}
	}

	@Override
	public boolean dispatchTouchEvent ( MotionEvent event ) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// The right zone is tested first, so on a screen narrower than twice TOUCH_AREA an
				// overlapping touch counts as right.
				if ( event.getX() > Measuredwidth - TOUCH_AREA ) {
					motion_mode = MOTION_MODE_RIGHT;
				}else if ( event.getX() < TOUCH_AREA ) {
					motion_mode = MOTION_MODE_LEFT;
				}else{
					motion_mode = 0;
				}

				startX = event.getX();
				startY = event.getY();
				// a new gesture: a slide that ended in a cancel leaves the flag set
				keepTouching = false;

				break;

			case MotionEvent.ACTION_MOVE:

				// 縦方向の移動量が大きい場合は処理しない
				if ( Math.abs( startY - event.getY() ) > MOTION_MOVE ) {
					break;
				}

				// すでに呼ばれたあとの場合は処理しない
				if ( keepTouching ) break;

				// 初回処理 initialize
				if (startX == -1) startX = event.getX();
				if (startY == -1) startY = event.getY();

				if (motion_mode == MOTION_MODE_RIGHT) {
					// Example: start x=1060, MOTION_MOVE=50, finger at x=1005 gives 55 > 50, so
					// the page opens and the event is not passed on to child views.
					if ( startX - event.getX() > MOTION_MOVE ) {
						keepTouching = true;
						return showRightPage();
					}
				}else if (motion_mode == MOTION_MODE_LEFT) {
					if ( event.getX() - startX > MOTION_MOVE ) {
						keepTouching = true;
						return showLeftPage();
					}
				}
				break;

			case MotionEvent.ACTION_UP:

				// After a swipe has fired, the release is consumed so child views do not treat it
				// as a click.
				if (keepTouching) {
					// 一連の処理が終わったのでフラグをFalseにする
					keepTouching = false;
					// フラグを初期化
					startX = -1;
					startY = -1;
					return true;
				}

				// フラグを元に戻す
				keepTouching = false;

				// フラグを初期化
				startX = -1;
				startY = -1;
				break;
		}

		boolean ret = false;
		// An IllegalArgumentException from child dispatch is caught, and the event is then
		// reported as not handled.
		try {
			ret = super.dispatchTouchEvent( event );
		}catch (IllegalArgumentException e){
		}

		return ret;
	}

	/**
	 * 右方向へ向かう場合
	 */
	private boolean showRightPage () {
		// During the tutorial the swipe is consumed but no page is opened.
		boolean ret = true;
		if ( called == 0 ) {
			called++;

			if (TutorialHelper.isTutorial()) {
				called = 0;
				return ret;
			}

			// Opens the store page with an empty store ID and the search screen's class name as
			// extras.
			Intent intent = new Intent( this, MyStoreActivity.class );
			intent.putExtra( "STORE_ID", "" );
			intent.putExtra( "CLASSNAME", "jp.co.valrovex.android.ranking.StoreSearchActivity" );
			startActivity( intent );
			overridePendingTransition( R.anim.animation_fadein, R.anim.move_out_left );

			called = 0;

		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * 左方向へ向かう場合
	 */
	private boolean showLeftPage () {
		boolean ret = true;
		if ( called == 0 ) {
			called++;

			if (TutorialHelper.isTutorial()) {
				called = 0;
				return ret;
			}

			// Opens the my-page screen with no extras.
			Intent intent = new Intent( this, MyPageActivity.class );
			startActivity( intent );
			overridePendingTransition( R.anim.animation_fadein, R.anim.move_out_right );

			called = 0;

		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * ホームに戻る
	 */
	public void onClickHomeButton( View v ) {
		Intent intent = new Intent(CoreSlideActivity.this,
				MainLayoutActivity.class);
		// CLEAR_TOP returns to an existing MainLayoutActivity in the task and removes the
		// activities above it.
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( intent );
		finish();
	}

	/**
	 * エラー表示 エラーのパターン ERROR or ERROR_ACCESS
	 */
	public void showErrorNetwork(final int error) {

		// Hides the loading panel before the error panel is shown.
		findViewById( R.id.loading ).setVisibility( View.GONE );

		int resourceID;
		// Any value other than ERROR_ACCESS shows the general error panel.
		if (error == ErrorActivity.ERROR_ACCESS) {
			resourceID = R.id.error_access;
		} else {
			resourceID = R.id.error;
		}

		final View errorView = findViewById(resourceID);
		errorView.setVisibility( View.VISIBLE );

		// 接続エラーは表示を閉じ、それ以外はHome画面に戻る
		final View btn = errorView.findViewById( R.id.loading_button_cancel );
		// Each call replaces the listener. For errors other than ERROR_ACCESS, the listener
		// returns home without finishing this activity.
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View view) {
				if (error == ErrorActivity.ERROR_ACCESS) {
					errorView.setVisibility(View.GONE);
				} else {
					Intent intent = new Intent();
					intent.setClass( CoreSlideActivity.this, MainLayoutActivity.class);
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					startActivity( intent );
				}
			}
		});
	}

	/**
	 * 商品検索へ飛ぶ
	 */
	public void onProductSearch(View v) {
		// Product search does nothing during the tutorial.
		if (!TutorialHelper.isTutorial()) {
			Intent intent = new Intent(CoreSlideActivity.this,
					SearchActivity.class);
			startActivity( intent );
		}
	}

	/**
	 * エラー表示を消す
	 */
	public void hideErrorNetwork() {
		findViewById( R.id.error_access ).setVisibility(View.GONE);
		findViewById( R.id.error ).setVisibility(View.GONE);
	}

	/**
	 * mLoading is set in setContentView, so this must be called after it.
	 */
	protected void setShowLoading( boolean isShow ) {
		if ( isShow ){
			mLoading.setVisibility( View.VISIBLE );
		}else{
			mLoading.setVisibility( View.GONE );
		}
	}
}
