/*
 * Brings the local registered-store table in line with the server's saved-store list on a
 * background thread, then reports completion on the main thread. It acts only when
 * LoginStatusHelper reports merge status 1. It fetches JSON along with the WebView cookies. Each
 * store in the response that is not held locally is written with flag 1. Each local store missing
 * from the response is written with flag 0. Exceptions are printed and swallowed.
 */
package jp.co.valrovex.android.ranking.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.model.StoreDto;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncStore {

	private static SyncStore instance;

	/**
	 * Lazily created on first use; the instance holds no state.
	 */
	public static SyncStore getInstance() {
		if (instance == null) {
			instance = new SyncStore();
		}
		return instance;
	}

	/**
	 * The callback must be non-null; it is posted whether the sync ran, was skipped or failed.
	 */
	public void syncStoreList(final Context context, final Callback callback) {
		new Thread() {
			@Override
			public void run() {
				StoreDao storeDao = null;
				try {
					if (LoginStatusHelper.getAppMyfcMergeStatus(context) == 1) {
						storeDao = new StoreDao(context);

						String url = "https://www.shop.example/SpSearch/app.psgi?c=api_myfc";
						// The request carries whatever cookies the WebView holds for the
						// login-status URL.
						String headers = CookieManager.getInstance().getCookie("https://www.shop.example/SpSearch/app.psgi?c=api_getLoginStatus");
						String contents = HttpUtils.getAscii(url, "UTF-8", headers);

						JSONObject json = new JSONObject(contents);
						// A response without tenpoList leaves the local table unchanged.
						if (json.has("tenpoList")) {

							// ローカルの登録済みストアID
							List<String> apiStoreIds = new ArrayList<>();

							// ローカルの登録済みストア名
							List<String> apiStoreNames = new ArrayList<>();
							// IDs and names are filled in parallel, so the same index refers to
							// the same store in both lists.
							List<StoreDto> localStoreList = storeDao.getRegisteredStores();
							if (localStoreList != null) {
								for (StoreDto store : localStoreList) {
									apiStoreIds.add(store.storeId);
									apiStoreNames.add(store.storeName);
								}
							}

							// ストア保存検索APIレスポンス分登録済みに更新
							JSONArray storeList = json.getJSONArray("tenpoList");
							for (int i = 0; i < storeList.length(); i++) {
								JSONObject store = storeList.getJSONObject(i);
								String apiStoreId = store.getString("fcid");
								String apiStoreName = store.getString("fnam");
								// 未登録なら追加 登録済みなら何もしない
								if (!apiStoreIds.contains(apiStoreId)) {
									storeDao.updateRegisteredStore(apiStoreId, apiStoreName, 1);
								}
								// IDと名前の対応を保つため同じ位置を両方から削除
								int index = apiStoreIds.indexOf(apiStoreId);
								// Example: with local stores [A,B,C] and a response of [B,D], D is
								// written with 1 and B is removed from both lists, which leaves A
								// and C to be written with 0 below. If an ID appears twice in the
								// response, its second entry is written with 1 again.
								if (index >= 0) {
									apiStoreIds.remove(index);
									apiStoreNames.remove(index);
								}
							}

							// ストア保存検索APIレスポンスに無かったものは未登録に
							if (apiStoreIds.size() > 0) {
								// i keeps the position in apiStoreIds so that the matching name is
								// taken from apiStoreNames.
								int i = 0;
								for (String apiStoreId : apiStoreIds) {
									storeDao.updateRegisteredStore(apiStoreId, apiStoreNames.get(i),
											0);
									i++;
								}
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This runs in finally, so the DAO is closed even after a network or JSON
					// error.
					if (storeDao != null) {
						storeDao.close();
					}
				}

				// The callback is posted to the main looper, so it runs on the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onCompleted();
					}
				});
			}
		}.start();
	}

	public interface Callback {
		void onCompleted();
	}

}
