/*
 * Inflates a list layout with a header and an expandable item list, and acts as a front for it.
 * Header setters change the title, image, category and date views. Item, count, content-number,
 * more-link and click-listener calls are passed to the ListExpandable found by the id list.
 * setHeaderLink makes the header tappable and sends its URL either to an in-app screen or to a
 * browser.
 */
package jp.co.valrovex.android.ranking.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.RankingActivity;
import jp.co.valrovex.android.ranking.ReleaseCalendarActivity;
import jp.co.valrovex.android.ranking.util.Utils;

public class CustomList extends RelativeLayout {

	/**
	 * Kept from init so the header click listener can start activities later.
	 */
	private Context context;

	public CustomList (Context context) {
		super(context);
		init(context);
	}

	public CustomList (Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomList (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and then added, so the layout's root becomes this view's only
		// child.
		addView(inflater.inflate(R.layout.list_custom, null));
	}

	/**
	 * Two fixed app-scheme URLs open in-app screens, each with a "URL" extra. Other URLs starting
	 * with "http" go to Utils or an external browser, and any other URL does nothing when tapped.
	 * The header arrow is made visible in every case.
	 */
	public void setHeaderLink(final String url) {

		findViewById(R.id.header).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (url.equals("tsutayaapp://ranking/")) {
					Intent intent = new Intent(context, RankingActivity.class);
					intent.putExtra("URL", "ranking_new.html");
					context.startActivity(intent);

				} else if (url.equals("tsutayaapp://rels_top/")) {
					Intent intent = new Intent(context, ReleaseCalendarActivity.class);
					intent.putExtra("URL", "http://s.rental-shop.example/smartphone/ap/search/rels_v6/dvd_rental.html");
					context.startActivity(intent);

				} else {
					// Order matters: the web-view check wins over the book-domain check, and only
					// URLs that fail both reach the system browser.
					if (url.startsWith("http")) {
						if (Utils.isLoadInWebView(url)) {
							Utils.openInappBrowers(context, url, false);
						}
						else if (Utils.isDomainBook(url)) {
							Utils.openInappBrowers(context, url + Utils.paramBook, true);
						} else {
							String urlParam = url;
							// Here the book parameter is added only for this one domain before the
							// URL is handed to ACTION_VIEW.
							if (url.contains("booklive.jp")) {
								urlParam += Utils.paramBook;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlParam));
							context.startActivity(intent);
						}
					}
				}
			}
		});
		findViewById(R.id.header_arrow).setVisibility(View.VISIBLE);
	}

	/**
	 * Passes the view to ListExpandable.addView; typeList is passed on as the content kind used
	 * when loading thumbnails.
	 */
	public void addItem(View view, int typeList) {
		((ListExpandable)findViewById(R.id.list)).addView(typeList, view);
	}

	public void setInitShowCount(int count) {
		((ListExpandable)findViewById(R.id.list)).setInitShowCount(count);
	}

	public void setContentNo(int type) {
		((ListExpandable)findViewById(R.id.list)).setContentNo(type);
	}

	public void setMoreLink(String url) {
		((ListExpandable)findViewById(R.id.list)).setMoreLink(url);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		((ListExpandable)findViewById(R.id.list)).setOnItemClickListener(listener);
	}

	public void setHeaderImage(int resId) {
		findViewById(R.id.header_img).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.header_img)).setImageResource(resId);
	}

	public void setHeaderTitle(int resId) {
		((TextView)findViewById(R.id.header_text)).setText(resId);
	}

	public void setHeaderTitle(String title) {
		((TextView)findViewById(R.id.header_text)).setText(title);
	}

	/**
	 * Category and date share category_layout, so setting either one shows that row.
	 */
	public void setCategoryText(String category) {
		findViewById(R.id.category_layout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.category)).setText(category);
	}

	public void setDateText(String date) {
		findViewById(R.id.category_layout).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.date)).setText(date);
	}


}
