/*
 * Shows the buy list of products for one registered store, filtered by genre, game category,
 * keyword or kana row, as a paged ListView under a header of filter controls. Start-up reads the
 * registered stores, builds the list and header, then picks the store and filters from one of
 * three launch modes in initGUI. Each store change first fetches a summary, which enables the
 * genre buttons that have items and then calls selectCondition. selectCondition clears the list
 * and fetches page one, and scrolling near the end fetches later pages while canLoadmore is set.
 * Keyword and kana-row searches open a new instance of this activity that carries a SellState, and
 * that instance shows the results with the filter panel collapsed.
 */
package jp.co.valrovex.android.ranking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.valrovex.android.ranking.adapter.ProductAdapter;
import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.api.model.CommonModel;
import jp.co.valrovex.android.ranking.api.model.ModelInterface;
import jp.co.valrovex.android.ranking.api.model.ProductSell;
import jp.co.valrovex.android.ranking.api.model.ProductSellContent;
import jp.co.valrovex.android.ranking.api.model.SellState;
import jp.co.valrovex.android.ranking.api.model.SumaryInfo;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.model.StoreDto;
import jp.co.valrovex.android.ranking.util.Utils;
import jp.co.valrovex.android.ranking.view.DrawableClickListener;
import jp.co.valrovex.android.ranking.view.ExpandAnimationUtils;
import jp.co.valrovex.android.ranking.view.QuickActionView;

