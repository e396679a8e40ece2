/*
 * Shows the user's saved favorite products as a list built from the JSON that ProductHelper
 * stores, newest entry first, with five tab buttons that filter rows by a category taken from the
 * first digit of each item's urlCd. An edit mode lets the user mark rows and remove them together
 * after a confirmation dialog, while each row's favorite icon removes that single item after its
 * own confirmation. Tapping a row outside edit mode opens StockSearchActivity with the item's
 * cccSakuhinCd, first fetching it from a works detail API on a background thread when the stored
 * entry has none. The list is rebuilt on every onResume, and the fields mode, selectedCat and
 * deletingUrlCd are shared between the click handlers and the row builder.
 */
package jp.co.valrovex.android.ranking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.helper.ProductHelper;
import jp.co.valrovex.android.ranking.util.AAUtils;
import jp.co.valrovex.android.ranking.util.GAUtils;
import jp.co.valrovex.android.ranking.util.HttpUtils;
import jp.co.valrovex.android.ranking.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends ContentsBaseActivity implements View.OnClickListener {
    /**
     * Values of mode; in MODE_EDIT a row tap toggles its delete mark instead of opening the search
     * screen.
     */
    private static final int   MODE_LIST       = 0;
    private static final int   MODE_EDIT       = 1;

    /**
     * Category codes stored as row tags by setItems and compared with selectedCat; ALL is also
     * checked as the literal 0 in setListItemVisibility.
     */
    private static final int   ALL = 0;
    private static final int   DVD = 1;
    private static final int   CD  = 2;
    private static final int   GAME = 3;
    private static final int   BOOK = 4;

    /**
     * Kept across onResume, so a rebuilt list still applies the tab chosen earlier.
     */
    private int                selectedCat     = ALL;
    private int                mode            = MODE_LIST;
    /**
     * allLayout holds every row; category filtering hides rows inside it rather than moving them
     * between containers.
     */
    private LinearLayout       allLayout;
    private LinearLayout       dvdLayout;
    private LinearLayout       cdLayout;
    private LinearLayout       bookLayout;
    private LinearLayout       gameLayout;
    private TextView[]         btns;
    private List<Dto>          dtos;
    /**
     * urlCd values marked for bulk deletion; a new list is created each time edit mode is entered,
     * so it is non-null whenever mode is MODE_EDIT.
     */
    private List<String>       deletingUrlCd;
    /**
     * Guards the ad request so getAd runs at most once per activity instance.
     */
    private int                adLoadFlg       = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AAUtils.sendAATag("お気に入り", "マイページ");

        setNaviTitle(R.string.title_favorite);

        TextView btn1= (TextView) findViewById(R.id.btn_all);
        TextView btn2= (TextView) findViewById(R.id.btn_dvd);
        TextView btn3= (TextView) findViewById(R.id.btn_cd);
        TextView btn4= (TextView) findViewById(R.id.btn_game);
        TextView btn5= (TextView) findViewById(R.id.btn_book);
        // Keeping the five tabs in one array lets setSelectedBtn restyle all of them in a single
        // loop by view id.
        btns = new TextView[]{btn1, btn2, btn3, btn4, btn5};
        for (TextView btn : btns) {
            btn.setOnClickListener(this);
        }

        findViewById(R.id.done).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        if (adLoadFlg == 0) {
            adLoadFlg = 1;
            getAd("tap16");
        }
    }

    /**
     * Rebuilds the rows from storage, reapplies the current filter, and shows the login prompt
     * unless the login status is 1.
     */
    public void onResume(){
        super.onResume();
        // setItems must run before setListItemVisibility, because the visibility pass reads the
        // category tags that setItems assigns to each row.
        setItems();
        setListItemVisibility();
        if(LoginStatusHelper.getUserLoginStatus() == 1){
            findViewById(R.id.login_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.login_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.login).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(FavoriteActivity.this, LoginActivity.class);
                    // The login page address reaches LoginActivity through the "URL" extra.
                    intent.putExtra("URL", "https://www.ranking-shop.example/smartphone/ap/search/cp_login/login.html");
                    startActivity(intent);
                }

            });
        }
    }

    /**
     * Clears the container and inflates one list_item6 row per stored favorite, iterating the JSON
     * array backwards so the last stored entry is shown first; for [A, B, C], i starts at 3 and
     * reads index 2 (C), then B, then A. Any exception stops the loop, leaving the rows added so
     * far in place.
     */
    private void setItems() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        allLayout = (LinearLayout) findViewById(R.id.container_wrapper_all);
        allLayout.removeAllViews();

        dtos = new ArrayList<Dto>();

        String data = ProductHelper.getAddedProducts(this, null);

        try {
            JSONArray list = new JSONArray(data);
            // Switches between the list container and the empty placeholder before any rows are
            // built.
            ViewChk();
            for (int i = list.length(); i > 0; i--) {
                JSONObject fav = list.getJSONObject(i - 1);

                Dto dto = new Dto();
                // optString returns an empty string when the key is absent; the has() checks below
                // give cast, cccSakuhinCd and sellrent the same empty default.
                dto.imgUrl = fav.optString("image");
                dto.urlCd = fav.optString("urlCd");
                dto.title = fav.optString("title");
                dto.cast = fav.has("cast") ? fav.getString("cast") : "";
                dto.cccSakuhinCd = fav.has("cccSakuhinCd") ? fav.getString("cccSakuhinCd") : "";
                dto.sellrent = fav.has("sellrent") ? fav.getString("sellrent") : "";
                dtos.add(dto);

                final View item = inflater.inflate(R.layout.list_item6, null);
                // The delete overlay's current visibility decides the toggle, so the overlay and
                // deletingUrlCd change together on every tap in edit mode.
                item.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mode == MODE_EDIT) {
                            if (item.findViewById(R.id.delete_layer).getVisibility() == View.GONE) {
                                item.findViewById(R.id.delete_layer).setVisibility(View.VISIBLE);
                                deletingUrlCd.add(dto.urlCd);
                            } else {
                                item.findViewById(R.id.delete_layer).setVisibility(View.GONE);
                                // remove drops only the first matching urlCd, so an entry that
                                // appears twice needs two taps to clear both.
                                deletingUrlCd.remove(dto.urlCd);
                            }
                        } else {
                            // When the stored entry already carries a cccSakuhinCd, the search
                            // screen opens at once with no network call.
                            if (dto.cccSakuhinCd != null && !dto.cccSakuhinCd.equals("")) {
                                Intent intent = new Intent();
                                intent.setClass(FavoriteActivity.this,StockSearchActivity.class);
                                intent.putExtra("URL","search_result.html?cccSakuhinCd=" + dto.cccSakuhinCd);
                                startActivity(intent);
                            } else {
                                // cccSakuhinCd が無い場合、作品詳細APIから取得してから遷移する
                                final Handler handler = new Handler();
                                // Detail request for this row's urlCd that asks for the
                                // renkeiframe field set, which is where the code below looks for
                                // cccSakuhinCd.
                                final String params = "http://api.ranking-shop.example/media/v0/works/detail.json"
                                        +"?api_key=" + getString(R.string.apiKey)
                                        +"&tolPlatformCode=00"
                                        +"&urlCd=" + dto.urlCd
                                        +"&fieldSet=renkeiframe"
                                        +"&adultAuthOK=1";

                                    // Android does not allow network access on the main thread, so
                                    // the request runs here, and the Handler created on the UI
                                    // thread in onClick brings the result back.
                                    Thread th = new Thread() {
                                        public void run() {
                                            try {
                                                JSONObject obj = new JSONObject(HttpUtils.getAscii(params, "UTF-8"));
                                                // Only the first element of entry is read; an empty
                                                // array throws a JSONException, which the catch
                                                // below absorbs, and no screen is opened.
                                                obj = obj.getJSONArray("entry").getJSONObject(0);
                                                String cccSakuhinCdTmp = null;

                                                // Three sources are tried in order, ccccc, then
                                                // storeRentalFrameInfo, then storeSaleFrameInfo, and
                                                // the first one holding cccSakuhinCd wins.
                                                if( obj.has("renkeiframe") ){

                                                    if( obj.getJSONObject("renkeiframe").has("ccccc")
                                                            && obj.getJSONObject("renkeiframe").getJSONObject("ccccc").has("cccSakuhinCd")){
                                                        cccSakuhinCdTmp = obj.getJSONObject("renkeiframe").getJSONObject("ccccc").getString("cccSakuhinCd");
                                                    }

                                                    if(cccSakuhinCdTmp == null
                                                            && obj.getJSONObject("renkeiframe").has("storeRentalFrameInfo")
                                                            && obj.getJSONObject("renkeiframe").getJSONObject("storeRentalFrameInfo").has("cccSakuhinCd") ){
                                                        cccSakuhinCdTmp = obj.getJSONObject("renkeiframe").getJSONObject("storeRentalFrameInfo").getString("cccSakuhinCd");
                                                    }

                                                    if(cccSakuhinCdTmp == null
                                                            && obj.getJSONObject("renkeiframe").has("storeSaleFrameInfo")
                                                            &&obj.getJSONObject("renkeiframe").getJSONObject("storeSaleFrameInfo").has("cccSakuhinCd") ){
                                                        cccSakuhinCdTmp = obj.getJSONObject("renkeiframe").getJSONObject("storeSaleFrameInfo").getString("cccSakuhinCd");
                                                    }
                                                }

                                                // If none of the sources has the code, the value
                                                // stays null, and string concatenation below puts
                                                // the text null into the URL.
                                                final String cccSakuhinCd = cccSakuhinCdTmp;

                                                // post runs the navigation on the thread that
                                                // created the handler, which is the UI thread, as
                                                // startActivity requires.
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        Intent intent = new Intent();
                                                        intent.setClass(FavoriteActivity.this,StockSearchActivity.class);
                                                        intent.putExtra("URL","search_result.html?cccSakuhinCd=" + cccSakuhinCd);
                                                        startActivity(intent);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                // Network or parse failures are only logged, so the
                                                // tap simply has no visible effect.
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    th.start();
                            }
                        }
                    }
                });

                // The favorite icon removes one item after a confirmation dialog. On success only
                // this row is removed from the container, and ViewChk rereads storage to decide
                // whether the empty placeholder should now appear.
                item.findViewById(R.id.list_item6_fav).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAlert(getString(R.string.fav_title), getString(R.string.fav_delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // removeProduct reports success as a boolean, and the outcome
                                    // decides between the done and error messages.
                                    if (ProductHelper.removeProduct(FavoriteActivity.this, dto.urlCd)) {
                                        showAlert(getString(R.string.fav_title), getString(R.string.fav_delete_done), false);
                                        allLayout.removeView(item);

                                        try {
                                            ViewChk();
                                        }catch(JSONException e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        showAlert(getString(R.string.fav_title), getString(R.string.fav_delete_error), false);
                                    }
                                }
                            }
                        });
                    }
                });

                // サムネ表示
                if (dto.imgUrl != null) {
                	// A placeholder image address from the server is swapped for a local drawable;
                	// urlCd values starting with "2", the CD prefix used below, get no_image2 and
                	// all others get no_image1.
                	if (dto.imgUrl.startsWith("http://www.ranking-shop.example/images/cache/tmb/noimage/")) {
                		// サムネXMLにnoimageURLが来た場合
                		if(dto.urlCd != null){
                			if(dto.urlCd.startsWith("2")) {
                				((ImageView) item.findViewById(R.id.list_item6_img)).setImageResource(R.drawable.no_image2);
                			} else {
                				((ImageView) item.findViewById(R.id.list_item6_img)).setImageResource(R.drawable.no_image1);
                			}
                		} else {
                			((ImageView) item.findViewById(R.id.list_item6_img)).setImageResource(R.drawable.no_image1);
                		}
                	} else {
                		// The same CD-prefix test chooses the third argument to ImageLoader.load:
                		// 2 for urlCd values starting with "2", 1 otherwise.
                		if(dto.urlCd != null){
                			if(dto.urlCd.startsWith("2")) {
                				new ImageLoader().load(dto.imgUrl, (ImageView) item.findViewById(R.id.list_item6_img), 2);
                			} else {
                				new ImageLoader().load(dto.imgUrl, (ImageView) item.findViewById(R.id.list_item6_img), 1);
                			}
                		} else {
                			new ImageLoader().load(dto.imgUrl, (ImageView) item.findViewById(R.id.list_item6_img), 1);
                		}
                	}
                
                } else {
                	// 画像URLが無い場合
                    ((ImageView) item.findViewById(R.id.list_item6_img)).setImageResource(R.drawable.no_image1);
                }

                // 商品タイトル表示
                if (dto.title != null) {
                    ((TextView) item.findViewById(R.id.list_item6_name)).setText(dto.title);
                }

                // 出演者表示
                if (dto.cast != null) {
                    ((TextView) item.findViewById(R.id.list_item6_cast)).setText(dto.cast);
                }

                // Rows rebuilt while still in edit mode get their delete overlay back when their
                // urlCd is already marked, so marks survive a rebuild.
                if (mode == MODE_EDIT) {
                    if (deletingUrlCd.contains(dto.urlCd)) {
                        item.findViewById(R.id.delete_layer).setVisibility(View.VISIBLE);
                    } else {
                        item.findViewById(R.id.delete_layer).setVisibility(View.GONE);
                    }
                } else {
                    item.findViewById(R.id.delete_layer).setVisibility(View.GONE);
                }

                // The row is added before its tag is set; the tag must be set before
                // setListItemVisibility runs, because that pass casts every child's tag to
                // Integer.
                allLayout.addView(item);

                // 商品カテゴリ表示（0:全て, 1:DVD, 2:CD, 3:Game, 4:Book）
                if(dto.urlCd != null ){
                	// The first character of urlCd picks the category: "1", "5" or "6" give DVD,
                	// "2" CD, "3" GAME and "4" BOOK, so "512…" is tagged 1. The label shows
                	// sellrent when present, otherwise the category name. Any other first
                	// character leaves the row untagged.
                	if(dto.urlCd.startsWith("1") || dto.urlCd.startsWith("5") || dto.urlCd.startsWith("6")) {
                		((TextView) item.findViewById(R.id.list_item6_cat)).setText(dto.sellrent.equals("") ? getString(R.string.dvd) : dto.sellrent);
                		item.setTag(DVD);
                	} else if(dto.urlCd.startsWith("2")){
                		((TextView) item.findViewById(R.id.list_item6_cat)).setText(dto.sellrent.equals("") ? getString(R.string.cd) : dto.sellrent);
                		item.setTag(CD);
                	} else if(dto.urlCd.startsWith("3")){
                		((TextView) item.findViewById(R.id.list_item6_cat)).setText(dto.sellrent.equals("") ? getString(R.string.game_jp) : dto.sellrent);
                		item.setTag(GAME);
                	} else if(dto.urlCd.startsWith("4")){
                		((TextView) item.findViewById(R.id.list_item6_cat)).setText(dto.sellrent.equals("") ? getString(R.string.book) : dto.sellrent);
                		item.setTag(BOOK);
                	}
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Rereads the stored favorites on each call, so after a single removal the count reflects
     * storage rather than the rows on screen. It throws JSONException when the stored text is not
     * a JSON array.
     */
    private void ViewChk() throws JSONException {
    	
    	dtos = new ArrayList<Dto>();
        String data = ProductHelper.getAddedProducts(this, null);
    	JSONArray list = new JSONArray(data);

		if(list.length() != 0) {
			
			findViewById(R.id.container_wrapper_all).setVisibility(View.VISIBLE);
			findViewById(R.id.container_wrapper_zero).setVisibility(View.GONE);
		} else {
			findViewById(R.id.container_wrapper_all).setVisibility(View.GONE);
			findViewById(R.id.container_wrapper_zero).setVisibility(View.VISIBLE);
		}
    }
    
    
    /**
     * With marked items, asks for confirmation; on the positive button it removes each one,
     * rebuilds the list and returns the edit button to its list-mode look. Any other answer keeps
     * edit mode and the marks. With nothing marked, it leaves edit mode with no dialog.
     */
    private void deleteItems() {
        if (deletingUrlCd.size() > 0) {
            showAlert(getString(R.string.fav_title), getString(R.string.fav_delete_all), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Each marked urlCd is removed from storage one at a time, and the list is
                        // rebuilt only once afterwards.
                        for (String urlCd : deletingUrlCd) {
                            ProductHelper.removeProduct(FavoriteActivity.this, urlCd);
                        }
                        setItems();
                        setListItemVisibility();

                        mode = MODE_LIST;
                        findViewById(R.id.footer_btn_wrapper).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.btn_edit)).setText(R.string.edit);
                        ((TextView) findViewById(R.id.btn_edit)).setBackgroundResource(R.drawable.border_item);
                        ((TextView) findViewById(R.id.btn_edit)).setTextColor(getResources().getColor(R.color.font_dark));
                    }
                }
            });
        } else {
            // Nothing is marked, so there is nothing to confirm, and only the mode and button
            // styling change.
            mode = MODE_LIST;
            findViewById(R.id.footer_btn_wrapper).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.btn_edit)).setText(R.string.edit);
            ((TextView) findViewById(R.id.btn_edit)).setBackgroundResource(R.drawable.border_item);
            ((TextView) findViewById(R.id.btn_edit)).setTextColor(getResources().getColor(R.color.font_dark));

        }
    }

    /**
     * The selected tab is disabled and drawn in white so it cannot be tapped again; every other
     * tab is re-enabled in the header color.
     */
    private void setSelectedBtn(int id) {
        for (TextView t : btns) {
            if (t.getId() == id) {
                t.setEnabled(false);
                t.setTextColor(Color.WHITE);
            } else {
                t.setEnabled(true);
                t.setTextColor(getResources().getColor(R.color.header_black));
            }
        }

    }

    /**
     * A row stays visible when its tag equals selectedCat or when ALL is selected; with
     * selectedCat = CD (2), a row tagged 2 shows and one tagged 1 is hidden.
     */
    private void setListItemVisibility() {
        for (int i = 0; i < allLayout.getChildCount(); i++) {
            View v = allLayout.getChildAt(i);
            int tag = (Integer) v.getTag();
            if (tag == selectedCat || selectedCat == 0) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Sets every row's delete overlay from the current mode; cancel calls it after switching to
     * MODE_LIST so all marks disappear from view at once.
     */
    private void setModeEdit() {
        for (int i = 0; i < allLayout.getChildCount(); i++) {
            View v = allLayout.getChildAt(i);
            if (mode == MODE_EDIT) {
                v.findViewById(R.id.delete_layer).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.delete_layer).setVisibility(View.GONE);
            }

        }

    }


    /**
     * Fields of one stored favorite; each row's listeners capture their own Dto instance for
     * navigation and removal.
     */
    private class Dto{
        String title;
        String cast;
        String cccSakuhinCd;
        String imgUrl;
        String urlCd;
        String sellrent;
    }

    /**
     * Dispatches by view id: the five tabs change the filter, while btn_edit, done and cancel
     * drive edit mode.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
        case R.id.btn_all: {
            // Each tab sends its own event label, stores the category, restyles the tabs and
            // reapplies visibility, without rebuilding the list.
            GAUtils.postGA(this, "favarite");
            selectedCat = ALL;
            setSelectedBtn(id);
            setListItemVisibility();
            break;
        }
        case R.id.btn_dvd: {
            GAUtils.postGA(this, "favarite_dvd");
            selectedCat = DVD;
            setSelectedBtn(id);
            setListItemVisibility();
            break;
        }
        case R.id.btn_cd: {
            GAUtils.postGA(this, "favarite_cd");
            selectedCat = CD;
            setSelectedBtn(id);
            setListItemVisibility();
            break;
        }
        case R.id.btn_game: {
            GAUtils.postGA(this, "favarite_game");
            selectedCat = GAME;
            setSelectedBtn(id);
            setListItemVisibility();
            break;
        }
        case R.id.btn_book: {
            GAUtils.postGA(this, "favarite_book");
            selectedCat = BOOK;
            setSelectedBtn(id);
            setListItemVisibility();
            break;
        }

        // In edit mode, btn_edit acts like done and goes to deletion; otherwise it enters edit
        // mode.
        case R.id.btn_edit: {
            if (mode == MODE_EDIT) {
                deleteItems();
            } else {
                mode = MODE_EDIT;
                // A fresh list means marks from an earlier edit session do not carry over.
                deletingUrlCd = new ArrayList<String>();
                findViewById(R.id.footer_btn_wrapper).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.btn_edit)).setText(R.string.done);
                ((TextView) findViewById(R.id.btn_edit)).setBackgroundResource(R.drawable.border_blue);
                ((TextView) findViewById(R.id.btn_edit)).setTextColor(getResources().getColor(R.color.blue));
            }
            break;
        }
        // Same path as tapping btn_edit while editing.
        case R.id.done: {
            deleteItems();
            break;
        }
        // Leaves edit mode without removing anything; mode must change before setModeEdit, which
        // reads it to hide the overlays.
        case R.id.cancel: {
            mode = MODE_LIST;
            setModeEdit();
            findViewById(R.id.footer_btn_wrapper).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.btn_edit)).setText(R.string.edit);
            ((TextView) findViewById(R.id.btn_edit)).setBackgroundResource(R.drawable.border_item);
            ((TextView) findViewById(R.id.btn_edit)).setTextColor(getResources().getColor(R.color.font_dark));
            break;
        }
        default:
            break;
        }
        
    }
    
    @Override
	public void onDestroy(){
		super.onDestroy();
		// findViewById returns the first list_item6_img in the hierarchy, if any row exists, and
		// that view is passed to cleanupView before a garbage collection is requested.
		if(findViewById(R.id.list_item6_img) != null){
			cleanupView(findViewById(R.id.list_item6_img));
		}
		System.gc();
	}

}
