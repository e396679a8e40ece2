/*
 * Shows one coupon in detail: the coupon passed in the intent is filled in from the network and
 * drawn in one of several layouts. Loading is a strict chain: the menu configuration (cached for
 * an hour in SharedPreferences), then the coupon detail, then, only when the coupon text names the
 * self-checkout coupon, a QR lookup, and finally initCouponType. initCouponType turns the detail's
 * menu id into a layout type through the configuration and fills the native views or one of the
 * WebViews. Taps on store links, the caution area and links inside pages open other activities or
 * a dialog built from the text saved while rendering.
 */
package jp.co.valrovex.android.ranking;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.api.model.CommonModel;
import jp.co.valrovex.android.ranking.api.model.CouponConfig;
import jp.co.valrovex.android.ranking.api.model.CouponConfigMenu;
import jp.co.valrovex.android.ranking.api.model.CouponDetail;
import jp.co.valrovex.android.ranking.api.model.CouponInfo;
import jp.co.valrovex.android.ranking.api.model.CouponQr;
import jp.co.valrovex.android.ranking.api.model.ModelInterface;
import jp.co.valrovex.android.ranking.helper.TutorialHelper;
import jp.co.valrovex.android.ranking.util.CouponUtils;
import jp.co.valrovex.android.ranking.util.Utils;

public class DetailCouponActivity extends CoreSlideActivity implements View.OnClickListener {
    /**
     * Volley tags, one for each request in the chain, so onDestroy can cancel each kind
     * separately.
     */
    private static final String TAG_COUPON_DETAIL = "TAG_COUPON_DETAIL";
    private static final String TAG_COUPON_QR = "TAG_COUPON_QR";
    private static final String TAG_COUPON_CONFIG = "TAG_COUPON_CONFIG";
    /**
     * Comes from the intent; its sendId and leadingFcid drive the detail request, and its
     * fcid/fcnm are overwritten with the server's values once the detail arrives.
     */
    private CouponInfo mCouponInfo;
    private ImageView mBackgroundImg;
    private RelativeLayout mStoreNameRl;
    private TextView mStoreNameTv;
    private RelativeLayout mNewsFromStoreRl;
    private TextView mNewsFromStoreTv;

    private LinearLayout mCouponCenterContainer;
    private LinearLayout mCouponTitle;
    private TextView mSpecials;
    private TextView mItem1, mItem2;
    private ImageView mIncentive1Iv, mIncentive2Iv, mCommentIv;
    private TextView mIncentive1Tv, mIncentive2Tv, mCommentTv;
    private TextView mTimeCostMessage;

    private TextView mShowQaCodeMessage;
    private ImageView mQrCodeIv;
    private ImageView mHappyBirthdayIv;

    private TextView mCanpainPeriodTv;

    private RelativeLayout mCautionContainer;
    private ImageView mCautionL;
    private LinearLayout mCautionS;
    private ImageView mCaution1;
    private ImageView mCaution2;

    /**
     * 005 shows irregular coupon HTML, 006 loads the free-layout page, and the recommend view
     * loads a recommendation page under the coupon.
     */
    private WebView mWebView005;
    private WebView mWebView006;
    private WebView mWebViewRecommend;

