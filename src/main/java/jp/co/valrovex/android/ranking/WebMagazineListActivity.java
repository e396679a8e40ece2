/*
 * Builds a two-tab web magazine list: it fetches magazine data once, builds one page per container
 * and switches tabs by flipping which pages are visible. getData asks CommonModel for the list,
 * and the success callback inflates each container into a page with a banner slide and a
 * back-number list. Each page goes into the shared pager layout, either at the front and visible
 * for the first tab or at the end and hidden for the second. onClick and setSelectedBtn keep the
 * tab buttons and the page visibility in step, and both tab choices report analytics tags.
 */
package jp.co.valrovex.android.ranking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.api.model.CommonModel;
import jp.co.valrovex.android.ranking.api.model.ModelInterface;
import jp.co.valrovex.android.ranking.api.model.WebMagazine;
import jp.co.valrovex.android.ranking.api.model.WebMagazineContent;
import jp.co.valrovex.android.ranking.util.AAUtils;
import jp.co.valrovex.android.ranking.util.GAUtils;
import jp.co.valrovex.android.ranking.util.ImageLoader;
import jp.co.valrovex.android.ranking.util.Utils;
import jp.co.valrovex.android.ranking.view.CustomList;
import jp.co.valrovex.android.ranking.view.ViewSlides;

public class WebMagazineListActivity extends ContentsBaseActivity implements View.OnClickListener {

	/**
	 * tab valrovex
	 */
	private final static int VALROVEX = 0;

	/**
	 * tab asia
	 */
	private final static int ASIA = 1;

	/**
	 * Holds every built magazine page; the first-tab pages are visible and the second-tab pages
	 * are GONE, so one tab's set is showing at a time.
	 */
	private LinearLayout pager;

	/**
	 * Both tab buttons, used by setSelectedBtn to mark exactly one as selected.
	 */
	private TextView[] buttons;

    /**
     * view Ad
     */
    private int adLoadFlg = 0;

