/*
 * Drives a tap-to-recognize camera flow. A tap on the content layout starts autofocus, the
 * autofocus callback takes a picture, and the picture callback saves a snapshot and sends it for
 * recognition. The result handler then opens a list, a detail page or a plain URL. Boolean flags
 * shared by these callbacks make taps wait while focus, capture or recognition is running, and
 * block them once the server reports end of service. The preview and overlay are built in onResume
 * through openCamera and torn down in onPause, while the recognizer and metadata clients run on
 * their own threads from onCreate until onDestroy shuts them down.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.ar.pp.android.Const;
import jp.co.valrovex.android.ranking.ar.pp.android.image.ImageCache;
import jp.co.valrovex.android.ranking.ar.pp.android.image.Snapshot;
import jp.co.valrovex.android.ranking.ar.pp.android.metadata.MetaDataClientManager;
import jp.co.valrovex.android.ranking.ar.pp.android.recognize.RecognizeClientManager;
import jp.co.valrovex.android.ranking.ar.pp.android.recognize.TWSContentResult;
import jp.co.valrovex.android.ranking.ar.pp.android.util.AssetHelper;
import jp.co.valrovex.android.ranking.ar.pp.android.util.FileHelper;
import jp.co.valrovex.android.ranking.ar.pp.android.util.SharedPreferencesWrapper;
import jp.co.valrovex.android.ranking.ar.pp.android.view.CameraOverlayView;
import jp.co.valrovex.android.ranking.ar.pp.android.view.CameraPreview;
import jp.co.valrovex.android.ranking.ar.pp.android.view.SharedParam;
import jp.co.valrovex.android.ranking.util.AAUtils;
import jp.co.valrovex.android.ranking.util.GAUtils;
import jp.co.valrovex.android.ranking.util.Utils;
import jp.co.valrovex.pp.android.connector.PPConnector;

public class CameraActivity extends BaseActivity {


  /**
   * 撮影時に自動フォーカスが合ったかどうか
   */
  private boolean isAutoforcused;


  /**
   * オートフォーカスを呼んだかどうか
   */
  private boolean isAutoforcusStarted;


  /**
   * 撮影中かどうかのフラグ
   */
  private boolean isPictureTaking;

  /**
   * 画像認識処理中かどうかのフラグ
   */
  private boolean isRecognization;


  /**
   * サービス提供時間外かどうか
   */
  private boolean isEndOfService;

  /**
   * エラー発生中
   */
  private boolean isError;

  /** 自動フォーカス時のコールバック */
  private Camera.AutoFocusCallback autoFocusListener = new Camera.AutoFocusCallback() {

    // The success argument is ignored, so a failed focus still shoots. A picture is taken only
    // when a tap started focus and no capture or recognition is running. isAutoforcused is set
    // before takePicture so a repeated callback cannot shoot twice, and it stays set until
    // onPictureTaken clears it.
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
      if(!isRecognization && !isAutoforcused && isAutoforcusStarted && !isPictureTaking ){
        isAutoforcused = true;
        if ( cameraPreview != null ) {
          cameraPreview.takePicture(shutterListener, null,null, pictureListenter);
          isAutoforcusStarted = false;
        }
      }
    }
  };

  /** 画像撮影時のコンテキストのコールバック */
  private Camera.PictureCallback pictureListenter = new Camera.PictureCallback() {
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      // Stopping the preview freezes the screen during recognition. onError restarts it, and
      // onResume rebuilds it through openCamera.
      cameraPreview.stopPreview();
      isPictureTaking = true;
      isAutoforcused = false;
      // With no image data only the capture flag is reset, and the preview stays stopped.
      if(data == null){
        isPictureTaking = false;
      }else{
        //画像ファイルを保存
        snapshot.createSnapshot(data);
        showAnimation();
        isPictureTaking = false;
        // The flag is raised before recognize() so dispatchTouchEvent swallows every touch until a
        // handler callback lowers it.
        isRecognization = true;
        //画像認識のリクエストを送る
        recognizerClient.recognize();
      }
    }
  };

  /**
   * シャッター時のコールバック。処理は行わない
   */
  private Camera.ShutterCallback shutterListener = new Camera.ShutterCallback() {
    @Override
    public void onShutter() {
    }
  };


  /**
   * 画像認識結果を受け取るコンテキストのコールバック。
   */
  private RecognizeClientManager.RecognizeHandler recognizeHandler = new RecognizeClientManager.RecognizeHandler() {

    // Picks the next screen from the result count. A null or empty result, a count above one, or
    // any other count opens ListActivity with the result in a bundle. For example, 3 hits open the
    // list. A single hit with a URL code goes to workDetail with its sell or JAN code, and a
    // single hit without one opens its URL in a viewer.
    @Override
    public void onSuccess(TWSContentResult res) {
      clearAnimation();
      //画面遷移
      Intent intent = new Intent();
      // self is used here because inside this anonymous handler this is the handler, not the
      // activity.
      intent.setClass(self,ListActivity.class);
      intent.putExtra("URL", "valrovex_ar_list");
      if (res == null || res.isEmpty()) {
        //結果が無い場合もリストを表示する
        Bundle b = new Bundle();
        b.putSerializable("key.result", res);
        intent.putExtra("name.recognize.result", b);
        startActivity(intent);
      } else if (res.getCount() > 1) {
        //認識結果が複数の場合、リストを表示
        Bundle b = new Bundle();
        b.putSerializable("key.result", res);
        intent.putExtra("name.recognize.result", b);
        startActivity(intent);
      } else if (res.getCount() == 1) {
        //認識結果が一件で詳細情報（URLコード）が含まれる場合、作品詳細ページ
        if (res.getUrlCode(0) != null) {
          workDetail(res.getSellCodeOrJanCode(0));
        } else {
          //認識結果が一件で詳細情報(URLコード)が含まれない場合、結果のURLを開く
          Uri uri = Uri.parse(res.getUrl(0));
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
      } else {
        //それ以外の場合もリストを表示する
        Bundle b = new Bundle();
        b.putSerializable("key.result", res);
        intent.putExtra("name.recognize.result", b);
        startActivity(intent);
      }
      //認識中フラグを戻す
      isRecognization = false;	
    }

    /**
     * 認識サービスのエラーが発生した場合認識に失敗したことを表すアラートを表示し、各種フラグを操作する
     */
    public void onError() {
      GAUtils.postGA(CameraActivity.this, "jackesha_search_error");
      AAUtils.sendAATag("\u30b8\u30e3\u30b1\u5199\uff01\u691c\u7d22\u7d50\u679c\uff08\u30a8\u30e9\u30fc\uff09",
          "\u30b8\u30e3\u30b1\u5199\uff01");
      // The flag is lowered before the alert so the screen accepts touches again.
      isRecognization = false;
      clearAnimation();
      showError(1);
      // Restart the preview stopped in onPictureTaken so the user can tap again; a pause or the
      // end of service may have dropped it.
      if (cameraPreview != null) {
        cameraPreview.startPreview();
      }
    }

    /**
     * キャンセルボタン押下などにより、検索結果のハンドリングが出来なかった場合に呼び出される
     */
    public void onCancel() {
      // Unlike onError, the preview is not restarted here.
      isRecognization = false;
      clearAnimation();
    }

    @Override
    public void onEndOfService() {
      informEndOfService();
    }

  };

  /**
   * The metadata client reports only end of service, handled the same way as by the recognizer.
   */
  private MetaDataClientManager.MetaDataHandler metaDataHandler = new MetaDataClientManager.MetaDataHandler() {
    @Override
    public void onEndOfService() {
      informEndOfService();
    }
  };


  private View animationView;
  
  /**
   * 画像認識中のアニメーションを表示する
   */
  private void showAnimation(){
    // The view is looked up here and kept in animationView so clearAnimation can detach the
    // drawable later.
    animationView = findViewById(R.id.animation);
    AnimationDrawable animation = metaDataClientManager.getAnimation();
    animationView.setBackgroundDrawable(animation);
    animation.start();
  }

  /**
   * 画像認識中のアニメーションを消去する
   */
  private void clearAnimation(){
    // Both null checks let this run before any animation has been shown, as in onError or
    // informEndOfService.
    AnimationDrawable animation = metaDataClientManager.getAnimation();
    if (animation != null) {
      animation.stop();
    }
    if (animationView != null) {
      animationView.setBackgroundDrawable(null);
    }
  }


  /**
   *サーバーから提供時間外のレスポンスを受け取った場合に呼び出される
   */
  private void informEndOfService() {
    // The flag blocks every later tap until onResume resets it. The preview is stopped, removed
    // and nulled, so the null checks elsewhere skip it.
    isEndOfService = true;
    clearAnimation();

    if (cameraPreview != null) {
      cameraPreview.stop();
      layout.removeView(cameraPreview);
      cameraPreview = null;
    }
    showError(0);

    AAUtils.sendAATag("\u30a8\u30e9\u30fc\u30da\u30fc\u30b8:\u30ab\u30e1\u30e9\u8d77\u52d5\u753b\u9762",
        "\u30a8\u30e9\u30fc\u30da\u30fc\u30b8");
  }

  private CameraPreview cameraPreview;

  private MetaDataClientManager metaDataClientManager;

  private RecognizeClientManager recognizerClient;

  private RelativeLayout layout;

  /**
   * Holds the activity for use inside anonymous handlers.
   */
  private Context self;
  private CameraOverlayView cameraOverlayview;

  private Snapshot  snapshot;

  private PPConnector ppConnector;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    GAUtils.postGA(this,"jackesha_top");

    self = this;
    // SharedParam is initialized before its display size fields are read for the Snapshot below.
    SharedParam.initialize(this);

    SharedPreferencesWrapper.initializa(getApplicationContext());
    AssetHelper.initialize(getApplicationContext());
    FileHelper.initialize(getApplicationContext());

    layout = (RelativeLayout) findViewById(R.id.content);

    snapshot = new Snapshot(getApplicationContext(),SharedParam.sDisplaySizeWidth,SharedParam.sDisplaySizeHeight);

    PPConnector.Config config = new PPConnector.Config();
    config.host = "ap.recognition.example";
    config.port = Const.SERVER_PORT;
    config.appId = "YOUR_APP_ID";
    config.connectionTimeout = Const.SERVER_CONNECTION_TIMEOUT;
    config.socketTimeout = Const.SERVER_SOCKET_TIMEOUT;
    // One connector is shared by the metadata and recognition managers created below.
    ppConnector = new PPConnector(config);

    metaDataClientManager = MetaDataClientManager.getInstance(ppConnector, metaDataHandler);
    // The metadata manager runs on its own thread; openCamera later asks it to download metadata.
    new Thread(metaDataClientManager).start();
    layout = (RelativeLayout) findViewById(R.id.content);
    layout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        synchronized (this) {
          if (!isError) {
            isError = false;
            // A tap counts only when no stage is in progress. A second tap while focus is pending
            // clears isAutoforcusStarted, so the pending autofocus callback will not shoot. The
            // next tap then starts focus again.
            if (!isEndOfService && !isRecognization && !isPictureTaking && !isAutoforcused) {
              //画像認識実行中でも、すでに撮影後でも無い場合はタップを受け付ける
              if (cameraPreview != null && !isAutoforcusStarted) {

                cameraPreview.setAutoFoucus(autoFocusListener);
                isAutoforcusStarted = true;
              } else {
                isAutoforcusStarted = false;
              }
            }
          }
        }
      }
    });

    recognizerClient = new RecognizeClientManager(ppConnector, recognizeHandler);
    new Thread(recognizerClient).start();

    LinearLayout footer = (LinearLayout)findViewById(R.id.footer);
    // Returning true consumes every touch on the footer, so it goes no further.
    footer.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent motionevent) {

        return true;
      }
    });


    getAd("tap12");
  }

  @Override
  protected void onChangeMenuState(boolean isOpenSideMenu) {
    super.onChangeMenuState(isOpenSideMenu);
    if (isOpenSideMenu) {		
      //サイドメニューが開いたらカメラをストップさせる (終了後などでプレビューが無ければ何もしない)
      if (cameraPreview != null) {
        cameraPreview.stopPreview();
      }
    } else {
      //サイドメニューが閉じたら以前と同じモードかどうかをチェックする。
      //同じモードの場合はプレビューを再開し、違う場合はViewを削除する
      SharedPreferences pref = getSharedPreferences("save_menuID", 0);
      selectedMenuID = Utils.getMenuID(getIntent().getExtras().getString("URL"));
      if (pref.getInt("LAST_menuID", 0) != selectedMenuID) {
        if (cameraPreview != null) {
          layout.removeView(cameraPreview);
          cameraPreview = null;
          layout.removeView(cameraOverlayview);
          cameraOverlayview = null;
        }
      } else if (cameraPreview != null) {
        cameraPreview.startPreview();  
      }    	
    }
  }

  private int selectedMenuID;

  /**
   * 各種フラグ類を戻す
   */
  @Override
  public void onResume() {
    super.onResume();

    isRecognization = false;
    isPictureTaking = false;
    isAutoforcused = false;
    isAutoforcusStarted = false;
    isEndOfService = false;
    isError = false;

    checkNetworkStatus();

    openCamera();
  }

  /**
   * Saves the menu ID and view mode 1 that onChangeMenuState later compares against, then starts
   * the metadata download. The preview goes in at index 0 so it stays below the layout's other
   * children, and the overlay is added on top, filling the parent. Any exception shows error 0,
   * the same alert as end of service.
   */
  public void openCamera() {
    try {

      SharedPreferences pref = getSharedPreferences("save_menuID", 0);
      SharedPreferences.Editor editor = pref.edit() ;
      editor.putInt("LAST_menuID", Utils.getMenuID(getIntent().getExtras().getString("URL")));
      editor.putInt("LAST_ViewMode", 1);
      editor.commit();

      metaDataClientManager.downloadMetaData();


      cameraPreview = new CameraPreview(this);
      ViewGroup.LayoutParams previewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layout.addView(cameraPreview, 0, previewLayoutParams);
      cameraOverlayview = new CameraOverlayView(this);
      layout.addView(cameraOverlayview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

    } catch (Exception e) {
      showError(0);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The camera and its overlay are released on every pause and rebuilt in onResume through
    // openCamera.
    if (cameraPreview != null) {
      cameraPreview.stop();
      layout.removeView(cameraPreview);
      cameraPreview = null;
    }
    if (cameraOverlayview != null) {
      layout.removeView(cameraOverlayview);
      cameraOverlayview = null;
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Both client threads are shut down here, after every screen return, not in onPause.
    super.onDestroy();
    if (recognizerClient != null) {
      recognizerClient.shutdown();
    }
    if (metaDataClientManager != null) {
      metaDataClientManager.shutdown();
    }
    ImageCache.clearCache();
  }

  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back cancels any pending recognition, then falls through to normal back handling.
			recognizerClient.cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // While recognition runs, every touch is dropped. An IllegalArgumentException from normal
    // dispatch is reported as not handled, not thrown.
    if (!isRecognization) {
      try {
        return super.dispatchTouchEvent(ev);
      } catch (IllegalArgumentException e) {
        return false;
      }
    }
    return false;
  }
}
