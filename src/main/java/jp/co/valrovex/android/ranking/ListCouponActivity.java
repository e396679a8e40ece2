/*
 * Shows coupons for one of up to five registered stores, chosen with a row of store buttons. On
 * create or on a new intent, initGui loads the registered stores from StoreDao. When there are
 * none, it redirects to store registration or to a no-store alert. Otherwise it greys unused
 * buttons and picks the store to show: an id passed in the intent wins over the id saved in
 * preferences, with the first store as the fallback. setStoreSelected marks the button, saves the
 * id and calls requestList, whose result comes back through mModelInterface into the adapter.
 * Tapping a coupon records it as read in CouponDao and opens its detail screen.
 */
package jp.co.valrovex.android.ranking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import jp.co.valrovex.android.ranking.adapter.ListCouponAdapter;
import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.api.model.CommonModel;
import jp.co.valrovex.android.ranking.api.model.Coupon;
import jp.co.valrovex.android.ranking.api.model.ModelInterface;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.model.CouponDao;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.model.StoreDto;
import jp.co.valrovex.android.ranking.util.AAUtils;
import jp.co.valrovex.android.ranking.util.CouponUtils;
import jp.co.valrovex.android.ranking.util.Utils;
import jp.co.valrovex.android.ranking.view.ExpandableHeightListView;

public class ListCouponActivity extends CoreSlideActivity implements View.OnClickListener {

	/**
	 * Used both as the log tag and as the Volley request tag, so onDestroy can cancel this
	 * screen's pending fetches.
	 */
	private static final String TAG = "ListCouponActivity";

	private Button mStore1Btn;
	private Button mStore2Btn;
	private Button mStore3Btn;
	private Button mStore4Btn;
	private Button mStore5Btn;
	private TextView mNameStoreTv;

