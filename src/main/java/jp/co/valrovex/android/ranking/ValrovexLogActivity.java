package jp.co.valrovex.android.ranking;

/**
 * The purchase history page (URL: tsutayalogapp.html).
 */
public class ValrovexLogActivity extends ContentsBaseActivity {
}