public class SellActivity extends CoreSlideActivity implements View.OnClickListener {
	private static final String TAG = "SellActivity";
	private static final String INFO_TAG = "SellActivity.Info";
	private static final String LIST_PRODUCT_TAG = "SellActivity.list.product";
	/**
	 * Genre codes held in mCurrentCondition: 0 to 2 are the fixed genres and 3 is the first game
	 * category, with further game categories at 3 plus the spinner position; requests send the
	 * code plus one.
	 */
	public static final int DVD = 0;
	public static final int BOOK = 1;
	public static final int TRADING_CARD = 2;
	public static final int DISTANT_GAME = 3;
	/**
	 * Page size per product request; a page shorter than this marks the last page.
	 */
	private static final int COUNT = 20;
	private List<StoreDto> mStoreList;
	private LinearLayout mNoStoreContainerLl,mContentContainerLl;
	private String mStoreId;
	private TextView mNameStoreTv;
	private Button mGoMyStoreBtn;
	private TextView mNotePurchaseTv;
	private String mUrl;
	private ListView mListProduct;
	private ProductAdapter mAdapter;
	private View mHeaderView,footerView;
	private boolean isErrorSummary, isLoading;
	private boolean canLoadmore;
	private EditText mSearchKeywordEt;
	private ImageButton mSearchSubmitIb;
	private TextView mErorMessageTv,mConditionSelectTv,mUpdateTimeTv;
	private LinearLayout mExpandableContainer, mFilterContainerLl,m50CharacterContainerLl,mNobuyFlagContainerLl;
	private Button mStore1Btn, mStore2Btn, mStore3Btn, mStore4Btn, mStore5Btn, mGameBtn, mDvdBtn, mBookBtn, mTradingCardBtn;
	private TextView mExpandableTv;
	private ImageView mExpandableIcon;
	private QuickActionView mQuickActionView;
	private LinearLayout mStoreContainerLl;
	private Spinner mCategorySpinner;
	private String mKeyword = "";
	private RelativeLayout mConditionGameContainerRl;
	/**
	 * Index into the hiragana_text array of the chosen kana row, or -1 when no row is chosen; it
	 * is sent as this value plus one.
	 */
	private int mCharacter = -1;
	/**
	 * Starts at 3, the first game category, until the summary or a SellState replaces it.
	 */
	private int mCurrentCondition = 3;
	/**
	 * Swallows the spinner's first selection callback so that setting the default selection does
	 * not start a product load.
	 */
	private boolean mIsFirst = true;
	/**
	 * Next page to request; reset to 1 by cleartList and advanced only after a full page arrives.
	 */
	private int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sell);
		// find view
		setTitle(getString(R.string.title_sell));
		mListProduct = (ListView) findViewById(R.id.listProduct);
		mNoStoreContainerLl = (LinearLayout) findViewById(R.id.no_store_container_ll);
		mGoMyStoreBtn = (Button) findViewById(R.id.go_my_store_btn);
		// Add header
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHeaderView = inflater.inflate(R.layout.header_list_sell, null, false);
		mStoreContainerLl = (LinearLayout) mHeaderView.findViewById(R.id.store_container_ll);
		mStore1Btn = (Button) mHeaderView.findViewById(R.id.store1_btn);
		mStore2Btn = (Button) mHeaderView.findViewById(R.id.store2_btn);
		mStore3Btn = (Button) mHeaderView.findViewById(R.id.store3_btn);
		mStore4Btn = (Button) mHeaderView.findViewById(R.id.store4_btn);
		mStore5Btn = (Button) mHeaderView.findViewById(R.id.store5_btn);
		mNameStoreTv = (TextView) mHeaderView.findViewById(R.id.name_store_tv);
		mNotePurchaseTv = (TextView) mHeaderView.findViewById(R.id.note_method_purchase_tv);
		mExpandableContainer = (LinearLayout) mHeaderView.findViewById(R.id.expandable_container);
		mExpandableTv = (TextView) mHeaderView.findViewById(R.id.expandable_tv);
		mExpandableIcon = (ImageView) mHeaderView.findViewById(R.id.icon_expanable_iv);
		mNobuyFlagContainerLl = (LinearLayout) mHeaderView.findViewById(R.id.no_buy_flag_ll);
		mFilterContainerLl = (LinearLayout) mHeaderView.findViewById(R.id.filter_container_ll);
		m50CharacterContainerLl = (LinearLayout) mHeaderView.findViewById(R.id.look_50_character_container);
		mGameBtn = (Button) mHeaderView.findViewById(R.id.game_btn);
		mDvdBtn = (Button) mHeaderView.findViewById(R.id.dvd_btn);
		mBookBtn = (Button) mHeaderView.findViewById(R.id.book_btn);
		mTradingCardBtn = (Button) mHeaderView.findViewById(R.id.trading_card_btn);
		mConditionGameContainerRl = (RelativeLayout) mHeaderView.findViewById(R.id.condition_game_container_rl);
		mSearchKeywordEt = (EditText) mHeaderView.findViewById(R.id.search_keyword_et);
		mSearchSubmitIb = (ImageButton) mHeaderView.findViewById(R.id.search_submit_ib);
		mCategorySpinner = (Spinner) mHeaderView.findViewById(R.id.game_categorie_sn);
		mErorMessageTv = (TextView) mHeaderView.findViewById(R.id.error_message);
		mConditionSelectTv = (TextView) mHeaderView.findViewById(R.id.condition_select_tv);
		mUpdateTimeTv = (TextView)  mHeaderView.findViewById(R.id.update_time_tv);
		mContentContainerLl = (LinearLayout) mHeaderView.findViewById(R.id.content_container_ll);
		// set listener
		mStore1Btn.setOnClickListener(this);
		mStore2Btn.setOnClickListener(this);
		mStore3Btn.setOnClickListener(this);
		mStore4Btn.setOnClickListener(this);
		mStore5Btn.setOnClickListener(this);
		mNameStoreTv.setOnClickListener(this);
		mNotePurchaseTv.setOnClickListener(this);
		mGoMyStoreBtn.setOnClickListener(this);
		mExpandableContainer.setOnClickListener(this);
		m50CharacterContainerLl.setOnClickListener(this);
		mGameBtn.setOnClickListener(this);
		mDvdBtn.setOnClickListener(this);
		mBookBtn.setOnClickListener(this);
		mTradingCardBtn.setOnClickListener(this);
		mSearchSubmitIb.setOnClickListener(this);
		//call function
		getStoreList();
		// Order matters: the header views must exist before configListView attaches them, and
		// setGameSpinner must install its adapter before initGUI sets the spinner selection and
		// reads mStoreList.
		configListView();
		setGameSpinner();
		initGUI();
	}
	/**
	 * Attaches the header and the hidden footer, sets the adapter, and wires paging on scroll and
	 * opening a product detail on tap.
	 */
	private void configListView() {
		// Blocks scroll paging until the first load finishes and setShowLoading(false) clears the
		// flag.
		isLoading = true;
		mListProduct.addHeaderView(mHeaderView, null, false);
		footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_view,null, false);
		mListProduct.addFooterView(footerView, null, false);
		footerView.setVisibility(View.GONE);
		mAdapter = new ProductAdapter(this);
		mListProduct.setAdapter(mAdapter);
		// set scroll listener
		mListProduct.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			// Starts the next page when the visible range reaches within three items of the end,
			// counting the header; with the header plus 20 rows totalItemCount is 21, so a load
			// fires once firstVisibleItem + visibleItemCount exceeds 18.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load balance * (load faster the balance is bigger)
				if ((firstVisibleItem + visibleItemCount) > (totalItemCount - 3) && canLoadmore && !isLoading) {
					isLoading = true;
					footerView.setVisibility(View.VISIBLE);
					mListProduct.addFooterView(footerView, null, false);
					// Uses the same arguments as selectCondition, so the new page continues the
					// current filter; page was already advanced by the previous successful
					// response.
					getProductList(mStoreId, (mCurrentCondition + 1) + "", mKeyword, (mCharacter + 1));
				}
			}
		});
		mListProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Trading cards open no detail screen; for other genres the header at position 0
			// shifts the rows, so position 1 maps to the first adapter item.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!isTradingCard()) {
					Intent intent = new Intent();
					intent.setClass(SellActivity.this, ContentsBaseActivity.class);
					String url = "product_detail.html?productKey=" + mAdapter.getList().get(position - 1).productCd;
					intent.putExtra("URL", url);
					startActivity(intent);
				}
			}
		});
	}
	/**
	 * Cancelling both request tags keeps late responses from touching the views of a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		API.cancelQueue(LIST_PRODUCT_TAG);
		API.cancelQueue(INFO_TAG);
		mListProduct.setAdapter(null);
	}
	public boolean isTradingCard() {
		return mCurrentCondition == TRADING_CARD;
	}
	/**
	 * On any exception mStoreList stays null, which initGUI treats the same as having no
	 * registered store.
	 */
	private void getStoreList() {
		try {
			StoreDao dao = new StoreDao(this);
			mStoreList = dao.getRegisteredStores();
			dao.close();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	/**
	 * Indexes past the end of the store list are ignored; otherwise the keyboard is hidden, the
	 * summary for the new store is requested and the button highlight moves.
	 */
	private void changeStore(int storeIndex) {
		if (mStoreList != null && mStoreList.size() > storeIndex) {
			disableKeybroad();
			StoreDto storeDto = mStoreList.get(storeIndex);
			if (storeDto != null) {
				mStoreId = storeDto.storeId;
				mNameStoreTv.setText(storeDto.storeName);
				// Reload data for the selected store
				requestSummaryInfo(mStoreId);
			}
			setStoreSelected(storeIndex);// Set current store
		}
	}
	/**
	 * With no stores, only the go-to-my-store panel shows. Otherwise the store and filters come
	 * from one of three launches: a plain launch uses the first store, a URL extra supplies the
	 * store id and name, and a store_filter extra restores a search.
	 */
	private void initGUI() {
		if (mStoreList == null || mStoreList.size() <= 0) {
			mNoStoreContainerLl.setVisibility(View.VISIBLE);
			mExpandableContainer.setVisibility(View.GONE);
		} else {
			mNoStoreContainerLl.setVisibility(View.GONE);
			mContentContainerLl.setVisibility(View.VISIBLE);
			int size = mStoreList.size();
			if (size >= 1) {
				setEnableStoreButton(mStore1Btn, true);
			}
			if (size >= 2) {
				setEnableStoreButton(mStore2Btn, true);
			}
			if (size >= 3) {
				setEnableStoreButton(mStore3Btn, true);
			}
			if (size >= 4) {
				setEnableStoreButton(mStore4Btn, true);
			}
			if (size >= 5) {
				setEnableStoreButton(mStore5Btn, true);
			}
			// get store ID from url
			mUrl = getIntent().getStringExtra("URL");
			SellState stateFilter = (SellState) getIntent().getSerializableExtra("store_filter");
			// A plain launch keeps the filter panel hidden, which later lets
			// setEnableConditionSummary switch to the first genre that has items.
			if (mUrl == null && stateFilter == null) {
				StoreDto storeDto = mStoreList.get(0);
				if (storeDto != null) {
					mStoreId = storeDto.storeId;
					mNameStoreTv.setText(storeDto.storeName);
				}
				mExpandableContainer.setVisibility(View.GONE);
			} else {
				// The store name from the URL is shown but cannot be tapped, because the click
				// listener is removed.
				if (mUrl != null) {
					mExpandableContainer.setVisibility(View.GONE);
					mStoreId = getStoreIdFromUrl(mUrl);
					String storeName = getStoreNameFromUrl(mUrl);
					mNameStoreTv.setText(storeName);
					mNameStoreTv.setOnClickListener(null);
					// store buttons are only shown when coming from the coupon detail
					if (mUrl.startsWith("from_coupon_detail")) {
						mStoreContainerLl.setVisibility(View.VISIBLE);
					} else {
						mStoreContainerLl.setVisibility(View.GONE);
					}
				}
				// The filter container is visible only on a search result screen;
				// showErrorNoProduct and setEnableConditionSummary use that visibility to tell
				// this mode apart.
				if (stateFilter != null) {
					mStoreId = stateFilter.getStoreId();
					mCurrentCondition = stateFilter.getBuyGenre();
					mKeyword = stateFilter.getKeyword();
					mCharacter = stateFilter.getCharacter();
					mNameStoreTv.setText(stateFilter.getStoreName());
					mExpandableContainer.setVisibility(View.VISIBLE);
					mSearchKeywordEt.setText(mKeyword);
					if (!mKeyword.equals("")) {
						setClearKeySearchClick(R.drawable.ic_clear_search);
					}
					mExpandableTv.setText(getString(R.string.expandale));
					mExpandableIcon.setBackgroundResource(R.drawable.icon_open_fillter);
					mFilterContainerLl.setVisibility(View.GONE);
					setTitle(getString(R.string.title_sell_search_result));
				}
			}
			// Set current store Button
			setStoreButtonSelected(mStoreId);
			// Sets the genre button highlight before the summary arrives;
			// setEnableConditionSummary may change it later.
			setConditionFilterSelected(mCurrentCondition);
			configSearchKeyword();// config keyword search text filter
			// Maps the condition back to a spinner position, with the fixed genres clamped to 0;
			// for example condition 5 selects position 2, and condition 1 selects position 0.
			int defaultSelected = (mCurrentCondition - 3) < 0 ? 0 : (mCurrentCondition - 3);
			mCategorySpinner.setSelection(defaultSelected);
			requestSummaryInfo(mStoreId);// send request to server
		}
	}
	private void setEnableStoreButton(Button buttonStore, boolean isEnable) {
		buttonStore.setEnabled(isEnable);
	}
	/**
	 * Highlights the button of the first of up to five stores whose id equals storeId.
	 */
	private void setStoreButtonSelected(String storeId) {
		if (mStoreList != null) {
			int length = mStoreList.size();
			if (length >= 1 && mStoreList.get(0).storeId.equals(storeId)) {
				mStore1Btn.setSelected(true);
			} else if (length >= 2 && mStoreList.get(1).storeId.equals(storeId)) {
				mStore2Btn.setSelected(true);
			} else if (length >= 3 && mStoreList.get(2).storeId.equals(storeId)) {
				mStore3Btn.setSelected(true);
			} else if (length >= 4 && mStoreList.get(3).storeId.equals(storeId)) {
				mStore4Btn.setSelected(true);
			} else if (length >= 5 && mStoreList.get(4).storeId.equals(storeId)) {
				mStore5Btn.setSelected(true);
			}
		}
	}
	/**
	 * Opens a new SellActivity rather than reloading this one, passing the current URL extra on so
	 * that the new screen keeps the same store header mode.
	 */
	private void goStoreFilterScreen(SellState sellState) {
		Intent i = new Intent(this, SellActivity.class);
		i.putExtra("URL", mUrl);
		i.putExtra("store_filter", sellState);
		startActivity(i);
	}
	private void disableKeybroad() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearchKeywordEt.getWindowToken(), 0);
	}
	/**
	 * Toggles the filter panel with an animation and switches the toggle label and icon to match.
	 */
	private void setExpandableButtonVisibility(boolean isVisibility) {
		if (isVisibility) {
			mExpandableTv.setText(getString(R.string.collapsible));
			mExpandableIcon.setBackgroundResource(R.drawable.icon_close_filter);
			ExpandAnimationUtils.expand(mFilterContainerLl);
		} else {
			mExpandableTv.setText(getString(R.string.expandale));
			mExpandableIcon.setBackgroundResource(R.drawable.icon_open_fillter);
			ExpandAnimationUtils.collapse(mFilterContainerLl);
		}
	}
	/**
	 * Clears all five store highlights before setting the one at index; an index outside 0 to 4
	 * leaves none highlighted.
	 */
	private void setStoreSelected(int index) {
		mStore1Btn.setSelected(false);
		mStore2Btn.setSelected(false);
		mStore3Btn.setSelected(false);
		mStore4Btn.setSelected(false);
		mStore5Btn.setSelected(false);
		switch (index) {
		case 0:
			mStore1Btn.setSelected(true);
			break;
		case 1:
			mStore2Btn.setSelected(true);
			break;
		case 2:
			mStore3Btn.setSelected(true);
			break;
		case 3:
			mStore4Btn.setSelected(true);
			break;
		case 4:
			mStore5Btn.setSelected(true);
			break;
		default:
			break;
		}
	}
	/**
	 * Any value above DISTANT_GAME is a game category, so the default branch also highlights the
	 * game button.
	 */
	private void setConditionFilterSelected(int index) {
		mGameBtn.setSelected(false);
		mBookBtn.setSelected(false);
		mDvdBtn.setSelected(false);
		mTradingCardBtn.setSelected(false);
		switch (index) {
		case DVD:
			mDvdBtn.setSelected(true);
			break;
		case BOOK:
			mBookBtn.setSelected(true);
			break;
		case TRADING_CARD:
			mTradingCardBtn.setSelected(true);
			break;
		case DISTANT_GAME:
			mGameBtn.setSelected(true);
			break;
		default:
			mGameBtn.setSelected(true);
			break;
		}
	}
	/**
	 * Cancels pending product requests first, so a response for the old filter cannot add rows to
	 * the list just cleared, then resets paging and the header messages.
	 */
	private void cleartList() {
		setShowLoading(true);
		API.cancelQueue(LIST_PRODUCT_TAG);
		page = 1;
		mAdapter.clear();
		mUpdateTimeTv.setText("");
		mUpdateTimeTv.setVisibility(View.GONE);
		mErorMessageTv.setVisibility(View.GONE);
		isErrorSummary = false;
		mNobuyFlagContainerLl.setVisibility(View.VISIBLE);
	}
	/**
	 * Fills the game category spinner from the game_text array; a later pick sets the condition to
	 * the position plus 3 and reloads.
	 */
	private void setGameSpinner() {
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.product_serach_spinner_item, getResources().getStringArray(
				R.array.game_text));
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategorySpinner.setAdapter(spinnerAdapter);
		mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Prevent onItemSelected gọi lần đầu
				if (mIsFirst) {
					mIsFirst = false;
				} else {
					// For example position 2 gives condition 5, the third game category.
					mCurrentCondition = position + 3;
					selectCondition(mCurrentCondition);
				}
			}
		});
	}
	/**
	 * Builds the header label in one of three forms: kana row, keyword or the plain list. Then it
	 * clears the list and requests page one.
	 */
	private void selectCondition(int index) {
		disableKeybroad();
		mCurrentCondition = index;
		String[] conditionText = getResources().getStringArray(R.array.condition_text);
		// The row label uses the same hiragana_text array as the picker grid, so the index chosen
		// there indexes this array.
		if(mCharacter >=0 ){
			String[] characterText = getResources().getStringArray(R.array.hiragana_text);
			mConditionSelectTv.setText("[" + characterText[mCharacter] + "行"
					+"]["+ conditionText[index] + "]" + getString(R.string.result_search_including));
		} else if(!mKeyword.equals("")){
			mConditionSelectTv.setText("[" + mKeyword + "]["+ conditionText[index] + "]" + getString(R.string.result_search_including));
		}else{
			mConditionSelectTv.setText("■" + getString(R.string.purchase_list) + conditionText[index]);
		}
		// The category spinner row is shown only for game conditions, which are 3 and up.
		if (index >= DISTANT_GAME) {
			mConditionGameContainerRl.setVisibility(View.VISIBLE);
		} else {
			mConditionGameContainerRl.setVisibility(View.GONE);
		}
		cleartList();
		getProductList(mStoreId, (mCurrentCondition + 1) + "", mKeyword, (mCharacter + 1));
	}
	/**
	 * Also drops the footer each time, so onScroll must add it again before the next page request.
	 */
	@Override
	protected void setShowLoading(boolean isShow) {
		super.setShowLoading(isShow);
		isLoading = isShow;
		footerView.setVisibility(View.GONE);
		mListProduct.removeFooterView(footerView);
	}
	/**
	 * Enables each genre button by its count in the summary. It gathers the genres that have
	 * items, in the order game, DVD, book, trading card. Then it either loads products or shows
	 * the no-product state, depending on buyFlg.
	 */
	private void setEnableConditionSummary(SumaryInfo sumaryInfo) {
		if (sumaryInfo != null) {
			ArrayList<Integer> haveBuyGenre = new ArrayList<Integer>();
			haveBuyGenre.clear();
			if (sumaryInfo.gameBuyCount <= 0) {
				mGameBtn.setEnabled(false);
			} else {
				mGameBtn.setEnabled(true);
				// A specific game category above 3 is kept as the game entry so that it survives
				// the check below.
				if (mCurrentCondition > DISTANT_GAME) {
					haveBuyGenre.add(mCurrentCondition);
				} else {
					haveBuyGenre.add(DISTANT_GAME);
				}
			}
			if (sumaryInfo.mediaBuyCount <= 0) {
				mDvdBtn.setEnabled(false);
			} else {
				mDvdBtn.setEnabled(true);
				haveBuyGenre.add(DVD);
			}
			if (sumaryInfo.bookBuyCount <= 0) {
				mBookBtn.setEnabled(false);
			} else {
				mBookBtn.setEnabled(true);
				haveBuyGenre.add(BOOK);
			}
			if (sumaryInfo.tcBuyCount <= 0) {
				mTradingCardBtn.setEnabled(false);
			} else {
				mTradingCardBtn.setEnabled(true);
				haveBuyGenre.add(TRADING_CARD);
			}
			// Tự link tới 1 trong các phần tử được bật
			if(mExpandableContainer.getVisibility() == View.GONE && haveBuyGenre.size() > 0 && !haveBuyGenre.contains(mCurrentCondition)){
				// Only on screens that are not search results: for example gameBuyCount 0 and
				// mediaBuyCount 5 with condition 3 switches to DVD, the first genre in the list.
				mCurrentCondition = haveBuyGenre.get(0);
				setConditionFilterSelected(mCurrentCondition);
			}
			// buyflag = 0 not show
			if (sumaryInfo.buyFlg <= 0) {
				// A buyFlg of zero or less means the store lists nothing to show, so no product
				// request is made.
				showErrorNoProduct();
			} else {
				selectCondition(mCurrentCondition);
			}
		} else {
			showErrorNoProduct();
		}
	}
	/**
	 * A search result screen shows a blocking popup that closes the activity; other screens show
	 * an inline message and stop the loading state.
	 */
	private void showErrorNoProduct() {
		if (mExpandableContainer.getVisibility() == View.VISIBLE) {
			showPopupError();
		} else {
			showErrorMessage(getString(R.string.sell_product_buyflg_zero));
			mNobuyFlagContainerLl.setVisibility(View.GONE);
			setShowLoading(false);
		}
	}
	/**
	 * Shows the clear icon while the field has text and removes it when the field becomes empty.
	 */
	private void configSearchKeyword() {
		mSearchKeywordEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mSearchKeywordEt.getText().toString().equals("")) {
					setClearKeySearchClick(0);
				} else {
					setClearKeySearchClick(R.drawable.ic_clear_search);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	/**
	 * A drawable of 0 removes the right icon; the touch listener is replaced on each call, and
	 * tapping the icon empties the field.
	 */
	private void setClearKeySearchClick(int drawable) {
		mSearchKeywordEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
		mSearchKeywordEt.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(mSearchKeywordEt) {
			@Override
			public boolean onDrawableClick() {
				mSearchKeywordEt.setText("");
				return true;
			}
		});
	}
	/**
	 * Returns the storeId query parameter of the launch URL, or null when it is absent.
	 */
	private String getStoreIdFromUrl(String url) {
		Uri uri = Uri.parse(url);
		return uri.getQueryParameter("storeId");
	}
	private String getStoreNameFromUrl(String url) {
		Uri uri = Uri.parse(url);
		return uri.getQueryParameter("storeName");
	}
	// Keyboard
	static class CustomKeyboradAdapter extends BaseAdapter {
		/**
		 * Grid adapter for the kana-row picker; each cell is a button labelled with one entry of
		 * hiragana_text, and the item id is the position.
		 */
		private LayoutInflater mLayoutInflater;
		private String[] mItems;
		public CustomKeyboradAdapter(Context context) {
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mItems = context.getResources().getStringArray(R.array.hiragana_text);
		}
		@Override
		public int getCount() {
			return mItems.length;
		}
		@Override
		public Object getItem(int position) {
			return mItems[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mLayoutInflater.inflate(R.layout.item_quick_keyboard_hiragana, parent, false);
			Button item = (Button) view.findViewById(R.id.item_btn);
			item.setText(mItems[position]);
			return view;
		}
	}
	/**
	 * Hides the soft keyboard and shows a five-column grid of kana rows anchored to the tapped
	 * view. A pick dismisses the grid and opens a search result screen for that row.
	 */
	private void configKeyboardHiragana(View view) {
		disableKeybroad();
		mQuickActionView = QuickActionView.Builder(view);
		mQuickActionView.setAdapter(new CustomKeyboradAdapter(this));
		mQuickActionView.setNumColumns(5);
		mQuickActionView.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Keeps the current store, name and condition with an empty keyword, and passes
				// the tapped index where a keyword search passes -1.
				SellState ss = new SellState(mStoreId, mNameStoreTv.getText().toString(), mCurrentCondition, "", which);
				goStoreFilterScreen(ss);
			}
		});
		mQuickActionView.show();
	}
	/**
	 * Parses an eight-digit year-month-day string and reformats it as the update label; on a parse
	 * failure it returns an empty string.
	 */
	private String convertUpdateTime(String time) {
		String finalDate = "";
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		try {
			Date myDate = format.parse(time);
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy年MM月dd日更新");
			finalDate = timeFormat.format(myDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return finalDate;
	}
	/**
	 * When offline it shows the network error and returns without clearing anything. Otherwise it
	 * clears the list and asks for the store summary, whose first entry drives
	 * setEnableConditionSummary.
	 */
	private void requestSummaryInfo(String storeId) {
		if (!Utils.isConnected(this)) {
			showErrorNetwork(1);
			return;
		}
		hideErrorNetwork();
		// reset list
		cleartList();
		String params = "/BuyList?apiKey=" + getString(R.string.apiKey) + "&storeId=" + storeId + "&countOnly=2";
		CommonModel<SumaryInfo> taskCommonModel = new CommonModel<SumaryInfo>();
		taskCommonModel.fetchList(this, SumaryInfo.class, params, null, new ModelInterface() {
			@Override
			public void onFetchSuccess(Object obj, String pageID) {
				// A missing or empty store array is passed on as null, which leads to the
				// no-product state.
				ArrayList<SumaryInfo> list = ((SumaryInfo) obj).store;
				if (list != null && list.size() > 0) {
					setEnableConditionSummary(list.get(0));
				} else {
					setEnableConditionSummary(null);
				}
			}
			@Override
			public void onFetchFailure(VolleyError error, String pageID) {
				setShowLoading(false);
				showErrorNetwork(0);
			}
		}, INFO_TAG);
	}
	/**
	 * When offline it ends the loading state so that scroll paging can retry later. Otherwise it
	 * requests one page of COUNT products for the store and genre, adding keyword and kana row
	 * only when they are set.
	 */
	private void getProductList(String storeId, String buyGenre, String keyWord, int charcterSearchCd) {
		if (!Utils.isConnected(this)) {
			showErrorNetwork(1);
			// ends the page load the scroll started, so paging resumes once back online
			setShowLoading(false);
			return;
		}
		hideErrorNetwork();
		Log.d(TAG, "===========storeId = " + storeId + "--buyGenre = " + buyGenre + "--keyword = " + keyWord + "--" + charcterSearchCd);
		// The genre is zero-padded to two digits; for example condition 3 is sent as "4" and
		// becomes "04".
		String buyGenreCode = String.format("%02d", Integer.parseInt(buyGenre));
		StringBuilder params = new StringBuilder("/BuyList?apiKey=" + getString(R.string.apiKey));
		params.append("&storeId=" + storeId);
		params.append("&count=" + COUNT);
		params.append("&page=" + page);
		params.append("&buyGenre=" + buyGenreCode);
		if (keyWord != null && !keyWord.equals("")) {
			params.append("&keyword=" + Uri.encode(keyWord));
		}
		// Only positive codes are sent, so the default mCharacter of -1, which gives 0, adds no
		// kana filter.
		if (charcterSearchCd > 0) {
			params.append("&charcterSearchCd=" + charcterSearchCd);
		}
		CommonModel<ProductSell> taskCommonModel = new CommonModel<ProductSell>();
		taskCommonModel.fetchList(this, ProductSell.class, params.toString(), null, new ModelInterface() {
			@Override
			public void onFetchSuccess(Object obj, String pageID) {
				ArrayList<ProductSellContent> store = ((ProductSell) obj).store;
				if (store != null && store.size() > 0 && store.get(0) != null && store.get(0).products.size() > 0) {
					ProductSellContent content = store.get(0);
					// A short page is the last one; a full page of 20 advances page so the next
					// scroll asks for the following page.
					if (content.products.size() < COUNT) {
						canLoadmore = false;
					} else {
						canLoadmore = true;
						page++;
					}
					boolean isShowUpdateTime = false;
					// Stops at the first product whose listNo is 0, shows the message and turns
					// off paging; products before it are still added. The update label comes from
					// the first product added.
					for (ProductSellContent product : content.products) {
						if (product.listNo == 0) {
							showErrorMessage(getString(R.string.sell_product_listno_zero));
							break;
						} else {
							if (!isShowUpdateTime) {
								mUpdateTimeTv.setText(convertUpdateTime(product.updateDate));
								mUpdateTimeTv.setVisibility(View.VISIBLE);
								isShowUpdateTime = true;
							}
							mAdapter.add(product);
						}
					}
					mAdapter.notifyDataSetChanged();
					// Paging also stops once the adapter holds the server's totalCount; for
					// example after two full pages with a total of 40.
					if (mAdapter.getCount() >= ((ProductSell) obj).totalCount) {
						canLoadmore = false;
					}
				} else {
					// An empty later page only ends the loading state, while an empty first page
					// counts as no products.
					if (page == 1) {
						showErrorNoProduct();
					}
				}
				setShowLoading(false);
			}
			@Override
			public void onFetchFailure(VolleyError error, String pageID) {
				showErrorNetwork(0);
				setShowLoading(false);
			}
		}, LIST_PRODUCT_TAG);
	}
	public int getCurrentCondition() {
		return mCurrentCondition;
	}
	/**
	 * Stops loading and paging and closes any open kana grid before showing the dialog. The dialog
	 * cannot be cancelled, and OK finishes the activity.
	 */
	private void showPopupError() {
		mNobuyFlagContainerLl.setVisibility(View.GONE);
		setShowLoading(false);
		canLoadmore = false;
		if (mQuickActionView != null) {
			mQuickActionView.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_no_data);
		builder.setMessage(getString(R.string.sell_product_no_record));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}
	/**
	 * Sets the inline error and stops further paging.
	 */
	private void showErrorMessage(String mesage) {
		isErrorSummary = true;
		canLoadmore = false;
		mErorMessageTv.setVisibility(View.VISIBLE);
		mErorMessageTv.setText(mesage);
	}
	/**
	 * Tests the clicked view against each control; each control is a distinct view, so a click
	 * runs one branch.
	 */
	@Override
	public void onClick(View v) {
		if (v == mStore1Btn) {
			changeStore(0);
		}
		if (v == mStore2Btn) {
			changeStore(1);
		}
		if (v == mStore3Btn) {
			changeStore(2);
		}
		if (v == mStore4Btn) {
			changeStore(3);
		}
		if (v == mStore5Btn) {
			changeStore(4);
		}
		if (v == mNameStoreTv) {
			Intent intent = new Intent(this, ContentsBaseActivity.class);
			String url = "store_detail.html?storeId=" + mStoreId;
			intent.putExtra("URL", url);
			startActivity(intent);
		}
		if (v == mNotePurchaseTv) {
			Intent intent = new Intent(this, ContentsBaseActivity.class);
			intent.putExtra("URL", "http://s.shop.example/smartphone/ap/search/recycle.html");
			startActivity(intent);
		}
		if (v == mGoMyStoreBtn) {
			Intent intent = new Intent(this, MyStoreActivity.class);
			startActivity(intent);
			finish();
		}
		if (v == mExpandableContainer) {
			if (mFilterContainerLl.getVisibility() == View.GONE) {
				setExpandableButtonVisibility(true);
			} else {
				setExpandableButtonVisibility(false);
			}
		}
		if (v == m50CharacterContainerLl) {
			configKeyboardHiragana(m50CharacterContainerLl);
		}
		if (v == mGameBtn) {
			// Nên nhớ sau khi bấm game thì load category selected
			selectCondition(mCategorySpinner.getSelectedItemPosition() + DISTANT_GAME);
			// The game button loads the category currently in the spinner, so its condition is 3
			// plus that position. The highlight is set afterwards because selectCondition does not
			// change button highlights.
			setConditionFilterSelected(DISTANT_GAME);
		}
		if (v == mDvdBtn) {
			selectCondition(DVD);
			setConditionFilterSelected(DVD);
		}
		if (v == mBookBtn) {
			selectCondition(BOOK);
			setConditionFilterSelected(BOOK);
		}
		if (v == mTradingCardBtn) {
			selectCondition(TRADING_CARD);
			setConditionFilterSelected(TRADING_CARD);
		}
		// Blank or whitespace-only keywords do nothing; otherwise a search result screen opens
		// with the raw text and no kana row.
		if (v == mSearchSubmitIb) {
			String keyword = mSearchKeywordEt.getText().toString();
			if (!keyword.trim().equals("")) {
				SellState ss = new SellState(mStoreId, mNameStoreTv.getText().toString(), mCurrentCondition, keyword, -1);
				goStoreFilterScreen(ss);
			}
		}
	}
}
