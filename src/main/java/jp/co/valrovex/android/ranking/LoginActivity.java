/*
 * Login page shown through ContentsBaseActivity. It sets isCyberZLtv before the base onCreate
 * runs, registers the device token when the DirectPage extra is true, then sets the title.
 */
package jp.co.valrovex.android.ranking;

import android.os.Bundle;

public class LoginActivity extends ContentsBaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	isCyberZLtv = true;
        super.onCreate(savedInstanceState);        
        boolean isDirectPage = getIntent().getBooleanExtra("DirectPage", false);        
        if(isDirectPage){
        	registerDeviceToken();	
        }        
        setNaviTitle(R.string.title_login);   
    }    
}
