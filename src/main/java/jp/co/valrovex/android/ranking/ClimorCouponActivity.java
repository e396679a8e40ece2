package jp.co.valrovex.android.ranking;

/**
 * The coupon page (URL: climorcoupon.html).
 */
public class ClimorCouponActivity extends ContentsBaseActivity {
}