	/** {@inheritDoc}
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Analytics
		GAUtils.postGA(this, "magazine");
		// The first tab's tags are sent on creation because its pages are the ones shown by
		// default.
		GAUtils.postGA(this, "magazine_tcm");

		AAUtils.sendAATag("WEBマガジン一覧", "WEBマガジン");
		AAUtils.sendAATag("WEBマガジン詳細(VALROVEX CLUB)", "WEBマガジン");


		//// Set title actionbar
		findViewById(R.id.actionbar_title_image).setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.actionbar_title);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.menu_webmagazine);

		// create tab event button VALROVEX / ASIA
		TextView btn_valrovex_mag = (TextView) findViewById(R.id.btn_valrovex_mag);
        TextView btn_asia_mag = (TextView) findViewById(R.id.btn_asia_mag);

        btn_valrovex_mag.setOnClickListener(this);
        btn_asia_mag.setOnClickListener(this);

        buttons = new TextView[]{
        	btn_valrovex_mag, btn_asia_mag
        };

        // When offline no fetch happens, so the pager stays empty and only the error is shown.
        if (Utils.isConnected(this)) {
            getData();
        } else {
            showError(1);
        }

        this.pager = (LinearLayout) findViewById(R.id.magazine_pager);

	}

	/**
	 * set Select button event for VALROVEX/Asia button
	 * @param id
	 */
	private void setSelectedBtn(int id) {
		// The matching button is disabled so it can't be tapped again; onClick depends on this,
		// because each tap must be a real switch for its visibility toggle to land on the other
		// tab.
		for (TextView btn: buttons) {
			if (btn.getId() == id) {
				btn.setEnabled(false);
				btn.setTextColor(Color.WHITE);
			} else {
				btn.setEnabled(true);
				btn.setTextColor(getResources().getColor(R.color.header_black));
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		switch (id) {
			case R.id.btn_valrovex_mag:
			case R.id.btn_asia_mag:
	        {

				if (id == R.id.btn_valrovex_mag){
	        		GAUtils.postGA(this, "magazine_tcm");
	        		AAUtils.sendAATag("WEBマガジン詳細(VALROVEX CLUB)", "WEBマガジン");

	        	} else {
	        		GAUtils.postGA(this, "magazine_asia");
	        		AAUtils.sendAATag("WEBマガジン詳細(アジア)", "WEBマガジン");
	        	}
				setSelectedBtn(view.getId());

				// Flipping every child swaps the visible set for the hidden one, so no page needs
				// to know its tab here; a tap on the already selected tab would show the wrong
				// set, which the disabled button prevents.
				for (int i = 0; i < pager.getChildCount(); i++) {
					View page = pager.getChildAt(i);

					if (page.getVisibility() == View.GONE) {
						page.setVisibility(View.VISIBLE);
					} else {
						page.setVisibility(View.GONE);
					}
				}
				break;
	        }
			default:
				// Other views return early so the pager isn't invalidated for clicks that changed
				// nothing.
				return;
		}
		pager.invalidate();
	}

	/**
	 * get Magazine Infomation
	 */
	private void getData() {

		API.setup(this.getApplicationContext());

		// The API key comes from a string resource and is the only query parameter.
		final String url  = "/WebMagazine?apiKey=" + this.getString(R.string.apiKey);

		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		try {
			new CommonModel<WebMagazine>().fetchList(this,
					WebMagazine.class,
					url,
					null,
					new ModelInterface() {

						@Override
						public void onFetchSuccess(Object obj, String pageID) {

							// fetchList was given WebMagazine.class, so the object delivered here
							// is cast to that type.
							WebMagazine magazine = (WebMagazine)obj;

							ArrayList<WebMagazineContent> containers = magazine.contentsMain;

							// A null or empty container list builds no pages, but the loading view
							// below is still hidden.
							if (containers != null && containers.size() > 0){

								// Content no empty
								for (WebMagazineContent container : containers) {

									// Each container gets its own freshly inflated page, which is
									// later placed in the pager.
									View page = inflater.inflate(R.layout.page_webmagizelist, null);

									// title
									TextView title = (TextView)page.findViewById(R.id.magazine_title);
									title.setText(container.titleMain);

									// banner
									ViewSlides header = (ViewSlides)page.findViewById(R.id.magazine_main);
									// The screen width is passed so the slide can be sized to the
									// full display.
									Display disp = getWindowManager().getDefaultDisplay();
									header.addSlideItem(container.imageUrlMain, container.textMain, container.linkUrlMain, disp.getWidth());
									header.setOnSlideClickListener(new ViewSlides.OnSlideClickListener() {

										@Override
										public void onSlideClick(String uri) {
											Intent intent = new Intent();
											intent.setClass(WebMagazineListActivity.this, WebMagazineActivity.class);
											intent.putExtra("URL", uri);
											startActivity(intent);
										}
									});

									// A container with no back-number contents is never added to
									// the pager, so its title and banner are not shown.
									if (container.contents != null && container.contents.size() > 0) {
										// backnumber
										final List<String> eachUrls = new ArrayList<String>();
										CustomList descs = (CustomList)page.findViewById(R.id.backnumber_list);
										descs.setVisibility(View.VISIBLE);
										descs.setHeaderTitle(R.string.backnumber);
										descs.setInitShowCount(12000);

										TextView header_text = (TextView) descs.findViewById(R.id.header_text);
										header_text.setTextColor(getResources().getColor(R.color.font_light));

										descs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(AdapterView<?> adapterView,
													View itemView, int position, long rowId) {

												// Items with a null or empty link are ignored on
												// click; eachUrls is filled in the same order as
												// addItem, so the position picks that item's link.
												boolean check = ((eachUrls.get(position) != null) && (!eachUrls.get(position).equals("")));
												if (check){
													Intent intent = new Intent();
													intent.setClass(WebMagazineListActivity.this, WebMagazineActivity.class);
													intent.putExtra("URL", eachUrls.get(position));
													startActivity(intent);
												}
											}

										});

										// tab the page belongs to: TCM or ASIA
										final int TCM = 0;
										final int ASIA = 1;
										// Only the last content whose kind is "1" or "2" decides
										// the tab; other kinds keep the earlier value. Kinds "1",
										// "2", "3" give ASIA, and kinds "2", "1" give TCM.
										int typeMag = TCM;
										for (WebMagazineContent content : container.contents) {
											int itemLayoutId = R.layout.list_item2;
											// A contentsSize of "2" selects the list_item1 layout;
											// any other value uses list_item2.
											if (content.contentsSize.equals("2")) {
												itemLayoutId = R.layout.list_item1;
											}

											View item = inflater.inflate(itemLayoutId, null);

											ImageView imv = (ImageView)item.findViewById(R.id.thumbnail_img);
											ImageLoader loader = new ImageLoader();
											loader.load(content.imageUrl, imv, 1);

											((TextView)item.findViewById(R.id.list_item1_text1)).setText(content.title);
											((TextView)item.findViewById(R.id.list_item1_text2)).setText(content.text);

											// The link is stored even when empty, so the list
											// positions and eachUrls indexes stay aligned.
											eachUrls.add(content.linkUrl);
											if (content.contentsKind.equals("1")) {
												typeMag = TCM;
											}
											else if (content.contentsKind.equals("2")) {
												typeMag = ASIA;
											}
											descs.addItem(item, 1);
										}
										// TCM pages go first and visible, ASIA pages last and hidden
										if (typeMag == TCM) {
											// Inserting at index 0 keeps first-tab pages ahead of
											// all second-tab ones, but reverses their own order:
											// pages A then B end up as B, A.
											pager.addView(page, 0);
										}
										else if (typeMag == ASIA) {
											page.setVisibility(View.GONE);
											// Second-tab pages are appended already hidden,
											// matching the default first-tab selection.
											pager.addView(page);
										}
									}
								}
							}

							// The loading view is hidden once the pages are built.
							findViewById(R.id.loading).setVisibility(View.GONE);
						}

						// A failed fetch shows the same error as the offline case.
						@Override
						public void onFetchFailure(VolleyError error, String pageID) {
							// showError
							showError(1);
						}
					});

		} catch (Exception e) {
			// showError
			this.showError(0);
			// The error tag is sent only when starting the request throws, not on a fetch failure.
			AAUtils.sendAATag("エラーページ:WEBマガジン一覧", "エラーページ");
		}

        // load the ad only once
        if (this.adLoadFlg == 0) {
            // The flag is set before the request, so any later getData call does not load the ad
            // again.
            this.adLoadFlg = 1;
            getAd("tap11");

        }
	}
}
