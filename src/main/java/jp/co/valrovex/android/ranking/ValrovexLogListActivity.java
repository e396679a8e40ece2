/*
 * Pages through a signed-in user's record list from a server, 20 records at a time, and builds one
 * row per record into a scrolling list. getData fetches and parses JSON on a worker thread, then
 * posts row building to the main thread; reaching the bottom of the scroller calls getData again
 * for the next window. Each row has a favourite star kept in favMap, which setFavIcon redraws on
 * resume and after each add or remove. The share popup stays hidden until ReviewStatus has asked
 * the server for the review state, using TOLID and TOLSES that detectParam pulls from the same
 * cookie.
 */
package jp.co.valrovex.android.ranking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.valrovex.android.ranking.api.model.TLog;
import jp.co.valrovex.android.ranking.helper.ProductHelper;
import jp.co.valrovex.android.ranking.util.AAUtils;
import jp.co.valrovex.android.ranking.util.HttpUtils;
import jp.co.valrovex.android.ranking.util.ImageLoader;
import jp.co.valrovex.android.ranking.util.Utils;
import jp.co.valrovex.android.ranking.view.CustomSrollView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ValrovexLogListActivity extends ContentsBaseActivity implements
		CustomSrollView.ScrollToBottomListener {
	/**
	 * Number of non-empty pages appended so far; it picks the next index window and only grows
	 * after a fetch returns rows.
	 */
	private int page;
	/**
	 * Year-month label of the last header shown; it persists across pages, so a page that
	 * continues the same month adds no second header.
	 */
	private String lastYM = "";
	/**
	 * Set to 1 on the first getData call, so the ad is requested once per activity rather than
	 * once per page.
	 */
	private int adLoadFlg = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 計測タグ
		AAUtils.sendAATag("履歴", "マイページ");
		
		setNaviTitle(R.string.title_log);
		// Modal, non-cancellable dialog; only ReviewStatus shows and dismisses it while checking
		// review state.
		loading = new ProgressDialog(this);
		loading.setMessage(getString(R.string.loading));
		loading.setCanceledOnTouchOutside(false);
		loading.setCancelable(false);

		// Loads the first page (page 0); later pages come from onScrollToBottom.
		getData();
	}

	private void getData() {

		// The session cookie comes from the launching intent and is sent with the list request;
		// the share buttons later parse the same string in detectParam.
		String cookie = getIntent().getExtras().getString("cookie");
		// One-based inclusive window of 20 records: page 0 asks for 1 to 20, page 1 for 21 to 40,
		// and so on.
		String params = "https://www.valrovex.co.jp/ValrovexLog/get_history.psgi?startindex="
				+ (page * 20 + 1) + "&endindex=" + (page * 20 + 20);

		final LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Bound to the calling thread's looper (the main thread, from onCreate or the scroll
		// callback), so posted runnables may touch views.
		final Handler handler = new Handler();
		// kept across pages, so the stars of every loaded page are refreshed
		if (favMap == null) {
			favMap = new HashMap<ImageView, String>();
		}

		// Network and parsing run off the main thread; all view work below goes through
		// handler.post.
		new Thread() {
			public void run() {
				try {
					ObjectMapper mObjectMapper = new ObjectMapper();
					// Fields in the JSON that TLog lacks are ignored instead of failing the whole
					// page.
					mObjectMapper.configure(
							DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
							false);

					final TLog logs = mObjectMapper.readValue(HttpUtils
							.getAscii(params, "UTF-8", cookie), TLog.class);

					handler.post(new Runnable() {
						public void run() {
							LinearLayout wrapper = ((LinearLayout) findViewById(R.id.list_wrapper));
							if (logs.datalist != null && logs.datalist.size() > 0) {
								// Incremented only when rows came back, so an empty later page
								// leaves the window unchanged and a further scroll retries the
								// same indexes.
								page++;
								for (final TLog tlog : logs.datalist) {
									View v = inflater.inflate(
											R.layout.list_item7, null);
									// Shows the month header only on the first row of a new
									// year-month, formatted with the year and month suffixes.
									if(!TextUtils.isEmpty(tlog.sellrentdate)){
										String ym=Utils.formatData(tlog.sellrentdate, new String[]{"年", "月"});
										if(!ym.equals(lastYM)){
											lastYM=ym;
											TextView title_date=((TextView)v.findViewById(R.id.title_date));
											title_date.setVisibility(View.VISIBLE);
											title_date.setText(ym);
										}
									}
									// A null image URL, or one under the server's no-image path,
									// gets a bundled placeholder: no_image2 for codes starting
									// with "2", else no_image1 (also when urlcd is null).
									if(tlog.jacketurl!=null){
										if(tlog.jacketurl.startsWith("http://www.valrovex.co.jp/images/cache/tmb/noimage/")){
											if(tlog.urlcd!=null){
												if(tlog.urlcd.startsWith("2")){
													((ImageView) v.findViewById(R.id.list_item7_img)).setImageResource(R.drawable.no_image2);
												}else{
													((ImageView) v.findViewById(R.id.list_item7_img)).setImageResource(R.drawable.no_image1);
												}
											}else{
												((ImageView) v.findViewById(R.id.list_item7_img)).setImageResource(R.drawable.no_image1);
											}
										}else{
											if(tlog.urlcd!=null){
												if(tlog.urlcd.startsWith("2")){
													// Swaps the small-image suffix for the large one
													// (for example "xS.jpg" becomes "xL.jpg") and passes
													// 2 for codes starting with "2", 1 otherwise,
													// matching the placeholder choice.
													new ImageLoader().load(tlog.jacketurl.replace("S.jpg", "L.jpg").replace("S.JPG", "L.JPG"),(ImageView) v.findViewById(R.id.list_item7_img),2);
												}else{
													new ImageLoader().load(tlog.jacketurl.replace("S.jpg", "L.jpg").replace("S.JPG", "L.JPG"),(ImageView) v.findViewById(R.id.list_item7_img),1);
												}
											}else{
												new ImageLoader().load(tlog.jacketurl.replace("S.jpg", "L.jpg").replace("S.JPG", "L.JPG"),(ImageView) v.findViewById(R.id.list_item7_img),1);
											}
										}
									}else{
										if(tlog.urlcd!=null){
											if(tlog.urlcd.startsWith("2")){
												((ImageView) v.findViewById(R.id.list_item7_img)).setImageResource(R.drawable.no_image2);
											}else{
												((ImageView) v.findViewById(R.id.list_item7_img)).setImageResource(R.drawable.no_image1);
											}
										}else{
											((ImageView) v.findViewById(R.id.list_item7_img)).setImageResource(R.drawable.no_image1);
										}
									}
									// Category text joins a type part from sellrentkbn and a media
									// part from the urlcd prefix; for example kbn "1" and urlcd
									// "2…" gives the rental string followed by the cd string, and
									// unknown values add nothing.
									StringBuilder cate=new StringBuilder();
									
									if(tlog.sellrentkbn!=null){
										if(tlog.sellrentkbn.equals("1")){
											cate.append(getString(R.string.rental));
										}else if(tlog.sellrentkbn.equals("2")){
											cate.append(getString(R.string.sell));
										}else if(tlog.sellrentkbn.equals("3")){
											cate.append(getString(R.string.recycle));
										}
									}
									
									if(tlog.urlcd!=null){
										if(tlog.urlcd.startsWith("1")||tlog.urlcd.startsWith("5")||tlog.urlcd.startsWith("6")){
											cate.append(getString(R.string.dvd));
										}else if(tlog.urlcd.startsWith("2")){
											cate.append(getString(R.string.cd));
										}else if(tlog.urlcd.startsWith("3")){
											cate.append(getString(R.string.game_jp));
										}else if(tlog.urlcd.startsWith("4")){
											cate.append(getString(R.string.book));
										}
									}
									
									((TextView) v.findViewById(R.id.list_item7_cat)).setText(cate.toString());
									
									((TextView) v.findViewById(R.id.list_item7_name)).setText(tlog.titlenm);
									((TextView) v.findViewById(R.id.list_item7_cast)).setText(tlog.cccartnm1);
									
									// Label before the date; kbn "2" uses the buy string here,
									// while the category above uses the sell string.
									if(tlog.sellrentkbn!=null){
										if(tlog.sellrentkbn.equals("1")){
											((TextView) v.findViewById(R.id.sellrent_label)).setText(getString(R.string.rental)+"：");
										}else if(tlog.sellrentkbn.equals("2")){
											((TextView) v.findViewById(R.id.sellrent_label)).setText(getString(R.string.buy)+"：");
										}else if(tlog.sellrentkbn.equals("3")){
											((TextView) v.findViewById(R.id.sellrent_label)).setText(getString(R.string.recycle)+"：");
										}
									}
									// Full date with year, month and day suffixes; left unset when
									// the date is null.
									if(tlog.sellrentdate!=null){
										((TextView) v.findViewById(R.id.sellrent_date)).setText(Utils.formatData(tlog.sellrentdate, new String[]{"年", "月", "日"}));
									}
									((TextView) v.findViewById(R.id.tempo_date)).setText(tlog.tenponm);
									
									ImageView fav = ((ImageView) v
											.findViewById(R.id.list_item7_fav));
									// Initial star state comes from the stored favourites at build
									// time.
									if (ProductHelper.isAdded(
											ValrovexLogListActivity.this,
											tlog.urlcd)) {
										fav.setImageResource(R.drawable.star_on);
									} else {
										fav.setImageResource(R.drawable.star_off);
									}

									// Registering the star lets setFavIcon redraw it later,
									// including stars on earlier pages.
									favMap.put(fav, tlog.urlcd);
									fav.setOnClickListener(new OnClickListener() {
										public void onClick(View arg0) {

											// Re-checks the stored state at click time, so the
											// dialog offers delete or add according to the current
											// favourites, not the state when the row was built.
											if (ProductHelper.isAdded(
													ValrovexLogListActivity.this,
													tlog.urlcd)) {
												showAlert(
														getString(R.string.fav_title),
														getString(R.string.fav_delete),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																if (which == DialogInterface.BUTTON_POSITIVE) {
																	if (ProductHelper
																			.removeProduct(
																					ValrovexLogListActivity.this,
																					tlog.urlcd)) {
																		showAlert(
																				getString(R.string.fav_title),
																				getString(R.string.fav_delete_done),
																				false);
																		// Redraws every registered star, so other rows
																		// showing the same code update too.
																		setFavIcon();
																	} else {
																		showAlert(
																				getString(R.string.fav_title),
																				getString(R.string.fav_delete_error),
																				false);
																	}
																}
															}
														});
											} else {
												showAlert(
														getString(R.string.fav_title),
														getString(R.string.fav_add),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																if (which == DialogInterface.BUTTON_POSITIVE) {
																	// Stores the code plus image URL, title, artist and
																	// work code, so the favourite can be shown without
																	// refetching.
																	if (ProductHelper.addProduct(
																					ValrovexLogListActivity.this,
																					tlog.urlcd,
																					tlog.jacketurl,
																					tlog.titlenm,
																					tlog.cccartnm1,
																					tlog.cccSakuhincd)) {
																		showAlert(
																				getString(R.string.fav_title),
																				getString(R.string.fav_add_done),
																				false);
																		setFavIcon();
																	} else {
																		showAlert(
																				getString(R.string.fav_title),
																				getString(R.string.fav_add_error),
																				false);
																	}
																}
															}
														});
											}

										}
									});

									v.findViewById(R.id.item_wrapper)
											.setOnClickListener(
													new OnClickListener() {
														public void onClick(
																View arg0) {
															// Kind "1" opens the detail page keyed by
															// rentshohincd, any other non-null kind uses jan; a
															// null kind or key does nothing.
															if(tlog.sellrentkbn!=null){
																if(tlog.sellrentkbn.equals("1")){
																	if(tlog.rentshohincd!=null){
																		Intent intent = new Intent();
																		intent.setClass(ValrovexLogListActivity.this,
																				ContentsBaseActivity.class);
																		intent.putExtra("URL","product_detail.html?productKey=" + tlog.rentshohincd);
																		startActivity(intent);
																	}
																}else{
																	if(tlog.jan!=null){
																		Intent intent = new Intent();
																		intent.setClass(ValrovexLogListActivity.this,
																				ContentsBaseActivity.class);
																		intent.putExtra("URL","product_detail.html?productKey=" + tlog.jan);
																		startActivity(intent);
																	}
																}
															}
														}
													});

									v.findViewById(R.id.share).setOnClickListener(new OnClickListener() {
												public void onClick(
														final View view) {

													// A new popup is built for each tap; each share
													// button dismisses it before opening its external
													// page, and the title and review buttons skip when
													// the needed fields are null.
													final PopupWindow popupWindow = new PopupWindow(
															ValrovexLogListActivity.this);
													popupWindow.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
													popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup));

													final View popup = inflater.inflate(R.layout.popup_share, null);
													
													popup.findViewById(R.id.share_review).setOnClickListener(new OnClickListener() {
														public void onClick(View v) {
															popupWindow.dismiss();
															
															if (tlog.urlcd != null) {
																Intent intent = new Intent(
																		Intent.ACTION_VIEW,
																		Uri.parse("http://s.valrovex.co.jp/works/input.html?urlCd="
																				+ tlog.urlcd));
																startActivity(intent);
															}
														}
													});
													popup.findViewById(R.id.share_facebook).setOnClickListener(new OnClickListener() {
														public void onClick(View v) {
															popupWindow.dismiss();
															
															if (tlog.urlcd != null) {
																Intent intent = new Intent(
																		Intent.ACTION_VIEW,
																		Uri.parse("http://www.facebook.com/sharer.php?u=https://koremita.valrovex.com/front/SFBA040_00.do?urlCd="
																				+ tlog.urlcd));
																startActivity(intent);
															}
														}
													});
													popup.findViewById(R.id.share_twitter).setOnClickListener(new OnClickListener() {
														public void onClick(View v) {
															popupWindow.dismiss();
															if (tlog.titlenm != null && tlog.urlcd != null) {
																Intent intent = new Intent(
																		Intent.ACTION_VIEW,
																		Uri.parse("http://twitter.com/share?text="+ tlog.titlenm + "&url=http://www.valrovex.co.jp/works/" + tlog.urlcd+ ".html"));
																startActivity(intent);
															}
														}
													});
													popup.findViewById(R.id.share_line).setOnClickListener(new OnClickListener() {
														public void onClick(View v) {
															popupWindow.dismiss();
															if (tlog.titlenm != null && tlog.urlcd != null) {
																Intent intent = new Intent(
																		Intent.ACTION_VIEW,
																		Uri.parse("http://line.naver.jp/R/msg/text/?"
																				+ tlog.titlenm
																				+ " http://www.valrovex.co.jp/works/"
																				+ tlog.urlcd
																				+ ".html"));
																startActivity(intent);
															}
														}
													});
													
													// The popup is configured here but shown only in
													// ReviewStatus.onPostExecute, after the review
													// check.
													popupWindow.setContentView(popup);
													popupWindow.setOutsideTouchable(true);
													popupWindow.setFocusable(true);

													// Must run before ReviewStatus is constructed,
													// because its constructor reads TOLID and TOLSES
													// into the request URL.
													detectParam(cookie);
													
													ReviewStatus rs=new ReviewStatus(tlog.urlcd, popupWindow, view, popup);
													rs.execute();
												}
											});
									wrapper.addView(v);
								}
								((CustomSrollView) findViewById(R.id.scoller))
										.setScrollToBottomListener(ValrovexLogListActivity.this);
								((CustomSrollView) findViewById(R.id.scoller))
										.notifyDataChanged();
							} else if (page == 0) {
								// Only an empty first page hides the list; an empty later page
								// leaves the rows already shown.
								wrapper.setVisibility(View.GONE);
							}
							// Hides the inline loading view once the page is handled, whether or
							// not it had rows.
							findViewById(R.id.loading).setVisibility(
									View.GONE);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure in fetch or parse lands here and is reported on the main thread
					// with showError(1).
					handler.post(new Runnable() {
						public void run() {
							showError(1);
						}
					});
				}
			}
		}.start();

		// The ad request is started after the fetch thread, without waiting for the list.
		if (adLoadFlg == 0) {
			adLoadFlg = 1;
			getAd("tap17");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws stars on return, since favourites may have changed on another screen; getData
		// created favMap during onCreate, so it exists here.
		setFavIcon();
	}

	private Map<ImageView, String> favMap;

	/**
	 * Sets each registered star to on or off by asking ProductHelper for its code.
	 */
	private void setFavIcon() {
		Set<ImageView> views = favMap.keySet();
		ImageView v;
		String urlCd;
		for (Iterator<ImageView> iterator = views.iterator(); iterator
				.hasNext();) {
			v = iterator.next();
			urlCd = favMap.get(v);
			if (ProductHelper.isAdded(ValrovexLogListActivity.this,
					urlCd)) {
				v.setImageResource(R.drawable.star_on);
			} else {
				v.setImageResource(R.drawable.star_off);
			}
		}

	}

	ProgressDialog loading;

	/**
	 * Fired by the scroller, which getData re-registers and notifies after each appended page.
	 */
	public void onScrollToBottom(CustomSrollView scroller) {
		getData();
	}

	/**
	 * Checks, on a background thread, whether the user has reviewed this work, then updates the
	 * review button and shows the popup below the tapped view.
	 */
	private class ReviewStatus extends AsyncTask<String, Void, Integer> {

		String url = "";

		PopupWindow popupWindow;
		View view;
		View popupView;

		public ReviewStatus(String urlCd, PopupWindow popupWindow, View view,
				View popupView) {
			// The URL is built at construction time, so the session values must already be set by
			// detectParam.
			this.url = "https://www.valrovex.co.jp/SakuhinReview/chk_reviewstate.psgi?urlCd="+ urlCd + "&tolid=" + TOLID + "&tolses=" + TOLSES;
			this.popupWindow = popupWindow;
			this.view = view;
			this.popupView = popupView;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Guards against calling show on an already visible dialog when several checks
			// overlap.
			if (loading != null && !loading.isShowing()) {
				loading.show();
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Stays 0 if the request throws, which onPostExecute treats like any non-409 status.
			int code=0;
			
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet method = new HttpGet();
				method.setURI(new URI(this.url));
				
				HttpParams httpParameters = new BasicHttpParams();
				// Limits only connecting to 5000 ms; no read timeout is set here.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				method.setParams(httpParameters);
				
				HttpResponse response = client.execute(method);
	            code = response.getStatusLine().getStatusCode();
	            // Each task makes its own client and shuts its connection manager down after
	            // reading the status.
	            client.getConnectionManager().shutdown();
	            
			} catch (Exception e) {
				e.printStackTrace();
			}
			return code;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			
			// Every other result, including 0 from a failed request, enables the review button and
			// restores white text.
			if(result == 409){ //already reviewed
				popupView.findViewById(R.id.share_review).setEnabled(false);
				((TextView)popupView.findViewById(R.id.txtReview)).setTextColor(Color.parseColor("#999999"));
			}else{
				popupView.findViewById(R.id.share_review).setEnabled(true);
				((TextView)popupView.findViewById(R.id.txtReview)).setTextColor(Color.parseColor("#FFFFFF"));
			}
			
			// Anchors the popup directly below the tapped share view.
			popupWindow.showAsDropDown(view, 0, 0);
		}
	}

	/**
	 * Session values read from the list cookie; they keep their previous values if a later cookie
	 * lacks them.
	 */
	private String TOLSES = "";
	private String TOLID = "";

	/**
	 * Splits the cookie on ";" and takes the text after each key; for example "a=1; TOLID=abc;
	 * TOLSES=xyz" gives TOLID "abc" and TOLSES "xyz", and a later piece with the same key
	 * overwrites an earlier one.
	 */
	private void detectParam(String cookie) {
		String[] cookie_arr = cookie.split(";");
		for (int i = 0; i < cookie_arr.length; i++) {
			if (cookie_arr[i].contains("TOLSES=")) {
				TOLSES = cookie_arr[i].substring(cookie_arr[i].indexOf("TOLSES=") + "TOLSES=".length());
			} else if (cookie_arr[i].contains("TOLID=")) {
				TOLID = cookie_arr[i].substring(cookie_arr[i].indexOf("TOLID=") + "TOLID=".length());
			}
		}
	}
}
