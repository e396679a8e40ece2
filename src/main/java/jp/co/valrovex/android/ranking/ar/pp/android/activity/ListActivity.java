/*
 * Shows the entries of a TWSContentResult passed in the launching intent as a list, or a not-found
 * layout when it has none. onCreate reads the result, wraps it in ContentAdapter, and uses the
 * adapter's count to pick the layout, the analytics tags and the ad slot. Each row gets its
 * thumbnail from the shared mTag bitmap table or an AsyncImageLoader. Each row's star toggles a
 * favorite through ProductHelper after a confirm dialog. Tapping a row opens a product detail or a
 * related page, and onResume redraws the rows so the stars follow favorite changes made elsewhere.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Hashtable;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.ar.pp.android.image.AsyncImageLoader;
import jp.co.valrovex.android.ranking.ar.pp.android.image.ImageCache;
import jp.co.valrovex.android.ranking.ar.pp.android.recognize.TWSContentResult;
import jp.co.valrovex.android.ranking.helper.ProductHelper;
import jp.co.valrovex.android.ranking.util.AAUtils;
import jp.co.valrovex.android.ranking.util.GAUtils;

public class ListActivity extends BaseActivity {
	/**
	 * Time in milliseconds during which both photograp buttons stay disabled after onCreate, so
	 * taps in that window are ignored.
	 */
	static final long DISABLE_MILLISECOND = 500;
	/**
	 * Static table shared by every adapter instance and looked up by thumbnail URL; a hit is cast
	 * to Bitmap and shown directly instead of starting a loader. The first ContentAdapter creates
	 * it.
	 */
	public static Hashtable mTag;
	private ContentAdapter contentAdapter;
	private TextView hit_count;
	private TextView photograp;
	private TextView photograp2;

	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {

			FrameLayout layout = (FrameLayout) findViewById(R.id.content);
			// Returning true consumes every touch that reaches the content frame, so it goes no
			// further.
			layout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// 動かない。
					return true;
				}
			});

			hit_count = (TextView)findViewById(R.id.hit_count);
			photograp = (TextView) findViewById(R.id.photograp);
			photograp2 = (TextView) findViewById(R.id.photograp2);



			// The result arrives as a bundle extra that holds the TWSContentResult under
			// key.result.
			Bundle b = intent.getBundleExtra("name.recognize.result");
			final TWSContentResult res = (TWSContentResult) b.get("key.result");

			contentAdapter = new ContentAdapter(this, res);

			// The count comes from the result itself, so zero entries selects the not-found
			// layout, the error analytics tags and the tap13 ad slot instead of tap14.
			if (contentAdapter.getCount() > 0) {

				GAUtils.postGA(this, "jackesha_search");
				AAUtils.sendAATag("ジャケ写！検索結果", "ジャケ写！");

				ListView list = (ListView) findViewById(R.id.match_list);

				hit_count.setVisibility(View.VISIBLE);

				list.setAdapter(contentAdapter);
				// Example: with 3 entries this shows "3" followed by the msg_result_count string.
				hit_count.setText(contentAdapter.getCount() + getString(R.string.msg_result_count));

				list.setOnItemClickListener(new OnItemClickListener(this, res));
				list.setVerticalFadingEdgeEnabled(false);

				findViewById(R.id.layout_notfound).setVisibility(View.GONE);
				findViewById(R.id.layout_found).setVisibility(View.VISIBLE);

				getAd("tap14");

			} else {
				GAUtils.postGA(this, "jackesha_search_error");
				AAUtils.sendAATag("ジャケ写！検索結果（エラー）", "ジャケ写！");

				findViewById(R.id.layout_notfound).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_found).setVisibility(View.GONE);

				getAd("tap13");
			}


			// Both buttons start disabled, and the posted runnable enables them after
			// DISABLE_MILLISECOND; after that either one just finishes this activity.
			photograp.setEnabled(false);
			photograp2.setEnabled(false);

			new Handler().postDelayed(new Runnable(){
			    @Override
			    public void run(){
			    	photograp.setEnabled(true);
					photograp2.setEnabled(true);
			    }
			}, DISABLE_MILLISECOND);


			photograp.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	finish();
		        }
		    });

			photograp2.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	finish();
		        }
		    });

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// リストに表示されている星の更新のため
		if (contentAdapter != null) {
			// Makes getView run again, which re-reads ProductHelper.isAdded for each row's star.
			contentAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Handles row taps with the same TWSContentResult as the adapter, so one position indexes
	 * both.
	 */
	private class OnItemClickListener implements
			AdapterView.OnItemClickListener {
		private Context context;
		private TWSContentResult contents;

		public OnItemClickListener(Context context, TWSContentResult contents) {
			this.context = context;
			this.contents = contents;
		}

		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {

			// Clears ImageCache before leaving the list for a detail screen or a browser.
			ImageCache.clearCache();

			// Normal entries go to workDetail with their sell code or JAN code. Special entries
			// open their related page with an ACTION_VIEW intent, and nothing happens when that
			// page is null.
			if (!contents.isSpecial(position)) {
				workDetail(contents.getSellCodeOrJanCode(position));
			} else {
				// URLを開く
				if (contents.getRelatedPage(position) != null) {
					Uri uri = Uri.parse(contents.getRelatedPage(position));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		}
	}


	// 内部クラスとして、リストの1行分のデータを保持する
		private class ViewHolder {
			ImageView fav;
			ImageView image;
			TextView title;
			TextView itemType;
			TextView type;
			TextView description;
			ProgressBar pb;
			View viewTopPadding;
		}

		/**
		 * 内部クラスとして、タイトルと著者名を表のように並べて表示させるための、カスタムクラスを定義する。
		 *
		 * ListViewのアダプタを構成するクラスは、BaseAdapterを継承してつくる
		 *
		 */
		private class ContentAdapter extends BaseAdapter {
			private Context context;
			private TWSContentResult contents;

			public ContentAdapter(Context context, TWSContentResult contents) {
				// コンテキスト
				this.context = context;
				// 表示データ
				this.contents = contents;

				// mTag is created only once and kept across adapters, so bitmaps stored there
				// outlive a single list.
				if (mTag == null) {
					mTag = new Hashtable();
				}
			}

			@Override
			public int getCount() {
				// データの個数を返す
				return this.contents.getCount();
			}

			@Override
			public Object getItem(int position) {
				// データ（Object型）を返す
				return this.contents.getContent(position);
			}

			@Override
			public long getItemId(int position) {
				// データのIDを返す(いまの例でデータのIDは単に配列のポジションとする)
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				final ViewHolder holder;

				// A recycled row is reused only when its tag is a ViewHolder; otherwise row_normal
				// is inflated and its child views are looked up into a fresh holder.
				if(convertView != null && convertView.getTag() instanceof ViewHolder){
					//　すでにオブジェクトを生成済みの場合
					holder = (ViewHolder) convertView.getTag();
				}else{
					//　まだオブジェクトが生成されていない場合
					LayoutInflater layoutInflater = LayoutInflater.from(this.context);
					View row = layoutInflater.inflate(R.layout.row_normal, null);
					holder = new ViewHolder();

					holder.fav = (ImageView) row.findViewById(R.id.fav);
					holder.image = (ImageView)row.findViewById(R.id.col_thumbnail);
					holder.title = (TextView)row.findViewById(R.id.col_title);
					holder.itemType = (TextView)row.findViewById(R.id.col_itemtype);
					holder.type = (TextView)row.findViewById(R.id.col_type);
					holder.description = (TextView)row.findViewById(R.id.col_description);
					holder.pb = (ProgressBar)row.findViewById(R.id.col_wait);

					convertView = row;
				}

				// 画像
				String imgUrl = null;
				// Three cases. With no thumbnail URL the image is left untouched and imgUrl stays
				// null. A URL missing from mTag tags the ImageView with that URL and starts
				// AsyncImageLoader with the row's progress bar. A URL found in mTag hides the
				// progress bar and sets the stored bitmap.
				if (contents.getThumbnailUrl(position) == null || mTag.get(contents.getThumbnailUrl(position)) == null) {
					if (contents.getThumbnailUrl(position) != null) {
						imgUrl = contents.getThumbnailUrl(position);
						holder.image.setTag(imgUrl);
						new AsyncImageLoader(context, holder.image, holder.pb).execute(imgUrl);
					}
				} else {
					imgUrl = contents.getThumbnailUrl(position);
					holder.pb.setVisibility(View.GONE);
					Bitmap b = (Bitmap)(mTag.get(imgUrl));
					holder.image.setImageBitmap(b);
				}

				if(!contents.isSpecial(position)){
					// TWSContentsの場合。商品種別と販売種別
					holder.itemType.setVisibility(View.VISIBLE);
					if (contents.getItemType(position) != null) {
						String itemtype = contents.getItemType(position);
						holder.itemType.setText(itemtype(itemtype));
					} else {
						holder.itemType.setText("");
					}

					holder.type.setVisibility(View.VISIBLE);
					holder.type.setText(type(contents.getSellType(position)));

				}else{
					// 広告の場合
					holder.description.setVisibility(View.VISIBLE);
					// The description goes through type, so a null description shows the rental
					// string.
					holder.description.setText(type(contents.getDescription(position)));
				}


				// タイトル
				String productTitle = null;
				if (contents.getTitle(position) != null) {
					productTitle = contents.getTitle(position);
					holder.title.setText(productTitle);
				}

				// 作家/キャストはfavに利用する為、final化
				final String cast = contents.getArtistOrAuthor(position);


				// UrlCode
				final String urlCd;
				// The star is shown and wired only when the entry has a URL code; its icon
				// reflects ProductHelper.isAdded at the time the row is drawn.
				if (contents.getUrlCode(position) != null) {
					urlCd = contents.getUrlCode(position);

					if (ProductHelper.isAdded(context, urlCd)) {
						// Already added
						holder.fav.setImageResource(R.drawable.star_on);
					} else {
						holder.fav.setImageResource(R.drawable.star_off);
					}

					// Copied into finals so the click listeners can capture them; imageUrl stays
					// null for entries without a thumbnail, and productTitle2 stays null for
					// entries without a title.
					final String imageUrl = imgUrl;
					final String productTitle2 = productTitle;

					holder.fav.setOnClickListener(new View.OnClickListener() {
						/**
						 * コンテンツ追加 or 削除
						 */
						@Override
						public void onClick(View view) {
							// Membership is checked again at click time, so the dialog offers
							// removal or addition by the current state, not by the state when the
							// row was drawn.
							if (ProductHelper.isAdded(ListActivity.this, urlCd)) {
								// FAVから削除
								showAlert(getString(R.string.fav_title),
										getString(R.string.fav_delete), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {

										// Only the positive button acts; on success
										// notifyDataSetChanged redraws the star, and on failure
										// only an error alert is shown.
										if(i == DialogInterface.BUTTON_POSITIVE){
											boolean ret = ProductHelper.removeProduct(ListActivity.this, urlCd);
											if (ret) {
												// Show done message.
												showAlert(getString(R.string.fav_title),
														getString(R.string.fav_delete_done), false);
												notifyDataSetChanged();
											} else {
												// Show error message.
												showAlert(getString(R.string.fav_title),
														getString(R.string.fav_delete_error), false);
											}
										}
									}
								});

							} else {
								// FAVに追加
								showAlert(getString(R.string.fav_title),
										getString(R.string.fav_add), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {

										if(i == DialogInterface.BUTTON_POSITIVE){
											// Stores the URL code with the thumbnail URL, title
											// and artist or author captured for this row; the last
											// argument is always null here.
											boolean ret = ProductHelper.addProduct(ListActivity.this,
												urlCd, imageUrl,
												productTitle2, cast, null);

											if(ret){
												// Show done message.
												showAlert(getString(R.string.fav_title),
														getString(R.string.fav_add_done), false);
												notifyDataSetChanged();
											}else{
												// Show error message.
												showAlert(getString(R.string.fav_title),
														getString(R.string.fav_add_error), false);
											}
										}
									}
								});

							}
						}
					});
				}

				return convertView;
			}
		}


		/**
		 * Returns the synopsis-or-video label when the rental type contains the dvd or bluray
		 * string, else the product information label; a null argument throws NullPointerException.
		 */
		public String info(String selRentalType) {
			String info;
			if (selRentalType.contains(getString(R.string.dvd)) || selRentalType.contains(getString(R.string.bluray))) {
				// DVD・Blu-ray
				info = getString(R.string.the_Synopsis_or_video);
			} else {
				info = getString(R.string.the_Product_Information);
			}
			return info;
		}
		public boolean isShowingAuthor(String selRentalType){
			// The same dvd or bluray test as info, negated, so it is true for any other rental
			// type.
			return !(selRentalType.contains(getString(R.string.dvd)) || selRentalType.contains(getString(R.string.bluray)));
		}

		/**
		 * Any value containing the book string becomes just that string; otherwise each "Blu-ray"
		 * becomes its katakana spelling and the rest is kept, so "Blu-ray/DVD" keeps its "/DVD".
		 */
		public String itemtype(String itemType) {
			String book = getString(R.string.book);
			if (!itemType.contains(book)) {
				itemType = itemType.replace("Blu-ray", "ブルーレイ");
			} else {
				itemType = book;
			}
			return itemType;
		}
		/**
		 * Null becomes the rental string, and otherwise each セル is replaced by 販売, so the result
		 * is never null.
		 */
		public String type(String type) {
			if (type != null) {
				type = type.replace("セル", "販売");
			} else {
				type = getString(R.string.rental);
			}
			return type;
		}
}
