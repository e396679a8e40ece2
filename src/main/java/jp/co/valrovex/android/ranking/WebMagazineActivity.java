/*
 * Opens the base content screen with the inherited ChangeUA flag set and the web-magazine
 * navigation title.
 */
package jp.co.valrovex.android.ranking;

import android.os.Bundle;

public class WebMagazineActivity extends ContentsBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ChangeUA = true;
		setNaviTitle(R.string.menu_webmagazine);
		
		getIntent().getStringExtra("URL");
	}

}
