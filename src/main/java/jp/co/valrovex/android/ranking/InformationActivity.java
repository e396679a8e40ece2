package jp.co.valrovex.android.ranking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;

import jp.co.valrovex.android.ranking.api.API;
import jp.co.valrovex.android.ranking.api.model.CommonModel;
import jp.co.valrovex.android.ranking.api.model.Info;
import jp.co.valrovex.android.ranking.api.model.ModelInterface;
import jp.co.valrovex.android.ranking.helper.LoginStatusHelper;
import jp.co.valrovex.android.ranking.util.AAUtils;
import jp.co.valrovex.android.ranking.util.GAUtils;
import jp.co.valrovex.android.ranking.util.Utils;
import jp.co.valrovex.android.ranking.view.ExpandableItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformationActivity extends ContentsBaseActivity {
  private int adLoadFlg = 0;

  
  @Override
  public void onCreate(Bundle savedInstanceState) {
      isNoLayaut = false;
      
      super.onCreate(savedInstanceState);        
      // Google Analytics
      GAUtils.postGA(this, "mypage_oshirase");
      AAUtils.sendAATag("お知らせ一覧/詳細", "マイページ");

      // ナビタイトル
      setNaviTitle(R.string.title_information);
      
      // データ取得
      getData();
      // 最終取得時間保存
      setLastViewTime();
      
      if(adLoadFlg == 0){
        adLoadFlg = 1;
        getAd("tap18");
      }
  }
  
  
  @Override
  public void onResume(){
      super.onResume();
    // ユーザーのログインステータスにあわせて画面を切り替える
      if(LoginStatusHelper.getUserLoginStatus() == 1){
          // ログイン状態のときは、ログインボタンを消す。
          findViewById(R.id.login).setVisibility(View.GONE);
          
      } else {
          // 未ログインの場合のみ表示
          findViewById(R.id.login).setVisibility(View.VISIBLE);
          findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  Intent intent = new Intent();
                  intent.setClass(InformationActivity.this, LoginActivity.class);
                  //ログイン後に遷移するURL
                  intent.putExtra("URL", "https://www.shop.example/smartphone/ap/search/cp_login/login.html");
                  startActivity(intent);
              }
          });

      }
  }
  

  private void getData(){
    // apiKey あたりをうまくセットアップ
    API.setup(getApplicationContext());
    
    String urlParams = "/Info?apiKey=" + getString(R.string.apiKey);
    
    CommonModel<Info> Modelmanager = new CommonModel<Info>();
    
    Modelmanager.fetchList(InformationActivity.this ,Info.class, urlParams,null,
            new ModelInterface() {
                @Override
                public void onFetchSuccess(Object data, String pageID) {
                    Info infoObj = (Info) data;
                    ArrayList<Info> info = infoObj.list;

                    SharedPreferences pref = getSharedPreferences("info", Context.MODE_PRIVATE);
                    String json = pref.getString("data", null);
                    ArrayList<Boolean> saveInfoData = new ArrayList<Boolean>();
                    JSONArray jsonArray = null;
                    try {
                      jsonArray = new JSONArray(json);
                    } catch(Exception e){
                      e.printStackTrace();
                    }
                    
                    LinearLayout container = (LinearLayout)
                            findViewById(R.id.list_container);
                    if(info != null && info.size() > 0){
                        for(Info x: info){
                            // すでにInfoが入っていた場合、no_infoは隠す。
                            findViewById(R.id.no_info).setVisibility(View.GONE);
                        
                            ExpandableItem item = new ExpandableItem(InformationActivity.this);
                            
                            // とりあえずそのまま表示する
                            item.setTitle(x.title);
                          
                            if(x.viewTime != null && x.viewTime.length() != 0){
                          
                              item.setDate(Utils.formatData(x.viewTime, new String[]{"年", "月", "日"}));
                          }                   
                            if(x.text != null)
                                item.setContent(x.text);
                            if(!TextUtils.isEmpty(x.linkUrl)
                                    && !TextUtils.isEmpty(x.linkTitle))
                                item.setLink(x.linkUrl, x.linkTitle);
                          
                            container.addView(item);
                            
                            // jsonからInfoIdが一致しているものがないか
                            boolean isOK = true;
                            try{
                                for(int i = 0; i < jsonArray.length(); i++){
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    if(Integer.toString(x.infoId).equals(jo.getString("infoId"))){
                                      isOK = false;
                                    }
                                }
                            }catch(Exception e){
                              e.printStackTrace();
                            }
                            item.setUnread(isOK);
                          
                            // 新しかったら保存していこう
                            if(isOK){
                                try{
                                    if(jsonArray == null){
                                      jsonArray = new JSONArray();
                                    }
                                    JSONObject jObj = new JSONObject();
                                    jObj.put("infoId", Integer.toString(x.infoId));
                                    jObj.put("title", x.title);
                                    jObj.put("saveDate", new Date().toString());
                                    jsonArray.put(jObj);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString("data", jsonArray.toString());
                                    editor.commit();
                                }catch(Exception e){
                                  e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // no Info
                        findViewById(R.id.no_info).setVisibility(View.VISIBLE);
                    }
                    // ローディング隠す
                    findViewById(R.id.loading).setVisibility(View.GONE);
                }

                @Override
                public void onFetchFailure(VolleyError error, String pageID) {
                    showError(1);
                }
            });
  }

  
  /**
   * 最終取得時間保存
   */
  private void setLastViewTime(){
      SharedPreferences pref = getSharedPreferences("info", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      editor.putString("last_update_time", "" + new Date().getTime());
      editor.commit();
  }
  
}