	private ExpandableHeightListView mListView;
	private ListCouponAdapter mAdapter;
	/**
	 * Id of the store currently shown; the store-name tap builds its detail URL from it.
	 */
	private String mStoreId;
	private TextView mEmpty;
	/**
	 * Registered stores in StoreDao order; list index N belongs to store button N+1.
	 */
	private List<StoreDto> mStoreList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_coupon);

		mStore1Btn = (Button) findViewById(R.id.store1_btn);
		mStore2Btn = (Button) findViewById(R.id.store2_btn);
		mStore3Btn = (Button) findViewById(R.id.store3_btn);
		mStore4Btn = (Button) findViewById(R.id.store4_btn);
		mStore5Btn = (Button) findViewById(R.id.store5_btn);

		mNameStoreTv = (TextView) findViewById(R.id.name_store_tv);
		mListView = (ExpandableHeightListView) findViewById(R.id.listview);
		mEmpty = (TextView) findViewById(R.id.empty);

		mStore1Btn.setOnClickListener(this);
		mStore2Btn.setOnClickListener(this);
		mStore3Btn.setOnClickListener(this);
		mStore4Btn.setOnClickListener(this);
		mStore5Btn.setOnClickListener(this);
		mNameStoreTv.setOnClickListener(this);

		AAUtils.sendAATag("クーポン・お得情報一覧", "クーポン");

		initGui();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent makes initGui read the new intent's BUNDLE_STORE_ID, not the one
		// that first created the activity.
		setIntent(intent);
		initGui();
	}

	/**
	 * Runs from both onCreate and onNewIntent, so each call builds a fresh adapter and selects a
	 * store again.
	 */
	private void initGui() {
		setTitle(getString(R.string.title_coupon));

		// Get list store from database
		getStoreList();

		// Enable store button depends number of stored
		setEnableStoreButton();

		// Init listview
		mAdapter = new ListCouponAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);

		// Get store id of store is selected previous
		String storeIdSaved = getStoreSelected();
		// An explicit store id overrides the saved one: for example, saved "A" with extra "B"
		// selects B when B is registered.
		String storeIdFromBunlde = getIntent().getStringExtra("BUNDLE_STORE_ID");
		if (storeIdFromBunlde != null)
			storeIdSaved = storeIdFromBunlde;

		if (mStoreList != null && mStoreList.size() > 0) {
			// Find index of saved store id in list store; first store if not
			// found
			int storeSeletect = 0;
			for (int i = 0; i < mStoreList.size(); i++) {
				StoreDto storeDto = mStoreList.get(i);
				if (storeIdSaved.equals(storeDto.storeId)) {
					storeSeletect = i;
					break;
				}
			}

			// Select store
			setStoreSelected(storeSeletect, mStoreList.get(storeSeletect));
		}
	}

	/**
	 * Grey out store buttons beyond the number of registered stores
	 */
	private void setEnableStoreButton() {
		if (mStoreList == null || mStoreList.size() <= 0)
			return;
		int size = mStoreList.size();

		// The checks cascade: with 3 stores, buttons 4 and 5 are greyed. Only the text colour
		// changes, so greyed buttons still get clicks, and changeStore answers them with the
		// registration prompt.
		if (size < 5)
			mStore5Btn.setTextColor(getResources().getColor(R.color.unenable));
		if (size < 4)
			mStore4Btn.setTextColor(getResources().getColor(R.color.unenable));
		if (size < 3)
			mStore3Btn.setTextColor(getResources().getColor(R.color.unenable));
		if (size < 2)
			mStore2Btn.setTextColor(getResources().getColor(R.color.unenable));
		if (size < 1)
			mStore1Btn.setTextColor(getResources().getColor(R.color.unenable));
	}

	private void saveStoreSelected(String storeId) {
		// Kept in the private "info" preferences and read back by getStoreSelected; commit writes
		// synchronously.
		SharedPreferences pref = getSharedPreferences("info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("PREF_STORE_SELECTED", storeId);
		editor.commit();
	}

	private String getStoreSelected() {
		SharedPreferences pref = getSharedPreferences("info", Context.MODE_PRIVATE);
		// The default is an empty string, never null, so the equals call in initGui always has a
		// non-null receiver.
		return pref.getString("PREF_STORE_SELECTED", "");
	}

	private void getStoreList() {
		try {
			StoreDao dao = new StoreDao(this);
			mStoreList = dao.getRegisteredStores();
			dao.close();
		} catch (Exception ex) {
			// Errors are swallowed here; mStoreList keeps its previous value (null on a first
			// run), and the empty check below decides what happens next.
			ex.getStackTrace();
		}

		if (mStoreList == null || mStoreList.size() == 0) {
			// Show registion popup if no store saved!!
			boolean isFromNotification = getIntent().getBooleanExtra("BUNDLE_COUPON_FROM_NOTIFICATION", false);
			if (isFromNotification) {
				// Return main activity if is task root
				if (this.isTaskRoot()) {
					Intent i = new Intent(this, MainLayoutActivity.class);
					this.startActivity(i);
				}

				// Shop not found
				Intent i = new Intent(this, AlertNoStoreActivity.class);
				this.startActivity(i);
			} else {
				// Start FindShopActivity activity to register store
				Intent i = new Intent(this, FindShopActivity.class);
				i.putExtra("STORE_ID", "");
				i.putExtra("CLASSNAME", "jp.co.valrovex.android.ranking.StoreSearchActivity");
				this.startActivity(i);
			}

			// Ends this screen in every no-store case, since there is nothing to list.
			finish();
		}
	}

	/**
	 * Mark the store button as selected and load coupons of the store
	 * 
	 * @param index
	 *            : index of button is selected
	 */
	private void setStoreSelected(int index, StoreDto storeDto) {
		// All five buttons are cleared before one is marked; an index outside 0..4 leaves none
		// selected.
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
		}

		// Clear data before get new data
		mAdapter.clearData();
		mNameStoreTv.setText(storeDto.storeName);
		saveStoreSelected(storeDto.storeId);
		requestList(storeDto.storeId);
		mStoreId = storeDto.storeId;
	}

	private void changeStore(int storeIndex) {
		// An index at or beyond the list size means the button has no store; for example, button 4
		// with 3 stores opens the registration prompt.
		if (mStoreList != null && mStoreList.size() > storeIndex) {
			StoreDto storeDto = mStoreList.get(storeIndex);
			if (storeDto != null) {
				setStoreSelected(storeIndex, storeDto);
			}
		} else {
			// if store not found show regist confirm popup
			showAlertRegisterShopConfirm();
		}
	}

	private String initParamRequest(String storeId) {
		// Builds the GET URL for the coupon list: the store goes in fcid, and the user is
		// identified by a tolid or a device token.
		StringBuilder params = new StringBuilder("http://api.example/api/mcl").append("?key=YOUR_API_KEY");
		params.append("&fcid=").append(storeId);

		String tolid = CouponUtils.getPreferenceData(this, "tolid");

		// A logged-in user is sent as a URL-encoded tolid; otherwise the stored device token is
		// appended with no further encoding.
		if (TextUtils.isEmpty(tolid)) {
			// Not login
			String encodedDeviceToken = CouponUtils.getPreferenceData(this, "encoded_device_token");
			params.append("&devicetoken=").append(encodedDeviceToken);
		} else {
			String tolidEncode = "";
			try {
				tolidEncode = URLEncoder.encode(tolid, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.append("&tolid=").append(tolidEncode);
		}

		Log.d(TAG, "param fcid = " + storeId);
		return params.toString();
	}

	private void requestList(String storeId) {

		// Offline: shows the network error and returns before the loading indicator or the empty
		// label is changed.
		if (!Utils.isConnected(this)) {
			showErrorNetwork(1);
			return;
		}
		setShowLoading(true);
		// Hidden while loading; onFetchSuccess shows it again only when the adapter ends up with
		// zero items.
		mEmpty.setVisibility(View.GONE);

		CommonModel<Coupon> model = new CommonModel<Coupon>();
		model.fetchList(this, Coupon.class, initParamRequest(storeId), null, mModelInterface, TAG);
	}

	private ModelInterface mModelInterface = new ModelInterface() {
		@Override
		public void onFetchSuccess(Object data, String url) {
			// The whole response is handed to the adapter as one Coupon, and the adapter's count
			// decides whether the list is empty.
			mAdapter.setData((Coupon) data);
			if (mAdapter.getCount() == 0)
				mEmpty.setVisibility(View.VISIBLE);
			setShowLoading(false);
		}

		@Override
		public void onFetchFailure(VolleyError error, String url) {
			setShowLoading(false);
			// On failure the list stays cleared from setStoreSelected, and only the error is
			// shown.
			showErrorNetwork(0);
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			//Update is read
			CouponDao couponDao = new CouponDao(ListCouponActivity.this);
			// Records the coupon's sendId as read, then reloads the read set and redraws so the
			// row shows as read before navigating.
			couponDao.insertCoupon(mAdapter.getItem(position).sendId);
			couponDao.close();
			mAdapter.getAllCouponRead();
			mAdapter.notifyDataSetChanged();

			// Go to Detail Activity
			Intent i = new Intent(getApplication(), DetailCouponActivity.class);
			// The coupon item travels as an intent extra, so its type must be serializable or
			// parcelable.
			i.putExtra("BUNDLE_COUPON", mAdapter.getItem(position));
			startActivity(i);
		}
	};

	private void showAlertRegisterShopConfirm() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.alert_confirm_register_shop));
		// The negative button carries the confirm label: it opens store search and finishes this
		// screen, while the positive "cancel" button only dismisses.
		builder.setNegativeButton(R.string.btn_confirm_register, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				// Start FindShopActivity activity to register shop when click
				// confirm button
				Intent i = new Intent(ListCouponActivity.this, FindShopActivity.class);
				i.putExtra("STORE_ID", "");
				i.putExtra("CLASSNAME", "jp.co.valrovex.android.ranking.StoreSearchActivity");
				startActivity(i);
				finish();
				dialog.cancel();
			}
		});

		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				// Dissmiss this popup
				dialog.cancel();
			}

		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels fetches tagged with TAG, so a late callback doesn't reach mAdapter after it is
		// set to null below.
		API.cancelQueue(TAG);
		mListView.setAdapter(null);
		mAdapter = null;
	}

	@Override
	public void onProductSearch(View v) {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Each store button switches to its store and sends an analytics tag that includes the
		// button's text.
		if (v == mStore1Btn) {
			changeStore(0);
			AAUtils.sendAATag("クーポン:" + mStore1Btn.getText().toString(), "クーポン");
		}
		if (v == mStore2Btn) {
			changeStore(1);
			AAUtils.sendAATag("クーポン:" + mStore2Btn.getText().toString(), "クーポン");
		}
		if (v == mStore3Btn) {
			changeStore(2);
			AAUtils.sendAATag("クーポン:" + mStore3Btn.getText().toString(), "クーポン");
		}
		if (v == mStore4Btn) {
			changeStore(3);
			AAUtils.sendAATag("クーポン:" + mStore4Btn.getText().toString(), "クーポン");
		}
		if (v == mStore5Btn) {
			changeStore(4);
			AAUtils.sendAATag("クーポン:" + mStore5Btn.getText().toString(), "クーポン");
		}

		if (v == mNameStoreTv) {
			// Relative page URL for the selected store; it contains "null" if no store has been
			// selected yet.
			String url = "store_detail.html?storeId=" + mStoreId;
			Intent i = new Intent(this, ContentsBaseActivity.class);
			i.putExtra("URL", url);
			startActivity(i);
		}
	}
}
