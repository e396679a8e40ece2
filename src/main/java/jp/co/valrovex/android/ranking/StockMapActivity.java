package jp.co.valrovex.android.ranking;

/**
 * A store map screen.
 */
public class StockMapActivity extends MapBaseActivity {
}