    /**
     * Both start empty and are filled by initCouponType, so opening their dialogs before the
     * detail has loaded shows an empty page.
     */
    private String mMailText = "";
    private String mTextUnder = "";
    /**
     * Holds only the most recent dialog from showAlertUnder; handleUrl closes it when a link
     * inside it is followed.
     */
    private Dialog mDialog;
    /**
     * Created while the activity is built on the main thread, so everything posted to it runs on
     * the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until the QR request returns; replaceToHtml checks it to decide whether the
     * self-checkout link becomes an image or is removed.
     */
    private String mUrlQrCode;
    /**
     * Menu configuration list, filled either from the hourly cache in isNeedRequestCouponConfig or
     * from the network in requestCouponConfig.
     */
    private ArrayList<CouponConfig> mCouponConfigs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_coupon);

        mBackgroundImg = (ImageView) findViewById(R.id.background_img);
        mStoreNameRl = (RelativeLayout) findViewById(R.id.store_name_rl);
        mStoreNameTv = (TextView) findViewById(R.id.store_name_tv);
        mNewsFromStoreRl = (RelativeLayout) findViewById(R.id.news_from_store_rl);
        mNewsFromStoreTv = (TextView) findViewById(R.id.news_from_store_tv);

        mCouponCenterContainer = (LinearLayout) findViewById(R.id.coupon_center_container);
        // top content
        mCouponTitle = (LinearLayout) findViewById(R.id.coupon_title);
        mSpecials = (TextView) findViewById(R.id.specials);
        // content
        mItem1 = (TextView) findViewById(R.id.item1);
        mItem2 = (TextView) findViewById(R.id.item2);
        mIncentive1Iv = (ImageView) findViewById(R.id.incentive1_iv);
        mIncentive2Iv = (ImageView) findViewById(R.id.incentive2_iv);
        mCommentIv = (ImageView) findViewById(R.id.comment_iv);
        mIncentive1Tv = (TextView) findViewById(R.id.incentive1_tv);
        mIncentive2Tv = (TextView) findViewById(R.id.incentive2_tv);
        mCommentTv = (TextView) findViewById(R.id.comment_tv);
        mTimeCostMessage = (TextView) findViewById(R.id.time_cost_message);
        // bottom content
        mShowQaCodeMessage = (TextView) findViewById(R.id.show_qa_code_message);
        mQrCodeIv = (ImageView) findViewById(R.id.qr_code_iv);
        mHappyBirthdayIv = (ImageView) findViewById(R.id.happy_birthday_iv);
        mCanpainPeriodTv = (TextView) findViewById(R.id.canpain_period_tv);

        mCautionContainer = (RelativeLayout) findViewById(R.id.caution_container);
        mCautionL = (ImageView) findViewById(R.id.caution_l);
        mCautionS = (LinearLayout) findViewById(R.id.caution_s);
        mCaution1 = (ImageView) findViewById(R.id.caution1_img);
        mCaution2 = (ImageView) findViewById(R.id.caution2_img);

        mWebView005 = (WebView) findViewById(R.id.webview005);
        mWebView006 = (WebView) findViewById(R.id.webview006);
        mWebViewRecommend = (WebView) findViewById(R.id.webviewRecommmend);

        // All five views share this activity as listener; onClick tells them apart by reference.
        mStoreNameRl.setOnClickListener(this);
        mCautionContainer.setOnClickListener(this);
        mCaution1.setOnClickListener(this);
        mCaution2.setOnClickListener(this);
        mNewsFromStoreRl.setOnClickListener(this);
        // Called last, because it reads and writes the views bound above.
        initGui();
    }

    /**
     * The WebViews get their settings before any request can load content into them. Without the
     * "BUNDLE_COUPON" extra no request starts and only the title is shown.
     */
    private void initGui() {
        setTitle(getString(R.string.title_coupon));
        settingWebview();
        mCouponInfo = getIntent().getParcelableExtra("BUNDLE_COUPON");
        if (mCouponInfo != null) {
            mStoreNameTv.setText(mCouponInfo.fcnm);
            requestCouponConfig();
        }
    }

    private void initCouponType(CouponDetail.Data data) {
        // Set for every type, but type "004" replaces it later with its own fixed wording.
        mCanpainPeriodTv.setText(converPeriodTime(data.canpainPeriod[0], data.canpainPeriod[1]));
        // Types 0 and 2 show the news-from-store button; other values leave it in its layout
        // default.
        if (data.couponSendType == 0 || data.couponSendType == 2) {
            mNewsFromStoreRl.setVisibility(View.VISIBLE);
        }

        // init coupon top
        mSpecials.setText(data.tokuban);
        // A non-empty tokuban picks title A and an empty one title B; types "004" and the
        // irregular branch may replace this background later.
        if (!"".equals(data.tokuban)) {
            // coupon type a
            mCouponTitle.setBackgroundResource(R.drawable.coupon_title_a);
        } else {
            // coupon type b
            mCouponTitle.setBackgroundResource(R.drawable.coupon_title_b);
        }

        // init coupon bottom
        mTextUnder = data.couponTextUnder;
        mMailText = data.mailText;

        // init coupon center
        mCouponCenterContainer.setVisibility(View.VISIBLE);
        // An unknown menu id gives "" and falls through to the irregular branch at the end.
        String type = getMenuType(mCouponConfigs, data.mlType, data.mlmenuId);
        // Each branch fills the item text, loads incentive images, picks the recommend page and
        // background, and reports a tracking label; only the item layout and image folders differ.
        if ("001-1".equals(type)) {
            // レンタル
            mItem1.setText(data.item1 + data.item3 + "\n" + data.item2);
            loadImageUrl("https://www.coupon-shop.example/tsearch/cl/img/" + "incentive/", data.insentive, mIncentive1Iv, mIncentive1Tv);
            mWebViewRecommend.loadUrl("http://s.coupon-shop.example/smartphone/ap/recommend/001.html");
            mBackgroundImg.setBackgroundResource(R.drawable.bg_renew);
            trackState("001-1　レンタル");
        } else if ("001-2".equals(type)) {
            // セルポイントアップTR・BOOK
            mItem1.setText(data.item1 + data.item2 + "\n" + data.item3);
            loadImageUrl("https://www.coupon-shop.example/tsearch/cl/img/" + "incentive/", data.insentive, mIncentive1Iv, mIncentive1Tv);
            mWebViewRecommend.loadUrl("http://s.coupon-shop.example/smartphone/ap/recommend/001.html");
            mBackgroundImg.setBackgroundResource(R.drawable.bg_renew);
            trackState("001-2　セルポイントアップTR・BOOK");
        } else if ("001-3".equals(type)) {
            // Wインセンティブ
            mItem1.setText(data.item2 + data.item3);
            loadImageUrl("https://www.coupon-shop.example/tsearch/cl/img/" + "incentive/", data.insentive, mIncentive1Iv, mIncentive1Tv);
            loadImageUrl("https://www.coupon-shop.example/tsearch/cl/img/" + "comment/", data.comment, mCommentIv, mCommentTv);
            // Shown at once, although loadImageUrl just hid it; the delayed check later decides
            // between the image and the text fallback.
            mCommentIv.setVisibility(View.VISIBLE);
            mWebViewRecommend.loadUrl("http://s.coupon-shop.example/smartphone/ap/recommend/001.html");
            mBackgroundImg.setBackgroundResource(R.drawable.bg_renew);
            trackState("001-3　Wインセンティブ");
        } else if ("001-4".equals(type)) {
            // セルポイントアップGAME
            mItem1.setText(data.item1 + data.item2 + "\n" + data.item3);
            loadImageUrl("https://www.coupon-shop.example/tsearch/cl/img/" + "incentive/", data.insentive, mIncentive1Iv, mIncentive1Tv);
            mItem2.setText(data.item4);
            mItem2.setVisibility(View.VISIBLE);
            mWebViewRecommend.loadUrl("http://s.coupon-shop.example/smartphone/ap/recommend/001.html");
            mBackgroundImg.setBackgroundResource(R.drawable.bg_renew);
            trackState("001-4　セルポイントアップGAME");
        } else if ("001-5".equals(type)) {
            // 中古販売
            mItem1.setText(data.item1 + data.item2 + data.item3);
            loadImageUrl("https://www.coupon-shop.example/tsearch/cl/img/" + "incentive/", data.insentive, mIncentive1Iv, mIncentive1Tv);
            mItem2.setText(data.item4);
            mItem2.setVisibility(View.VISIBLE);
            mWebViewRecommend.loadUrl("http://s.coupon-shop.example/smartphone/ap/recommend/001.html");
            mBackgroundImg.setBackgroundResource(R.drawable.bg_renew);
            trackState("001-5　中古販売");
        } else if ("002".equals(type)) {
            // お誕生日
            mItem1.setText(data.item1 + data.item3 + "\n" + data.item2);
            loadImageUrl("https://www.coupon-shop.example/tsearch/cl/img/" + "incentive/", data.insentive, mIncentive1Iv, mIncentive1Tv);
            // Local drawable loaded through Picasso, so the decoding happens the same way as for
            // the remote images.
            Picasso.with(this)
                    .load(R.drawable.happy_birthday)
                    .into(mHappyBirthdayIv);
            mHappyBirthdayIv.setVisibility(View.VISIBLE);
            mWebViewRecommend.loadUrl("http://s.coupon-shop.example/smartphone/ap/recommend/001.html");
            mBackgroundImg.setBackgroundResource(R.drawable.bg_birthday);
            trackState("002_お誕生日");
        } else if ("003".equals(type)) {
            // 買取
            mItem1.setText(Html.fromHtml(data.item1 + "<br />" + data.comment));
            loadImageUrl("https://www.coupon-shop.example/tsearch/cl/img/" +
                    "incentive_kaitori/", data.insentive, mIncentive1Iv, mIncentive1Tv);
            // For this type the large caution image is swapped for the small pair, and the
            // container stops reacting, so taps reach mCaution1 (sell screen) and mCaution2 (usage
            // note) on their own.
            mCautionL.setVisibility(View.GONE);
            mCautionS.setVisibility(View.VISIBLE);
            mCautionContainer.setOnClickListener(null);
            mWebViewRecommend.loadUrl("http://s.coupon-shop.example/smartphone/ap/recommend/003.html");
            mBackgroundImg.setBackgroundResource(R.drawable.bg_purchase);
            trackState("003_買取");
        } else if ("004".equals(type)) {
            // 更新
            mItem1.setText(data.item1 + "\n" + data.item2 + "\n" + data.item3);
            // Replaces the title chosen from tokuban above, and the specials label is hidden with
            // it.
            mCouponTitle.setBackgroundResource(R.drawable.coupon_title_c);
            mSpecials.setVisibility(View.GONE);
            loadImageUrl("https://www.coupon-shop.example/tsearch/cl/img/" +
                    "tokuten1/", data.tokuten1, mIncentive1Iv, mIncentive1Tv);
            loadImageUrl("https://www.coupon-shop.example/tsearch/cl/img/" +
                    "tokuten2/", data.tokuten2, mIncentive2Iv, mIncentive2Tv);

            // Built as HTML so the charge can be enlarged and bolded, and the note under it
            // shrunk, in one TextView.
            String timeCost = "手続きにかかる費用： " +
                    "<big><big><b>" + data.charge + "</b></big></big><br />" +
                    "<small>※レンタル有効期限を過ぎると､費用が異なる場合があります｡</small>";

            String rentalExpiration = "<small><small>" +
                    "レンタル有効期限日<big><b>前月1日</b></big>から<br />レンタル有効期限日翌月末日まで</small></small>";

            mTimeCostMessage.setText(Html.fromHtml(timeCost));
            mCanpainPeriodTv.setText(Html.fromHtml(rentalExpiration));
            mWebViewRecommend.loadUrl("http://s.coupon-shop.example/smartphone/ap/recommend/001.html");
            mIncentive2Iv.setVisibility(View.VISIBLE);
            mTimeCostMessage.setVisibility(View.VISIBLE);
            mBackgroundImg.setBackgroundResource(R.drawable.bg_renew);
            trackState("004_更新");
        } else if ("006".equals(type)) {
            // フリー券面
            mCouponCenterContainer.setVisibility(View.GONE);
            mWebView006.setVisibility(View.VISIBLE);
            // getLinkFree returns a path, which is appended to the fixed base URL.
            mWebView006.loadUrl("http://www.coupon-shop.example/tsearch" + getLinkFree(mCouponConfigs));
            trackState("006_フリー券面");
        } else {
            // イレギュラー
            mSpecials.setText("");
            mCouponCenterContainer.setVisibility(View.GONE);
            mWebView005.setVisibility(View.VISIBLE);
            // couponFlg 1 and 0 choose title B or D; any other value keeps the title chosen from
            // tokuban.
            if (data.couponFlg == 1) {
                mCouponTitle.setBackgroundResource(R.drawable.coupon_title_b);
            } else if (data.couponFlg == 0) {
                mCouponTitle.setBackgroundResource(R.drawable.coupon_title_d);
            }
            // the coupon text may be absent (null), as requestCouponDetail allows
            if (TextUtils.isEmpty(data.couponText) && data.couponTextUnder.equals("")) {
                // With no coupon text, the mail text becomes the page itself, so the news button
                // that would repeat it is hidden.
                mNewsFromStoreRl.setVisibility(View.GONE);
                mWebView005.loadData(
                        replaceToHtml(data.mailText)
                        , "text/html; charset=utf-8", null);
            } else {
                // Coupon text and the under text are joined into one page; replaceToHtml also
                // swaps the self-checkout link for the QR image when one was found.
                mWebView005.loadData(
                        replaceToHtml((data.couponText == null ? "" : data.couponText) + "<br />" + data.couponTextUnder)
                        , "text/html; charset=utf-8", null);
            }
            trackState("005_イレギュラー");
        }

        // Runs after the branch's trackState, so tracking reports the fcid from the intent, while
        // later store taps use the server's fcid.
        mCouponInfo.fcid = data.fcid;
        mCouponInfo.fcnm = data.fcnm;
        mStoreNameTv.setText(mCouponInfo.fcnm);
        // Ends the loading that requestCouponConfig started; every path into this method leads
        // here unless an exception stops it.
        setShowLoading(false);
    }

    /**
     * Wraps the text in a viewport meta tag and a wrapping div so the WebView fits it to its
     * width, then turns CR-LF and LF into <br />. The exact self-checkout anchor built from this
     * coupon's sendId is then removed, or replaced with a centered image of mUrlQrCode when the QR
     * lookup returned. An anchor for any other sendId is left alone.
     */
    private String replaceToHtml(String couponText) {
        String couponTmp = "<meta name=\"viewport\" " +
                "content=\"initial-scale=1.0, user-scalable=no\" />" +
                "<div style=\"word-wrap:break-word;line-height:1.5em;\" >" + couponText + "</div>";
        // Applies to the whole wrapped string, including the passed text, so line breaks from the
        // server render as breaks.
        couponTmp = couponTmp.replaceAll("(\r?\n)", "<br />");
        if (mUrlQrCode == null) {
            return couponTmp.replace("<a href=\"http://c.coupon-shop.example/qr?k=" + mCouponInfo.sendId +
                    "\"><u>★セルフレジでご利用いただけるクーポンはこちらから</u></a>", "");
        } else {
            return couponTmp.replace("<a href=\"http://c.coupon-shop.example/qr?k=" + mCouponInfo.sendId +
                    "\"><u>★セルフレジでご利用いただけるクーポンはこちらから</u></a>", "<br /><div align=\"center\"><img src=\"" + mUrlQrCode + "\"></div>");
        }
    }

    /**
     * Builds prefix + URL-encoded name + ".png" and hides the image view until the check finishes.
     * After a 500 ms delay a background thread asks whether that URL answers directly; the answer
     * is handed to showImageOrName on the UI thread. The name stays the fallback text when no
     * image is available.
     */
    private void loadImageUrl(String urlStart, final String nameImage, final ImageView imageView, final TextView defaultTextView) {
        final String url = urlStart + encodeUrlImage(nameImage) + ".png";
        imageView.setVisibility(View.GONE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // the check is network I/O, so it runs off the UI thread and posts its answer back
                new Thread() {
                    public void run() {
                        final boolean isRedirect = checkURLRedirect(url);
                        mHandler.post(new Runnable() {
                            public void run() {
                                showImageOrName(isRedirect, url, nameImage, imageView, defaultTextView);
                            }
                        });
                    }
                }.start();
            }
        }, 500);
    }

    /**
     * Uses the remote image only when the check passed. The image view becomes visible only after
     * Picasso succeeds; on a load error, or when the check failed, the name is shown as HTML text
     * in its place.
     */
    private void showImageOrName(boolean isRedirect, String url, final String nameImage, final ImageView imageView,
            final TextView defaultTextView) {
        if (isRedirect) {
            Picasso.with(DetailCouponActivity.this)
                    .load(url)
                    .transform(transformation)
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            imageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            imageView.setVisibility(View.GONE);
                            defaultTextView.setText(Html.fromHtml(nameImage));
                            defaultTextView.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            imageView.setVisibility(View.GONE);
            defaultTextView.setText(Html.fromHtml(nameImage));
            defaultTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only for a 200 response with no Location header. Redirects are not followed, so a 3xx
     * answer gives false, as does any IOException, and the caller then shows the text name.
     */
    private boolean checkURLRedirect(String url) {
        HttpURLConnection con;
        int responseCode;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setInstanceFollowRedirects(false);
            con.connect();
            responseCode = con.getResponseCode();
            Log.d("checkURLRedirect", "responseCode = " + responseCode);
            String location = con.getHeaderField("Location");
            Log.d("checkURLRedirect", "redirect link = " + location);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                if (location == null) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scales every incentive image to the screen width minus twice the horizontal margin and keeps
     * the aspect ratio. For example, a 1080 px screen with 32 px margins gives 1016 px; a 500×250
     * source (ratio 0.5) becomes 1016×508.
     */
    private Transformation transformation = new Transformation() {

        @Override
        public Bitmap transform(Bitmap source) {
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            int desiredWidth = displaymetrics.widthPixels -
                    (int) (2 * (getResources()
                            .getDimension(R.dimen.activity_horizontal_margin)));
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            double aspectRatio = (double) sourceHeight / sourceWidth;
            int desiredHeight = (int) (desiredWidth * aspectRatio);

            Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, true);
            // createScaledBitmap can return the source itself when no scaling is needed; recycling
            // it then would destroy the returned bitmap.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Picasso caches transformed results under this key; it is constant, so it does not
            // change with the screen width.
            return "transformation" + " desiredWidth";
        }
    };

    /**
     * On an encoding failure the name is returned unchanged and the image URL is built from the
     * raw name.
     */
    private String encodeUrlImage(String name) {
        try {
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Identifies the user by tolid when one is stored, URL-encoded first; otherwise it sends the
     * stored device token as it is, since it was saved already encoded.
     */
    private String initParamRequestDetail(String sendId, String leadingFcid) {
        StringBuilder params = new StringBuilder("http://c.coupon-shop.example/api/mc?key=YOUR_API_KEY");
        params.append("&sendId=" + sendId);
        params.append("&leadingFcid=" + leadingFcid);
        String tolid = CouponUtils.getPreferenceData(this, "tolid");
        if (TextUtils.isEmpty(tolid)) {
            String encodedDeviceToken = CouponUtils.getPreferenceData(this, "encoded_device_token");
            params.append("&devicetoken=" + encodedDeviceToken);
        } else {
            String tolidEncode = "";
            try {
                tolidEncode = URLEncoder.encode(tolid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            params.append("&tolid=" + tolidEncode);
        }
        Log.d(TAG_COUPON_DETAIL, "param = " + params);
        return params.toString();
    }

    /**
     * Loading starts here and is turned off in initCouponType or on a failure path. A valid cached
     * configuration skips straight to the detail request; otherwise the menu JSON is fetched,
     * saved with the current time, and the chain continues.
     */
    private void requestCouponConfig() {
        if (!Utils.isConnected(this)) {
            showErrorNetwork(1);
        } else {
            setShowLoading(true);
            if (!isNeedRequestCouponConfig()) {
                Log.d(TAG_COUPON_CONFIG, "get coupon config");
                requestCouponDetail(mCouponInfo.sendId, mCouponInfo.leadingFcid);
            } else {
                Log.d(TAG_COUPON_CONFIG, "reques coupon config ");
                StringBuilder params = new StringBuilder("https://www.coupon-shop.example/tol/tap/clm/menu_to_couponview.json");
                Log.d(TAG_COUPON_CONFIG, "param = " + params);
                new CommonModel<CouponConfigMenu>().fetchList(this, CouponConfigMenu.class, params.toString(), null, new ModelInterface() {
                    @Override
                    public void onFetchSuccess(Object obj, String pageID) {
                        mCouponConfigs = ((CouponConfigMenu) obj).couponConfig;
                        // A response without a list ends the chain quietly: loading stops and no
                        // coupon or error is shown.
                        if (mCouponConfigs != null) {
                            saveCouponConfig(System.currentTimeMillis(), (CouponConfigMenu) obj);
                            requestCouponDetail(mCouponInfo.sendId, mCouponInfo.leadingFcid);
                        } else {
                            setShowLoading(false);
                        }
                    }

                    @Override
                    public void onFetchFailure(VolleyError error, String pageID) {
                        setShowLoading(false);
                        showErrorNetwork(0);
                    }
                }, TAG_COUPON_CONFIG);
            }
        }
    }

    /**
     * Checks connectivity again, because this request can also be reached straight from the cached
     * configuration path.
     */
    private void requestCouponDetail(String sendId, String leadingFcid) {
        if (!Utils.isConnected(this)) {
            showErrorNetwork(1);
        } else {
            new CommonModel<CouponDetail>().fetchList(
                    DetailCouponActivity.this,
                    CouponDetail.class,
                    initParamRequestDetail(sendId, leadingFcid),
                    null,
                    new ModelInterface() {
                        @Override
                        public void onFetchSuccess(Object obj, String pageID) {
                            CouponDetail.Data data = ((CouponDetail) obj).data;
                            // Only coupon text that names the self-checkout coupon needs the QR
                            // step first, so that replaceToHtml can swap in the image when
                            // rendering.
                            if (data.couponText != null && data.couponText.contains("セルフレジでご利用いただけるクーポンはこちらから")) {
                                requestCouponQr(data);
                            } else {
                                // A rendering failure only hides the loading spinner, leaving
                                // whatever views were already filled.
                                try {
                                    initCouponType(data);
                                } catch (Exception e) {
                                    setShowLoading(false);
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFetchFailure(VolleyError error, String pageID) {
                            setShowLoading(false);
                            showErrorNetwork(0);
                        }
                    },
                    TAG_COUPON_DETAIL);
        }
    }

    /**
     * Without qrcodeText the coupon is rendered at once. Otherwise every outcome still ends in
     * initCouponType: success with an image, an image load error, an empty path, or a failed
     * request.
     */
    private void requestCouponQr(final CouponDetail.Data data) {
        if (data.qrcodeText != null && !data.qrcodeText.equals("")) {
            StringBuilder params = new StringBuilder("https://www.coupon-shop.example/clm/api/qr/" + data.qrcodeText);
            Log.d(TAG_COUPON_QR, "param = " + params);
            new CommonModel<CouponQr>().fetchList(
                    DetailCouponActivity.this,
                    CouponQr.class,
                    params.toString(),
                    null,
                    new ModelInterface() {
                        @Override
                        public void onFetchSuccess(Object obj, String pageID) {
                            // Stored before rendering so replaceToHtml can embed it; on the image
                            // error path it stays set as well.
                            mUrlQrCode = ((CouponQr) obj).qrpath;
                            Log.d(TAG_COUPON_QR, "qrPath = " + mUrlQrCode);
                            if (mUrlQrCode != null && !"".equals(mUrlQrCode)) {
                                Picasso.with(DetailCouponActivity.this)
                                        .load(mUrlQrCode)
                                        .into(mQrCodeIv, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                // Rendering waits for the QR bitmap, so the coupon
                                                // appears with the QR code already in place.
                                                mShowQaCodeMessage.setVisibility(View.VISIBLE);
                                                mQrCodeIv.setVisibility(View.VISIBLE);
                                                initCouponType(data);
                                            }

                                            @Override
                                            public void onError() {
                                                initCouponType(data);
                                            }
                                        });
                            } else {
                                // show the coupon without a QR code
                                initCouponType(data);
                            }
                        }

                        @Override
                        public void onFetchFailure(VolleyError error, String pageID) {
                            // show the coupon without a QR code
                            initCouponType(data);
                        }
                    },
                    TAG_COUPON_QR);
        } else {
            initCouponType(data);
        }
    }

    /**
     * All three views get the shared settings first; the recommend view then gets its own client,
     * which replaces the MyWebViewClient set there.
     */
    private void settingWebview() {
        setWebViewSetting(mWebView005);
        setWebViewSetting(mWebView006);
        setWebViewSetting(mWebViewRecommend);
        mWebViewRecommend.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The special used-purchase link opens the sell screen; returning true keeps the
                // WebView from trying to load any link.
                if (url.contains("tsutayaapp://used_purchase")) {
                    Intent intent = new Intent(DetailCouponActivity.this, SellActivity.class);
                    startActivity(intent);
                } else {
                    handleUrl(url);
                }
                return true;
            }
        });
    }

    private void setWebViewSetting(WebView webView) {
        WebSettings setting = webView.getSettings();
        setting.setAllowFileAccess(false);
        setting.setBlockNetworkImage(false);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setDefaultTextEncodingName("utf-8");
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(false);
        // Wide viewport plus overview mode scale pages to the view's width.
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setLoadsImagesAutomatically(true);

        // Transparent, so the coupon background drawable shows through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new MyWebViewClient());
    }

    /**
     * Returning true means these WebViews never navigate themselves; every tapped link goes
     * through handleUrl.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            handleUrl(url);
            return true;
        }
    }

    /**
     * Store-locator detail links open the in-app store page; any other link opens WebViewActivity.
     * Either way an open dialog is closed, so the new screen is not left behind it.
     */
    private void handleUrl(String url) {
        if (url.contains("store.coupon-shop.example/storelocator/detail/") ||
                url.contains("store.coupon-points.example/storelocator/detail/")) {
            try {
                // Takes the text between the last '/' and the last '.', e.g.
                // ".../detail/1234.html" gives "1234". A URL with no '.' after the last '/' throws
                // here, and the exception is swallowed, so nothing opens.
                String storeId = url.substring((url.lastIndexOf('/') + 1), (url.lastIndexOf('.')));
                Intent intent = new Intent(this, ContentsBaseActivity.class);
                String urlExtra = "store_detail.html?storeId=" + storeId;
                intent.putExtra("URL", urlExtra);
                startActivity(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            goWebViewActivity(url);
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
    }

    private void goWebViewActivity(String url) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("URL", url);
        // Tells WebViewActivity to route links itself as well.
        i.putExtra("BUNDLE_NEED_HANDLE_URL", true);
        startActivity(i);
    }

    @Override
    public void onProductSearch(View view) {
        // Search is blocked while the tutorial is running.
        if (!TutorialHelper.isTutorial()) {
            Intent intent = new Intent();
            intent.setClass(this, SearchActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Turns two eight-digit year-month-day strings into Japanese dates with the weekday, joined by
     * " ～" and a line break. A string that does not parse is kept as it is; if the second one
     * fails, it is appended with no separator.
     */
    private String converPeriodTime(String time1, String time2) {
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd", Locale.JAPANESE);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy年MM月dd日(E)", Locale.JAPANESE);
        try {
            Date p = dateParser.parse(time1);
            time1 = dateFormatter.format(p);
        } catch (ParseException ignored) {
        }
        try {
            Date p = dateParser.parse(time2);
            time2 = " ～\n" + dateFormatter.format(p);
        } catch (ParseException ignored) {
        }
        return time1 + time2;
    }

    /**
     * Builds the key "mlType-paddedMenuId" and returns the Type of the first configuration entry
     * whose MenuID matches exactly, or "" when there is none or the list is null.
     */
    private String getMenuType(ArrayList<CouponConfig> config, String mlType, String mlmenuId) {
        // the menu id is padded with zeros to six digits
        StringBuilder paddedMenuId = new StringBuilder(mlmenuId);
        // For example, mlType "001" and mlmenuId "123" give "001-000123". An id of six or more
        // digits is used unchanged.
        while (paddedMenuId.length() < 6) {
            paddedMenuId.insert(0, '0');
        }
        String menuId = mlType + "-" + paddedMenuId;
        Log.d(TAG_COUPON_CONFIG, "menuId = " + menuId);
        if (config != null) {
            for (int i = 0; i < config.size(); i++) {
                CouponConfig couponConfig = config.get(i);
                if (couponConfig.MenuID.equals(menuId)) {
                    Log.d(TAG_COUPON_CONFIG, "Type = " + couponConfig.Type);
                    return couponConfig.Type;
                }
            }
        }
        return "";
    }

    private String getLinkFree(ArrayList<CouponConfig> config) {
        if (config != null) {
            for (int i = 0; i < config.size(); i++) {
                CouponConfig couponConfig = config.get(i);
                // The first "006" entry wins. Without one, or without a list, the built-in free
                // template path is used.
                if (couponConfig.Type.equals("006")) {
                    return couponConfig.links;
                }
            }
        }
        return "/cl/template/free.html";
    }

    @Override
    public void onClick(View v) {
        // Separate ifs, not else-if; each view is matched by reference, and only one can match per
        // click.
        if (v == mStoreNameRl) {
            // Uses fcid, which initCouponType has already replaced with the server's value once
            // the detail has loaded.
            String url = "store_detail.html?storeId=" + mCouponInfo.fcid;
            Intent intent = new Intent(this, ContentsBaseActivity.class);
            intent.putExtra("URL", url);
            startActivity(intent);
        }
        if (v == mNewsFromStoreRl) {
            showAlertUnder(getString(R.string.news_from_store), mMailText, true);
        }
        if (v == mCautionContainer) {
            showAlertUnder(getString(R.string.note_on_use), mTextUnder, true);
        }
        if (v == mCaution1) {
            Intent i = new Intent(this, SellActivity.class);
            // The store name is added without URL encoding.
            String url = "from_coupon_detail?storeId=" + mCouponInfo.fcid
                    + "&storeName=" + mCouponInfo.fcnm;
            i.putExtra("URL", url);
            startActivity(i);
        }
        if (v == mCaution2) {
            showAlertUnder(getString(R.string.note_on_use), mTextUnder, true);
        }
    }

    /**
     * A new Dialog is built on each call and replaces the mDialog reference. Content goes through
     * replaceToHtml, so dialog text gets the same line-break and QR handling as the coupon face.
     * Every caller here passes true, so the slide style is used.
     */
    private void showAlertUnder(String title, String content, boolean withAnimation) {
        mDialog = new Dialog(this, withAnimation ?
                R.style.DialogSlideAnim :
                android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_coupon_under);

        TextView titleDialog = (TextView) mDialog.findViewById(R.id.title);
        titleDialog.setText(title);

        WebView webview = (WebView) mDialog.findViewById(R.id.webview);
        setWebViewSetting(webview);
        webview.loadData(replaceToHtml(content), "text/html; charset=utf-8", null);

        TextView cancel = (TextView) mDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the field, which at this point refers to this same dialog unless another
                // was opened after it.
                mDialog.cancel();
            }
        });
        ImageView close = (ImageView) mDialog.findViewById(R.id.cancel_img);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });
        mDialog.show();
    }

    /**
     * Sends one state call for each coupon shown; the page name joins the fixed prefix with fcid
     * and sendId, and chMiddle carries the layout label from initCouponType.
     */
    private void trackState(String chMiddle) {
        HashMap<String, Object> scSndData = new HashMap<>();
        scSndData.put("pn", "クーポン" + ":" + mCouponInfo.fcid + ":" + mCouponInfo.sendId);
        scSndData.put("ch", "クーポン");
        scSndData.put("storeid", mCouponInfo.fcid);
        scSndData.put("couponid", mCouponInfo.sendId);
        scSndData.put("chLarge", "クーポン券面");
        scSndData.put("chMiddle", chMiddle);
        scSndData.put("ev", "scappCoupon");
        Analytics.trackState("scappCoupon", scSndData);
    }

    /**
     * As a side effect, fills mCouponConfigs from the cache when it is still fresh. Saved at T, a
     * check at T+3,599,999 ms uses the cache and one at T+3,600,000 ms fetches again. A stored
     * config with a null list also forces a fetch.
     */
    private boolean isNeedRequestCouponConfig() {
        CouponConfigMenu couponConfig = getCouponConfig();
        if (couponConfig != null) {
            long currentTime = System.currentTimeMillis();
            // cached config is valid for one hour
            if (currentTime < (getTimeSaveCouponConfig() + 3600000L)) {
                mCouponConfigs = couponConfig.couponConfig;
                return mCouponConfigs == null;
            }
        }
        return true;
    }

    /**
     * The time and the JSON are written in one commit, so the expiry check and the data come from
     * the same save. commit writes synchronously on the calling thread.
     */
    private void saveCouponConfig(long currentTime, CouponConfigMenu data) {
        SharedPreferences pref = getSharedPreferences("info", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(data);
        editor.putLong("PREF_COUPON_TIME_CONFIG", currentTime);
        editor.putString("PREF_COUPON_CONFIG", json);
        editor.commit();
    }

    /**
     * Returns null when nothing has been saved yet.
     */
    private CouponConfigMenu getCouponConfig() {
        SharedPreferences pref = getSharedPreferences("info", MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString("PREF_COUPON_CONFIG", null);
        if (json != null) {
            return gson.fromJson(json, CouponConfigMenu.class);
        }
        return null;
    }

    private long getTimeSaveCouponConfig() {
        SharedPreferences pref = getSharedPreferences("info", MODE_PRIVATE);
        return pref.getLong("PREF_COUPON_TIME_CONFIG", 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks API to cancel the requests queued under each of the three tags.
        API.cancelQueue(TAG_COUPON_QR);
        API.cancelQueue(TAG_COUPON_DETAIL);
        API.cancelQueue(TAG_COUPON_CONFIG);
        // Clears the background drawable reference from the large image view.
        mBackgroundImg.setBackgroundResource(0);
    }
}
