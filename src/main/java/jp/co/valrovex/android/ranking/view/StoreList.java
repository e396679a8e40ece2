/*
 * Fills a container with up to five store slots and either a login or a logged-in footer, and
 * sends their taps to other screens. After the constructor, init must be called: it binds the
 * wrappers, collects the five slot views, sets the footer and runs setupListStore. setupListStore
 * first shows the stores held by StoreDao. A background thread may then fetch the server's store
 * list, write the differences to the database and post view updates to a Handler on the calling
 * thread. The ids list and listStoreLayout are shared by that first pass and the posted runnables,
 * linked by slot position.
 */
package jp.co.valrovex.android.ranking.view;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.valrovex.android.ranking.ContentsBaseActivity;
import jp.co.valrovex.android.ranking.FindShopActivity;
import jp.co.valrovex.android.ranking.LoginActivity;
import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.helper.TutorialHelper;
import jp.co.valrovex.android.ranking.layouts.MainLayoutActivity;
import jp.co.valrovex.android.ranking.model.StoreDao;
import jp.co.valrovex.android.ranking.model.StoreDto;
import jp.co.valrovex.android.ranking.util.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreList implements View.OnClickListener {
	/**
	 * Number of stores in the last list applied; hideAllStore resets it to 0.
	 */
	public int numOfShop;
	Activity mActivity;
	LinearLayout container;
	RelativeLayout noShopWrapper;
	RelativeLayout fullShopWrapper;
	RelativeLayout addShopWrapper;
	RelativeLayout loginedWrapper;
	RelativeLayout loginWrapper;
	/**
	 * Matches the five slot views collected in addStoreDefault.
	 */
	private static final int MAX_SHOP = 5;
	ArrayList<RelativeLayout> listStoreLayout;
	/**
	 * Request code for every activity this class starts for a result.
	 */
	private static final int INTENT_NEXT = 2;   

	
	public StoreList(Activity mActivity, LinearLayout container){
		this.mActivity = mActivity;
		this.container = container;
		
		listStoreLayout = new ArrayList<RelativeLayout>();
		// ids is declared further down; it must exist before setupListStore appends to it.
		ids = new ArrayList<String>();
		
		numOfShop = 0;
		
		
	}
	
	public void init(){
		this.noShopWrapper = (RelativeLayout)container.findViewById(R.id.no_shop_wrapper);
		this.fullShopWrapper = (RelativeLayout)container.findViewById(R.id.full_shop_wrapper);
		this.addShopWrapper = (RelativeLayout)container.findViewById(R.id.add_shop_wrapper);
		this.loginWrapper = (RelativeLayout)container.findViewById(R.id.login_footer_wrapper);
		this.loginedWrapper = (RelativeLayout)container.findViewById(R.id.logined_wrapper);
		
		this.loginWrapper.setOnClickListener(this);
		this.noShopWrapper.setOnClickListener(this);
		this.addShopWrapper.setOnClickListener(this);
		this.loginedWrapper.setOnClickListener(this);
		
		// Slots must be collected before setupListStore, which looks them up by index.
		addStoreDefault();
		
		checkLoginStatus();
		setupListStore();
	}
	
	/**
	 * The order here is the order in which stores fill the slots: index 0 is shop1.
	 */
	private void addStoreDefault(){
		listStoreLayout.add((RelativeLayout)container.findViewById(R.id.shop1));
		listStoreLayout.add((RelativeLayout)container.findViewById(R.id.shop2));
		listStoreLayout.add((RelativeLayout)container.findViewById(R.id.shop3));
		listStoreLayout.add((RelativeLayout)container.findViewById(R.id.shop4));
		listStoreLayout.add((RelativeLayout)container.findViewById(R.id.shop5));
	}

	@Override
	public void onClick(View v) {
		Intent newIntent = null;
		switch (v.getId()) {
		// Both wrappers lead to store search. MainLayoutActivity is restarted under CLEAR_TOP with
		// no animation, FindShopActivity is started on top with an empty STORE_ID, and this
		// activity finishes.
		case R.id.no_shop_wrapper:
		case R.id.add_shop_wrapper:
			mActivity.startActivity(getTopIntent());
			mActivity.overridePendingTransition(0, 0);

			Intent findShop = new Intent(mActivity, FindShopActivity.class);
			findShop.putExtra("STORE_ID","");
			findShop.putExtra("CLASSNAME","jp.co.valrovex.android.ranking.StoreSearchActivity");
			mActivity.startActivityForResult(findShop, INTENT_NEXT);

			finishWithAnim();
			break;

		case R.id.login_footer_wrapper:
			// Only a status other than 1 builds the login intent; otherwise newIntent stays null
			// and the tap does nothing.
			if (LoginStatusHelper.getUserLoginStatus() != 1) {
				newIntent = new Intent();
				newIntent.setClass(mActivity, LoginActivity.class);
				
				String url = "https://www.rental-shop.example/smartphone/ap/search/cp_login/login.html";
				newIntent.putExtra("URL", url);
			}
			break;

		case R.id.logined_wrapper:
			String url = "https://store.member-site.example/tm/member/mtbox.html";
			// Opens the member page through ACTION_VIEW, so whatever app handles the URL shows it,
			// and this activity stays open.
			Intent mylist = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			mActivity.startActivity(mylist);
			break;
		}
		// Shared tail for an intent built in the switch, using the same steps and order as the
		// store-search case.
		if (newIntent != null) {
			mActivity.startActivity(getTopIntent());
			mActivity.overridePendingTransition(0, 0);

			mActivity.startActivityForResult(newIntent, INTENT_NEXT);

			finishWithAnim();
		}
		
	}
	
	private Intent getTopIntent() {
		
		Intent intent = new Intent(mActivity, MainLayoutActivity.class);

		// CLEAR_TOP finishes any activities above an existing MainLayoutActivity in the task
		// instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
	private void finishWithAnim() {
		mActivity.finish();
		// Called right after finish so the exit uses these animations instead of the default ones.
		mActivity.overridePendingTransition(R.anim.move_in_right, R.anim.animation_fadeout);
	}
	
	private void checkLoginStatus() {
		// Status 1 shows the logged-in wrapper; any other value shows the login wrapper.
		if (LoginStatusHelper.getUserLoginStatus() == 1) {
			this.loginedWrapper.setVisibility(View.VISIBLE);
			this.loginWrapper.setVisibility(View.GONE);
		} else {
			this.loginedWrapper.setVisibility(View.GONE);
			this.loginWrapper.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Store ids in slot order: a position in ids is the matching index into listStoreLayout. A
	 * hidden store's place holds null.
	 */
	private List<String> ids;
	// リスト設定 
	private void setupListStore(){
		StoreDao dao = null;
		try {
			dao = new StoreDao(mActivity);
			List<StoreDto> list = dao.getRegisteredStores();
			// Only a null list counts as no stores; an empty list still hides noShopWrapper and
			// shows the add wrapper, with numOfShop 0.
			if(list != null){
				noShopWrapper.setVisibility(View.GONE);
				
				// Store i takes slot i and ids is filled in the same order, so this pass needs the
				// database to hold no more than MAX_SHOP stores.
				for (int i = 0; i < list.size(); i++) {
					final String storeId = list.get(i).storeId;
					ids.add(storeId);
					
					listStoreLayout.get(i).setVisibility(View.VISIBLE);
						
					((TextView) listStoreLayout.get(i).findViewById(R.id.shop_name)).setText(list.get(i).storeName);
					listStoreLayout.get(i).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (!TutorialHelper.isTutorial()) {
								mActivity.startActivity(getTopIntent());
								mActivity.overridePendingTransition(0, 0);
								
								String url = "store_detail.html?storeId="+storeId;
								Intent newIntent = new Intent(mActivity, ContentsBaseActivity.class);

								newIntent.putExtra("URL", url);

								mActivity.startActivityForResult(newIntent, INTENT_NEXT);
								finishWithAnim();
							} 
							
						}
					});
				}
				
				this.numOfShop = list.size();
				
				if(list.size() < MAX_SHOP){
					fullShopWrapper.setVisibility(View.GONE);
					addShopWrapper.setVisibility(View.VISIBLE);
				}else{
					fullShopWrapper.setVisibility(View.VISIBLE);
					addShopWrapper.setVisibility(View.GONE);
				}
				
			}else{
				noShopWrapper.setVisibility(View.VISIBLE);
				fullShopWrapper.setVisibility(View.GONE);
				addShopWrapper.setVisibility(View.GONE);
				hideAllStore();
			}
		}
		catch (Exception e) {
			// A failure here leaves the views as far as they got; the server pass below still
			// runs.
			e.printStackTrace();
		}
		finally {
			if (dao != null) {
				dao.close();
			}
		}
		
		// Created on the calling thread, so posted runnables run on that thread's looper; every
		// view or ids change from the background thread goes through it.
		final Handler handler = new Handler();
		Thread thread = new Thread() {
			@Override
			public void run() {
				
				StoreDao dao = null;
				List<StoreDto> serverIdsTemp = null;
				
				try {
					// Without merge status 1 no request is made, serverIdsTemp stays null, and the
					// posted refresh reads the database again.
					if (LoginStatusHelper.getAppMyfcMergeStatus(mActivity) == 1) { // ログインした後
						dao = new StoreDao(mActivity);
						String url = "https://www.rental-shop.example/SpStoreSearch/app.psgi?c=api_myfc";
						String cookieGetLogin = CookieManager.getInstance().getCookie("https://www.rental-shop.example/SpStoreSearch/app.psgi?c=api_getLoginStatus");
						String str = HttpUtils.getAscii(url, "UTF-8", cookieGetLogin);
						JSONObject json = new JSONObject(str);
						if (json.has("tenpoList")) {
							// Parallel lists from the database: an id and its name share an index,
							// which is why both are removed together below.
							List<String> sqlIds = new ArrayList<String>();
							List<String> sqlNames = new ArrayList<String>();
							List<StoreDto> list = dao.getRegisteredStores();
							if(list != null){
								for(StoreDto store : list){
									sqlIds.add(store.storeId);
									sqlNames.add(store.storeName);
								}
							}
							
							JSONArray serverIds = json.getJSONArray("tenpoList");
							if(serverIds.length() > 0 ){
								// Stays null for an empty tenpoList, which sends the refresh back
								// to the database.
								serverIdsTemp = new ArrayList<StoreDto>();
							}
							for (int i = 0; i < serverIds.length(); i++) {
								JSONObject item = serverIds.getJSONObject(i);
								String id = item.getString("fcid");
								String name = item.getString("fnam");
								// Server stores missing from the phone are saved with flag 1.
								if (!sqlIds.contains(id))
									dao.updateRegisteredStore(id, name, 1);

								// 重複を削除 (名前も同じ位置から外す)
								int localIndex = sqlIds.indexOf(id);
								if (localIndex >= 0) {
									sqlIds.remove(localIndex);
									sqlNames.remove(localIndex);
								}
								
								StoreDto store = new StoreDto();
								store.storeId = id;
								store.storeName = item.getString("fnam");
								serverIdsTemp.add(store);
							}
							// 携帯にだけ登録した
							if(sqlIds.size() > 0){
								int i = 0;
								for (String id : sqlIds) {
									dao.updateRegisteredStore(id, sqlNames.get(i), 0);//flg 0 != 1 ,update no_register
									
									if(ids.contains(id)){
										// Hiding the slot is posted so that view and ids changes
										// run on the handler's thread. The id's place is emptied,
										// not removed, so the later ids keep their slot positions.
										handler.post(new Runnable(){
											@Override
											public void run() {
												int slot = ids.indexOf(id);
												listStoreLayout.get(slot).setVisibility(View.GONE);
												ids.set(slot, null);
											}
										});
									}
									i++;
								}
							}
						}
					}
					
					// Copied into a final local so the runnable can capture it.
					final List<StoreDto> serverIds = serverIdsTemp;
					
					// Posted after any hide runnables, so it runs after them. An exception earlier
					// in the fetch jumps to the catch below and skips this refresh.
					handler.post(new Runnable() {

						@Override
						public void run() {
							StoreDao daoLocal = null;
							try{
								List<StoreDto> listLocal = serverIds;
								// No server list, so the stores are read back from the database.
								if(listLocal == null){
									daoLocal = new StoreDao(mActivity);
									listLocal = daoLocal.getRegisteredStores();
								}
								if(listLocal != null){
									noShopWrapper.setVisibility(View.GONE);
									for(final StoreDto item : listLocal){
										// Ids already shown keep their slots. A new id is
										// appended, so it lands after any emptied places: with ids
										// A, B, null, a new store D gets index 3, the fourth slot.
										if(!ids.contains(item.storeId)){
											ids.add(item.storeId);
											final int index = ids.size()-1;
											// A new id within the MAX_SHOP slots shows its slot
											// with the store's name and a listener.
											if(index>=0 && (index < MAX_SHOP)){
												listStoreLayout.get(index).setVisibility(View.VISIBLE);
												((TextView) listStoreLayout.get(index).findViewById(R.id.shop_name)).setText(item.storeName);
												listStoreLayout.get(index).setOnClickListener(new View.OnClickListener() {
													
													@Override
													public void onClick(View v) {
														if (!TutorialHelper.isTutorial()) {
															mActivity.startActivity(getTopIntent());
															mActivity.overridePendingTransition(0, 0);
															
															String url = "store_detail.html?storeId="+item.storeId;
															Intent newIntent = new Intent(mActivity, ContentsBaseActivity.class);

															newIntent.putExtra("URL", url);

															mActivity.startActivityForResult(newIntent, INTENT_NEXT);
															finishWithAnim();
														}
													}
												});
											}
										}
									}
									
									// Wrapper choice and numOfShop follow the full list size,
									// including stores that got no slot.
									if(listLocal.size() < MAX_SHOP){
										fullShopWrapper.setVisibility(View.GONE);
										addShopWrapper.setVisibility(View.VISIBLE);
									}else{
										fullShopWrapper.setVisibility(View.VISIBLE);
										addShopWrapper.setVisibility(View.GONE);
									}
									
									numOfShop = listLocal.size();
								}
								else{
									noShopWrapper.setVisibility(View.VISIBLE);
									fullShopWrapper.setVisibility(View.GONE);
									addShopWrapper.setVisibility(View.GONE);
									hideAllStore();
								}
								
							}
							catch (SQLException e) {
								// Only SQLException is caught in this runnable.
								e.printStackTrace();
							}
							finally {
								if (daoLocal != null) {
									daoLocal.close();
								}
							}
							
						}
						
					});
				}
				
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// Closes the server-pass dao; the posted refresh opens and closes its own.
					if (dao != null) {
						dao.close();
					}
				}
				
				
			}
		};
		thread.start();
		
	}
	
	/**
	 * Hides every slot and sets numOfShop to 0; ids keeps its entries.
	 */
	private void hideAllStore(){
		for (RelativeLayout item : listStoreLayout) {
			item.setVisibility(View.GONE);
		}
		numOfShop = 0;
	}
}
