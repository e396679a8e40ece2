package jp.co.valrovex.android.ranking;

/**
 * The ranking pages (URL: ranking_new.html or a product page).
 */
public class RankingActivity extends ContentsBaseActivity {
}
