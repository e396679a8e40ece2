/*
 * Turns in-app page URLs into a pair of a tracking code and a view name, and sends view hits
 * through the Google Analytics v2 EasyTracker library. The static block fills three lookup maps
 * once, when the class loads. getGAParams splits a URL into its path and its query parameters. It
 * checks the exact path against GA_MAP first. For the two ranking pages it then builds a key from
 * the parameters and looks it up in RANKING_GENRE_MAP or RANKING_CONCENTRATION_CD, and for the
 * recycle page it returns a fixed pair. postGA is separate from that lookup: it flushes queued
 * hits and records one view under the given id.
 */
package jp.co.valrovex.android.ranking.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Only static members, so all state is the three maps shared by every caller in the process. Each
 * map value is a two-element array: index 0 is a code such as "TS01" and index 1 is a view name
 * such as "top".
 */
public class GAUtils {
	
	/**
	 * The only public URL constant, so other classes can refer to the top page by the same key
	 * GA_MAP uses. A lookup matches it only when the part of the URL before "?" is exactly
	 * "top.html", with no scheme, host or leading path.
	 */
	public static final String URL_TOP                 = "top.html";
	/**
	 * Unlike the relative page names, this key is a full absolute URL. getGAParams matches it only
	 * when the caller passes that same string, scheme and host included, since the comparison is
	 * exact string equality on the part before "?".
	 */
	private static final String URL_TOP_INFO           = "http://www.rental.example/tsearch/info/index.html";
	/**
	 * Not a GA_MAP key. When the path equals this, the result comes from RANKING_GENRE_MAP via the
	 * categoryCd, rentalSalesSection and rankingType query parameters.
	 */
	private static final String URL_RANKING_GENRE      = "ranking_genre_list.html";
	/**
	 * Also not a GA_MAP key. When the path equals this, the result comes from
	 * RANKING_CONCENTRATION_CD via the rankingConcentrationCd query parameter alone.
	 */
	private static final String URL_RANKING_DETAIL     = "ranking_new.html";
	private static final String URL_PRODUCT_DETAIL     = "product_detail.html";
	private static final String URL_STOCKSEARCH        = "search_result.html";
	private static final String URL_STORESEARCH        = "store_search.html";
	/**
	 * No GA_MAP entry or branch in getGAParams uses this constant, so a URL with this path returns
	 * null.
	 */
	private static final String URL_STORESEARCH_RESULT = "store_search_result.html";
	private static final String URL_STORE_DETAIL       = "store_detail.html";
	private static final String URL_FAVORITE           = "favorites.html";
	private static final String URL_TLOG               = "tsutayalogapp.html";
	/**
	 * The two coupon keys differ only in the last path segment. Because matching is exact,
	 * "clm.html" and "clmff.html" never collide and each gets its own code.
	 */
	private static final String URL_COUPON             = "http://www.rental.example/tm/clm.html";
	private static final String URL_COUPON_INFO        = "http://www.rental.example/tm/clmff.html";
	/**
	 * Not a GA_MAP key either. getGAParams checks for it only after the GA_MAP lookup misses and
	 * the path is not one of the ranking pages.
	 */
	private static final String URL_RECYCLE_TOP        = "http://s.rental.example/smartphone/ap/search/recycle_top.html";

	
	/**
	 * Path-only lookup table. A hit here wins over every other rule, whatever the query string
	 * holds. The arrays are returned as stored and not copied, so a caller that writes into the
	 * result changes what later lookups return.
	 */
	private static Map<String,String[]> GA_MAP;
	/**
	 * Keyed by the string categoryCd + "_" + rentalSalesSection + "_" + rankingType, built from
	 * query parameters. For example, categoryCd=01, rentalSalesSection=1 and rankingType=daily
	 * give "01_1_daily".
	 */
	private static Map<String,String[]> RANKING_GENRE_MAP;
	/**
	 * Keyed by the raw rankingConcentrationCd query value. Keys starting with D, W and M sit
	 * beside view names ending in _dairy, _weekly and _monthly. Because the field is public, other
	 * classes read the same map instance that getGAParams uses.
	 */
	public static Map<String,String[]> RANKING_CONCENTRATION_CD;
	
	static {
		
		// The static initializer runs once, before the first use of the class, so getGAParams
		// never sees an unfilled map. Later puts of the same key would replace earlier ones, since
		// these are plain HashMaps.
		GA_MAP = new HashMap<String,String[]>();
		GA_MAP.put( URL_TOP_INFO ,                   new String[]{"TS00","top_info"} );
		GA_MAP.put( URL_TOP ,                        new String[]{"TS01","top"} );
		GA_MAP.put( URL_STOCKSEARCH ,                new String[]{"TS02","item_search"} );
		GA_MAP.put( URL_PRODUCT_DETAIL ,             new String[]{"TS03","item"} );
		GA_MAP.put( URL_STORESEARCH ,                new String[]{"TS08","store_top"} );
		GA_MAP.put( URL_STORE_DETAIL ,               new String[]{"TS10","store_detail"} );
		GA_MAP.put( URL_FAVORITE ,                   new String[]{"TS13","favorite"} );
		GA_MAP.put( URL_TLOG ,                       new String[]{"TS14","log"} );
		GA_MAP.put( URL_COUPON ,                     new String[]{"TS16","coupon"} );
		GA_MAP.put( URL_COUPON_INFO ,                new String[]{"TS17","coupon_info"} );
		
		// ランキングタブ
		RANKING_GENRE_MAP = new HashMap<String,String[]>();
		// The middle part picks the rental or sell pair. Here "01_1" goes with dvd_rental names
		// and "01_2" with dvd_sell names, and the last part is daily, weekly or monthly.
		RANKING_GENRE_MAP.put("01_1_daily"   ,       new String[]{"TS19","rank_dvd_rental_dairy"} );
		RANKING_GENRE_MAP.put("01_1_weekly"  ,       new String[]{"TS96","rank_dvd_rental_weekly"} );
		RANKING_GENRE_MAP.put("01_1_monthly" ,       new String[]{"TS173","rank_dvd_rental_monthly"} );
		RANKING_GENRE_MAP.put("01_2_daily"   ,       new String[]{"TS29","rank_dvd_sell_dairy"} );
		RANKING_GENRE_MAP.put("01_2_weekly"  ,       new String[]{"TS106","rank_dvd_sell_weekly"} );
		RANKING_GENRE_MAP.put("01_2_monthly" ,       new String[]{"TS184","rank_dvd_sell_monthly"} );
		// Keys starting "02" pair with cd names, with the same rental/sell split in the second
		// part as the "01" rows above.
		RANKING_GENRE_MAP.put("02_1_daily"   ,       new String[]{"TS42","rank_cd_rental_dairy"} );
		RANKING_GENRE_MAP.put("02_1_weekly"  ,       new String[]{"TS119","rank_cd_rental_weekly"} );
		RANKING_GENRE_MAP.put("02_1_monthly" ,       new String[]{"TS197","rank_cd_rental_monthly"} );
		RANKING_GENRE_MAP.put("02_2_daily"   ,       new String[]{"TS79","rank_cd_sell_dairy"} );
		RANKING_GENRE_MAP.put("02_2_weekly"  ,       new String[]{"TS156","rank_cd_sell_weekly"} );
		RANKING_GENRE_MAP.put("02_2_monthly" ,       new String[]{"TS225","rank_cd_sell_monthly"} );
		// Only weekly and monthly are listed for "03". A request with categoryCd=03 and
		// rankingType=daily, or with rentalSalesSection=1, finds no key, and getGAParams returns
		// null.
		RANKING_GENRE_MAP.put("03_2_weekly"  ,       new String[]{"TS61","rank_game_sell_weekly"} );
		RANKING_GENRE_MAP.put("03_2_monthly" ,       new String[]{"TS138","rank_game_sell_monthly"} );
		// Under "04", section 1 pairs with comic_rental names and section 2 with book_sell names,
		// so one category code covers two differently named views.
		RANKING_GENRE_MAP.put("04_1_daily"   ,       new String[]{"TS59","rank_comic_rental_dairy"} );
		RANKING_GENRE_MAP.put("04_1_weekly"  ,       new String[]{"TS136","rank_comic_rental_weekly"} );
		RANKING_GENRE_MAP.put("04_1_monthly" ,       new String[]{"TS215","rank_comic_rental_monthly"} );
		RANKING_GENRE_MAP.put("04_2_daily"   ,       new String[]{"TS71","rank_book_sell_dairy"} );
		RANKING_GENRE_MAP.put("04_2_weekly"  ,       new String[]{"TS148","rank_book_sell_weekly"} );
		RANKING_GENRE_MAP.put("04_2_monthly" ,       new String[]{"TS217","rank_book_sell_monthly"} );
		
		RANKING_CONCENTRATION_CD = new HashMap<String,String[]>();
		// Insertion order here has no effect on lookups. Only the key string matters, compared
		// exactly and case-sensitively, so "d045" would not match "D045".
		RANKING_CONCENTRATION_CD.put("D045" , new String[]{"TS20","rank_dvd_rental_all_dairy"} );    // [D] - DVDレンタル
		RANKING_CONCENTRATION_CD.put("D046" , new String[]{"TS21","rank_dvd_rental_western_dairy"} );// [D] - DVD洋画
		RANKING_CONCENTRATION_CD.put("D047" , new String[]{"TS22","rank_dvd_rental_japanese_dairy"} );// [D] - DVD邦画・TV
		RANKING_CONCENTRATION_CD.put("D048" , new String[]{"TS23","rank_dvd_rental_kids_dairy"} );   // [D] - DVDキッズ/実写
		RANKING_CONCENTRATION_CD.put("D049" , new String[]{"TS24","rank_dvd_rental_anime_dairy"} );  // [D] - DVDアニメ
		RANKING_CONCENTRATION_CD.put("D050" , new String[]{"TS30","rank_dvd_sell_all_dairy"} );      // [D] - DVD販売(全体ランキング)
		RANKING_CONCENTRATION_CD.put("D051" , new String[]{"TS31","rank_dvd_sell_western_dairy"} );  // [D] - DVD販売(洋画)
		RANKING_CONCENTRATION_CD.put("D052" , new String[]{"TS32","rank_dvd_sell_japanese_dairy"} ); // [D] - DVD販売(邦画・TV)
		RANKING_CONCENTRATION_CD.put("D053" , new String[]{"TS33","rank_dvd_sell_kids_dairy"} );     // [D] - DVD販売(キッズ/実写)
		RANKING_CONCENTRATION_CD.put("D054" , new String[]{"TS34","rank_dvd_sell_anime_dairy"} );    // [D] - DVD販売(アニメ)
		// Code numbers are not in key order: D002 maps to TS43 and D001 to TS44. Match entries by
		// key, not by row position.
		RANKING_CONCENTRATION_CD.put("D002" , new String[]{"TS43","rank_cd_rental_single_dairy"} );  // [D] - CDレンタル(シングル)
		RANKING_CONCENTRATION_CD.put("D001" , new String[]{"TS44","rank_cd_rental_album_dairy"} );   // [D] - CDレンタル(アルバム)
		RANKING_CONCENTRATION_CD.put("D003" , new String[]{"TS45","rank_cd_rental_jpop_dairy"} );    // [D] - CDレンタル(J-POP)
		// D010 and D003 both give "TS45" and "rank_cd_rental_jpop_dairy". Two different query
		// values end up as one tracked view, though each key holds its own array instance.
		RANKING_CONCENTRATION_CD.put("D010" , new String[]{"TS45","rank_cd_rental_jpop_dairy"} );    // [D] - CDレンタル(J-POP)
		RANKING_CONCENTRATION_CD.put("D008" , new String[]{"TS46","rank_cd_rental_jhiphop_dairy"} ); // [D] - CDレンタル(J-HIPHOP)
		RANKING_CONCENTRATION_CD.put("D007" , new String[]{"TS47","rank_cd_rental_jpunk_dairy"} );   // [D] - CDレンタル(J-PUNK)
		RANKING_CONCENTRATION_CD.put("D006" , new String[]{"TS48","rank_cd_rental_jreggae_dairy"} ); // [D] - CDレンタル(J-REGGAE)
		RANKING_CONCENTRATION_CD.put("D022" , new String[]{"TS49","rank_cd_rental_anime_dairy"} );   // [D] - CDレンタル(アニメーション)
		RANKING_CONCENTRATION_CD.put("D009" , new String[]{"TS50","rank_cd_rental_jomnibus_dairy"} );// [D] - CDレンタル(J-オムニバス)
		RANKING_CONCENTRATION_CD.put("D023" , new String[]{"TS51","rank_cd_rental_jsoundtrack_dairy"} );// [D] - CDレンタル(J-サウンドトラック)
		RANKING_CONCENTRATION_CD.put("D013" , new String[]{"TS52","rank_cd_rental_rock_dairy"} );    // [D] - CDレンタル(ロック)
		RANKING_CONCENTRATION_CD.put("D025" , new String[]{"TS53","rank_cd_rental_rb_dairy"} );      // [D] - CDレンタル(R&B)
		RANKING_CONCENTRATION_CD.put("D027" , new String[]{"TS54","rank_cd_rental_hiphop_dairy"} );  // [D] - CDレンタル(HIP-HOP)
		RANKING_CONCENTRATION_CD.put("D011" , new String[]{"TS55","rank_cd_rental_punk_dairy"} );    // [D] - CDレンタル(パンク)
		RANKING_CONCENTRATION_CD.put("D026" , new String[]{"TS56","rank_cd_rental_kpop_dairy"} );    // [D] - CDレンタル(K-POP)
		RANKING_CONCENTRATION_CD.put("D024" , new String[]{"TS57","rank_cd_rental_soundtrack_dairy"} );// [D] - CDレンタル(サウンドトラック)
		RANKING_CONCENTRATION_CD.put("D012" , new String[]{"TS58","rank_cd_rental_omnibus_dairy"} );  // [D] - CDレンタル(オムニバス)
		RANKING_CONCENTRATION_CD.put("D055" , new String[]{"TS60","rank_comic_rental_all_dairy"} );   // [D] - 本・コミックレンタル(全体ランキング)
		// The daily game rows use codes from TS279 on, apart from the lower-numbered blocks around
		// them. TS287 is absent, so D102 takes TS288.
		RANKING_CONCENTRATION_CD.put("D088" , new String[]{"TS279","rank_game_sell_all_dairy"} );     // [D] - ゲーム販売(全体ランキング)
		RANKING_CONCENTRATION_CD.put("D098" , new String[]{"TS280","rank_game_sell_3ds_dairy"} );    // [D] - ゲーム販売(3DS)
		RANKING_CONCENTRATION_CD.put("D099" , new String[]{"TS281","rank_game_sell_psvita_dairy"} ); // [D] - ゲーム販売(PSVita)
		RANKING_CONCENTRATION_CD.put("D100" , new String[]{"TS282","rank_game_sell_wiiu_dairy"} );   // [D] - ゲーム販売(WiiU)
		RANKING_CONCENTRATION_CD.put("D101" , new String[]{"TS283","rank_game_sell_ps4_dairy"} );    // [D] - ゲーム販売(PS4)
		RANKING_CONCENTRATION_CD.put("D091" , new String[]{"TS284","rank_game_sell_ps3_dairy"} );    // [D] - ゲーム販売(PS3)
		RANKING_CONCENTRATION_CD.put("D092" , new String[]{"TS285","rank_game_sell_psp_dairy"} );    // [D] - ゲーム販売(PSP)
		RANKING_CONCENTRATION_CD.put("D096" , new String[]{"TS286","rank_game_sell_xbox360_dairy"} );// [D] - ゲーム販売(XBOX360)
		RANKING_CONCENTRATION_CD.put("D102" , new String[]{"TS288","rank_game_sell_xboxone_dairy"} );// [D] - ゲーム販売(XBOXone)

		// The W and M game rows are mixed in between the daily and weekly blocks. Since a HashMap
		// keeps no order, the row's position has no effect.
		RANKING_CONCENTRATION_CD.put("W090" , new String[]{"TS62","rank_game_sell_all_weekly"} );   // [W] - ゲーム販売(全体ランキング)
		RANKING_CONCENTRATION_CD.put("W093" , new String[]{"TS63","rank_game_sell_psd_weekly"} );
		RANKING_CONCENTRATION_CD.put("W101" , new String[]{"TS64","rank_game_sell_3ds_weekly"} );    // [W] - ゲーム販売(3DS)
		// W146 and W147 take TS242 and TS243, after the monthly CD rows at the end of the block.
		// They fall outside the TS62 to TS70 run of the other weekly game keys.
		RANKING_CONCENTRATION_CD.put("W146" , new String[]{"TS242","rank_game_sell_ps4_weekly"} );    // [W] - ゲーム販売(PS4)
		RANKING_CONCENTRATION_CD.put("W147" , new String[]{"TS243","rank_game_sell_xboxone_weekly"} );    // [W] - ゲーム販売(xboxone)
		RANKING_CONCENTRATION_CD.put("W145" , new String[]{"TS65","rank_game_sell_wiiu_weekly"} );   // [W] - ゲーム販売(Wii U)
		RANKING_CONCENTRATION_CD.put("W144" , new String[]{"TS66","rank_game_sell_psvita_weekly"} ); // [W] - ゲーム販売(PS Vita)
		RANKING_CONCENTRATION_CD.put("W094" , new String[]{"TS67","rank_game_sell_psp_weekly"} );    // [W] - ゲーム販売(PSP)
		RANKING_CONCENTRATION_CD.put("W099" , new String[]{"TS68","rank_game_sell_wii_weekly"} );    // [W] - ゲーム販売(Wii)
		RANKING_CONCENTRATION_CD.put("W095" , new String[]{"TS69","rank_game_sell_ds_weekly"} );     // [W] - ゲーム販売(DS)
		RANKING_CONCENTRATION_CD.put("W098" , new String[]{"TS70","rank_game_sell_xbox360_weekly"} );// [W] - ゲーム販売(XBOX360)
		// Daily book-sell rows use keys D058 to D066 and codes TS72 to TS78. The keys are listed
		// out of numeric order, while the codes rise row by row.
		RANKING_CONCENTRATION_CD.put("D060" , new String[]{"TS72","rank_book_sell_shoseki_dairy"} ); // [D] - 本・コミック販売(書籍)
		RANKING_CONCENTRATION_CD.put("D064" , new String[]{"TS73","rank_book_sell_shinsho_dairy"} ); // [D] - 本・コミック販売(新書)
		RANKING_CONCENTRATION_CD.put("D065" , new String[]{"TS74","rank_book_sell_bungeisho_dairy"} );// [D] - 本・コミック販売(文芸書)
		RANKING_CONCENTRATION_CD.put("D066" , new String[]{"TS75","rank_book_sell_business_dairy"} );// [D] - 本・コミック販売(ビジネス書)
		RANKING_CONCENTRATION_CD.put("D061" , new String[]{"TS76","rank_book_sell_bunko_dairy"} );   // [D] - 本・コミック販売(文庫)
		RANKING_CONCENTRATION_CD.put("D059" , new String[]{"TS77","rank_book_sell_comic_dairy"} );   // [D] - 本・コミック販売(コミック（新刊）)
		RANKING_CONCENTRATION_CD.put("D058" , new String[]{"TS78","rank_book_sell_mook_dairy"} );    // [D] - 本・コミック販売(ムック)
		RANKING_CONCENTRATION_CD.put("D033" , new String[]{"TS80","rank_cd_sell_single_dairy"} );    // [D] - CD販売(シングル)
		RANKING_CONCENTRATION_CD.put("D032" , new String[]{"TS81","rank_cd_sell_album_dairy"} );     // [D] - CD販売(アルバム)
		RANKING_CONCENTRATION_CD.put("D041" , new String[]{"TS82","rank_cd_sell_jpop_dairy"} );      // [D] - CD販売(J-POP)
		RANKING_CONCENTRATION_CD.put("D039" , new String[]{"TS83","rank_cd_sell_jhiphop_dairy"} );   // [D] - CD販売(J-HIPHOP)
		RANKING_CONCENTRATION_CD.put("D038" , new String[]{"TS84","rank_cd_sell_jpunk_dairy"} );     // [D] - CD販売(J-PUNK)
		RANKING_CONCENTRATION_CD.put("D037" , new String[]{"TS85","rank_cd_sell_jreggae_dairy"} );   // [D] - CD販売(J-REGGAE)
		RANKING_CONCENTRATION_CD.put("D044" , new String[]{"TS89","rank_cd_sell_rock_dairy"} );      // [D] - CD販売(ロック)
		RANKING_CONCENTRATION_CD.put("D042" , new String[]{"TS92","rank_cd_sell_punk_dairy"} );      // [D] - CD販売(パンク)
		RANKING_CONCENTRATION_CD.put("D043" , new String[]{"TS95","rank_cd_sell_omnibus_dairy"} );   // [D] - CD販売(オムニバス)

		// The weekly DVD rental block starts here. Keys W057 to W065 map to TS97 to TS105, and the
		// key numbers do not follow the code order.
		RANKING_CONCENTRATION_CD.put("W057" , new String[]{"TS97","rank_dvd_rental_all_weekly"} );   // [W] - DVDレンタル(全体ランキング)
		RANKING_CONCENTRATION_CD.put("W058" , new String[]{"TS98","rank_dvd_rental_western_weekly"} );// [W] - DVD洋画
		RANKING_CONCENTRATION_CD.put("W059" , new String[]{"TS99","rank_dvd_rental_japanese_weekly"} );// [W] - DVD邦画
		RANKING_CONCENTRATION_CD.put("W063" , new String[]{"TS100","rank_dvd_rental_kids_weekly"} ); // [W] - DVDキッズ/実写
		RANKING_CONCENTRATION_CD.put("W064" , new String[]{"TS101","rank_dvd_rental_anime_weekly"} );// [W] - DVDアニメ
		RANKING_CONCENTRATION_CD.put("W061" , new String[]{"TS102","rank_dvd_rental_foreigntv_weekly"} );// [W] - DVD海外TV
		RANKING_CONCENTRATION_CD.put("W060" , new String[]{"TS103","rank_dvd_rental_asiatv_weekly"} ); // [W] - DVDアジアTV
		RANKING_CONCENTRATION_CD.put("W062" , new String[]{"TS104","rank_dvd_rental_japanesetv_weekly"} );// [W] - DVD国内TV
		RANKING_CONCENTRATION_CD.put("W065" , new String[]{"TS105","rank_dvd_rental_variety_weekly"} );// [W] - DVDバラエティ
		RANKING_CONCENTRATION_CD.put("W066" , new String[]{"TS107","rank_dvd_sell_all_weekly"} );    // [W] - DVD販売(全体ランキング)
		RANKING_CONCENTRATION_CD.put("W067" , new String[]{"TS108","rank_dvd_sell_western_weekly"} );// [W] - DVD販売(洋画)
		RANKING_CONCENTRATION_CD.put("W068" , new String[]{"TS109","rank_dvd_sell_japanese_weekly"} );// [W] - DVD販売(邦画)
		RANKING_CONCENTRATION_CD.put("W074" , new String[]{"TS110","rank_dvd_sell_kids_weekly"} );  // [W] - DVD販売(キッズ)
		RANKING_CONCENTRATION_CD.put("W075" , new String[]{"TS111","rank_dvd_sell_anime_weekly"} ); // [W] - DVD販売(アニメ)
		RANKING_CONCENTRATION_CD.put("W071" , new String[]{"TS112","rank_dvd_sell_foreigntv_weekly"} );// [W] - DVD販売(海外TV)
		RANKING_CONCENTRATION_CD.put("W070" , new String[]{"TS113","rank_dvd_sell_asiatv_weekly"} );// [W] - DVD販売(アジア/華流TV)
		RANKING_CONCENTRATION_CD.put("W072" , new String[]{"TS114","rank_dvd_sell_japanesetv_weekly"} );// [W] - DVD販売(国内TV)
		RANKING_CONCENTRATION_CD.put("W076" , new String[]{"TS115","rank_dvd_sell_music_weekly"} );  // [W] - DVD販売(音楽)
		RANKING_CONCENTRATION_CD.put("W077" , new String[]{"TS116","rank_dvd_sell_owarai_weekly"} ); // [W] - DVD販売(お笑い)
		RANKING_CONCENTRATION_CD.put("W073" , new String[]{"TS117","rank_dvd_sell_idol_weekly"} );  // [W] - DVD販売(アイドル)
		RANKING_CONCENTRATION_CD.put("W069" , new String[]{"TS118","rank_dvd_sell_hobby_weekly"} ); // [W] - DVD販売(趣味)
		RANKING_CONCENTRATION_CD.put("W002" , new String[]{"TS120","rank_cd_rental_single_weekly"} );// [W] - CDレンタル(シングル)
		RANKING_CONCENTRATION_CD.put("W001" , new String[]{"TS121","rank_cd_rental_album_weekly"} );// [W] - CDレンタル(アルバム)
		RANKING_CONCENTRATION_CD.put("W010" , new String[]{"TS122","rank_cd_rental_jpop_weekly"} ); // [W] - CDレンタル(J-POP)
		RANKING_CONCENTRATION_CD.put("W008" , new String[]{"TS123","rank_cd_rental_jhiphop_weekly"} );// [W] - CDレンタル(J-HIPHOP)
		RANKING_CONCENTRATION_CD.put("W007" , new String[]{"TS124","rank_cd_rental_jpunk_weekly"} );// [W] - CDレンタル(J-PUNK)
		RANKING_CONCENTRATION_CD.put("W006" , new String[]{"TS125","rank_cd_rental_jreggae_weekly"} );// [W] - CDレンタル(J-REGGAE)
		RANKING_CONCENTRATION_CD.put("W022" , new String[]{"TS126","rank_cd_rental_anime_weekly"} ); // [W] - CDレンタル(アニメ)
		RANKING_CONCENTRATION_CD.put("W009" , new String[]{"TS127","rank_cd_rental_jomnibus_weekly"} );// [W] - CDレンタル(J-オムニバス)
		RANKING_CONCENTRATION_CD.put("W023" , new String[]{"TS128","rank_cd_rental_jsoundtrack_weekly"} );// [W] - CDレンタル(J-サウンドトラック)
		RANKING_CONCENTRATION_CD.put("W013" , new String[]{"TS129","rank_cd_rental_rock_weekly"} );// [W] - CDレンタル(ROCK)
		RANKING_CONCENTRATION_CD.put("W025" , new String[]{"TS130","rank_cd_rental_rb_weekly"} );  // [W] - CDレンタル(R&B)
		RANKING_CONCENTRATION_CD.put("W027" , new String[]{"TS131","rank_cd_rental_hiphop_weekly"} );// [W] - CDレンタル(HIP-HOP)
		RANKING_CONCENTRATION_CD.put("W011" , new String[]{"TS132","rank_cd_rental_punk_weekly"} );// [W] - CDレンタル(パンク)
		RANKING_CONCENTRATION_CD.put("W026" , new String[]{"TS133","rank_cd_rental_kpop_weekly"} );// [W] - CDレンタル(K-POP)
		RANKING_CONCENTRATION_CD.put("W024" , new String[]{"TS134","rank_cd_rental_soundtrack_weekly"} );// [W] - CDレンタル(サウンドトラック)
		RANKING_CONCENTRATION_CD.put("W012" , new String[]{"TS135","rank_cd_rental_omnibus_weekly"} );// [W] - CDレンタル(オムニバス)
		RANKING_CONCENTRATION_CD.put("W078" , new String[]{"TS137","rank_comic_rental_all_weekly"} );// [W] - 本・コミックレンタル(全体ランキング)
		// Monthly game rows, keys M098 to M154, are placed inside the weekly section. Their codes
		// TS139 to TS147 fall between the weekly comic code TS137 and the weekly book codes.
		RANKING_CONCENTRATION_CD.put("M098" , new String[]{"TS139","rank_game_sell_all_monthly"} ); // [M] - ゲーム販売(全体ランキング)
		RANKING_CONCENTRATION_CD.put("M101" , new String[]{"TS140","rank_game_sell_psd_monthly"} );
		RANKING_CONCENTRATION_CD.put("M108" , new String[]{"TS141","rank_game_sell_3ds_monthly"} ); // [M] - ゲーム販売(3DS)
		RANKING_CONCENTRATION_CD.put("M154" , new String[]{"TS142","rank_game_sell_wiiu_monthly"} );// [M] - ゲーム販売(Wii U)
		RANKING_CONCENTRATION_CD.put("M153" , new String[]{"TS143","rank_game_sell_psvita_monthly"} );// [M] - ゲーム販売(PS Vita)
		RANKING_CONCENTRATION_CD.put("M102" , new String[]{"TS144","rank_game_sell_psp_monthly"} ); // [M] - ゲーム販売(PSP)
		RANKING_CONCENTRATION_CD.put("M107" , new String[]{"TS145","rank_game_sell_wii_monthly"} ); // [M] - ゲーム販売(Wii)
		RANKING_CONCENTRATION_CD.put("M103" , new String[]{"TS146","rank_game_sell_ds_monthly"} );  // [M] - ゲーム販売(DS)
		RANKING_CONCENTRATION_CD.put("M106" , new String[]{"TS147","rank_game_sell_xbox360_monthly"} );// [M] - ゲーム販売(XBOX360)
		RANKING_CONCENTRATION_CD.put("W083" , new String[]{"TS149","rank_book_sell_shoseki_weekly"} );// [W] - 本・コミック販売(書籍)
		RANKING_CONCENTRATION_CD.put("W086" , new String[]{"TS150","rank_book_sell_shinsho_weekly"} );// [W] - 本・コミック販売(新書)
		RANKING_CONCENTRATION_CD.put("W087" , new String[]{"TS151","rank_book_sell_bungeisho_weekly"} );// [W] - 本・コミック販売(文芸書)
		RANKING_CONCENTRATION_CD.put("W089" , new String[]{"TS152","rank_book_sell_business_weekly"} );// [W] - 本・コミック販売(ビジネス書)
		RANKING_CONCENTRATION_CD.put("W084" , new String[]{"TS153","rank_book_sell_bunko_weekly"} );// [W] - 本・コミック販売(文庫)
		RANKING_CONCENTRATION_CD.put("W082" , new String[]{"TS154","rank_book_sell_comic_weekly"} );// [W] - 本・コミック販売(コミック（新刊）)
		RANKING_CONCENTRATION_CD.put("W081" , new String[]{"TS155","rank_book_sell_mook_weekly"} );// [W] - 本・コミック販売(ムック)
		RANKING_CONCENTRATION_CD.put("W033" , new String[]{"TS157","rank_cd_sell_single_weekly"} );// [W] - CD販売(シングル)
		RANKING_CONCENTRATION_CD.put("W032" , new String[]{"TS158","rank_cd_sell_album_weekly"} );// [W] - CD販売(アルバム)
		RANKING_CONCENTRATION_CD.put("W041" , new String[]{"TS159","rank_cd_sell_jpop_weekly"} );  // [W] - CD販売(J-POP)
		RANKING_CONCENTRATION_CD.put("W039" , new String[]{"TS160","rank_cd_sell_jhiphop_weekly"} );// [W] - CD販売(J-HIPHOP)
		RANKING_CONCENTRATION_CD.put("W038" , new String[]{"TS161","rank_cd_sell_jpunk_weekly"} );// [W] - CD販売(J-PUNK)
		RANKING_CONCENTRATION_CD.put("W037" , new String[]{"TS162","rank_cd_sell_jreggae_weekly"} );// [W] - CD販売(J-REGGAE)
		// Among the weekly CD-sell rows there is no anime or J-omnibus key, so TS163 and TS164 are
		// not used here.
		RANKING_CONCENTRATION_CD.put("W049" , new String[]{"TS165","rank_cd_sell_jsoundtrack_weekly"} );// [W] - CD販売(J-サウンドトラック)
		RANKING_CONCENTRATION_CD.put("W044" , new String[]{"TS166","rank_cd_sell_rock_weekly"} );  // [W] - CD販売(ROCK)
		RANKING_CONCENTRATION_CD.put("W051" , new String[]{"TS167","rank_cd_sell_rb_weekly"} );    // [W] - CD販売(R&B)
		RANKING_CONCENTRATION_CD.put("W053" , new String[]{"TS168","rank_cd_sell_hiphop_weekly"} );// [W] - CD販売(HIP-HOP)
		RANKING_CONCENTRATION_CD.put("W042" , new String[]{"TS169","rank_cd_sell_punk_weekly"} );  // [W] - CD販売(パンク)
		RANKING_CONCENTRATION_CD.put("W052" , new String[]{"TS170","rank_cd_sell_kpop_weekly"} );  // [W] - CD販売(K-POP)
		RANKING_CONCENTRATION_CD.put("W050" , new String[]{"TS171","rank_cd_sell_soundtrack_weekly"} );// [W] - CD販売(サウンドトラック)
		RANKING_CONCENTRATION_CD.put("W043" , new String[]{"TS172","rank_cd_sell_omnibus_weekly"} );// [W] - CD販売(オムニバス)
		// Monthly DVD rental rows begin here. M064 (TS183) is the one extra compared with the
		// weekly block.
		RANKING_CONCENTRATION_CD.put("M065" , new String[]{"TS174","rank_dvd_rental_all_monthly"} );// [M] - DVDレンタル(全体ランキング)
		RANKING_CONCENTRATION_CD.put("M066" , new String[]{"TS175","rank_dvd_rental_western_monthly"} );// [M] - DVD洋画
		RANKING_CONCENTRATION_CD.put("M067" , new String[]{"TS176","rank_dvd_rental_japanese_monthly"} );// [M] - DVD邦画
		RANKING_CONCENTRATION_CD.put("M071" , new String[]{"TS177","rank_dvd_rental_kids_monthly"} );// [M] - DVDキッズ/実写
		RANKING_CONCENTRATION_CD.put("M072" , new String[]{"TS178","rank_dvd_rental_anime_monthly"} );// [M] - DVDアニメ
		RANKING_CONCENTRATION_CD.put("M069" , new String[]{"TS179","rank_dvd_rental_foreigntv_monthly"} );// [M] - DVD海外TV
		RANKING_CONCENTRATION_CD.put("M068" , new String[]{"TS180","rank_dvd_rental_asiatv_monthly"} );// [M] - DVDアジアTV
		RANKING_CONCENTRATION_CD.put("M070" , new String[]{"TS181","rank_dvd_rental_japanesetv_monthly"} );// [M] - DVD国内TV
		RANKING_CONCENTRATION_CD.put("M073" , new String[]{"TS182","rank_dvd_rental_variety_monthly"} );// [M] - DVDバラエティ
		RANKING_CONCENTRATION_CD.put("M064" , new String[]{"TS183","rank_dvd_rental_kyusaku_monthly"} );// [M] - DVD旧作
		RANKING_CONCENTRATION_CD.put("M074" , new String[]{"TS185","rank_dvd_sell_all_monthly"} );  // [M] - DVD販売(全体ランキング)
		RANKING_CONCENTRATION_CD.put("M075" , new String[]{"TS186","rank_dvd_sell_western_monthly"} );// [M] - DVD販売(洋画)
		RANKING_CONCENTRATION_CD.put("M076" , new String[]{"TS187","rank_dvd_sell_japanese_monthly"} );// [M] - DVD販売(邦画)
		RANKING_CONCENTRATION_CD.put("M082" , new String[]{"TS188","rank_dvd_sell_kids_monthly"} );// [M] - DVD販売(キッズ)
		RANKING_CONCENTRATION_CD.put("M083" , new String[]{"TS189","rank_dvd_sell_anime_monthly"} );// [M] - DVD販売(アニメ)
		RANKING_CONCENTRATION_CD.put("M079" , new String[]{"TS190","rank_dvd_sell_foreigntv_monthly"} );// [M] - DVD販売(海外TV)
		RANKING_CONCENTRATION_CD.put("M078" , new String[]{"TS191","rank_dvd_sell_asiatv_monthly"} );// [M] - DVD販売(アジア/華流TV)
		RANKING_CONCENTRATION_CD.put("M080" , new String[]{"TS192","rank_dvd_sell_japanesetv_monthly"} );// [M] - DVD販売(国内TV)
		RANKING_CONCENTRATION_CD.put("M084" , new String[]{"TS193","rank_dvd_sell_music_monthly"} );// [M] - DVD販売(音楽)
		RANKING_CONCENTRATION_CD.put("M085" , new String[]{"TS194","rank_dvd_sell_owarai_monthly"} );// [M] - DVD販売(お笑い)
		RANKING_CONCENTRATION_CD.put("M081" , new String[]{"TS195","rank_dvd_sell_idol_monthly"} );// [M] - DVD販売(アイドル)
		RANKING_CONCENTRATION_CD.put("M077" , new String[]{"TS196","rank_dvd_sell_hobby_monthly"} );// [M] - DVD販売(趣味)
		RANKING_CONCENTRATION_CD.put("M003" , new String[]{"TS198","rank_cd_rental_single_monthly"} );// [M] - CDレンタル(シングル)
		RANKING_CONCENTRATION_CD.put("M002" , new String[]{"TS199","rank_cd_rental_album_monthly"} );// [M] - CDレンタル(アルバム)
		// M001 is a separate monthly CD rental key with its own view name, beside M002's album
		// ranking. Each of the three keys M001 to M003 gets its own code.
		RANKING_CONCENTRATION_CD.put("M001" , new String[]{"TS200","rank_cd_rental_albumkyusaku_monthly"} );// [M] - CDレンタル(アルバム-準新作/旧作)
		RANKING_CONCENTRATION_CD.put("M011" , new String[]{"TS201","rank_cd_rental_jpop_monthly"} );// [M] - CDレンタル(J-POP)
		RANKING_CONCENTRATION_CD.put("M009" , new String[]{"TS202","rank_cd_rental_jhiphop_monthly"} );// [M] - CDレンタル(J-HIPHOP)
		RANKING_CONCENTRATION_CD.put("M008" , new String[]{"TS203","rank_cd_rental_jpunk_monthly"} );// [M] - CDレンタル(J-PUNK)
		RANKING_CONCENTRATION_CD.put("M007" , new String[]{"TS204","rank_cd_rental_jreggae_monthly"} );// [M] - CDレンタル(J-REGGAE)
		RANKING_CONCENTRATION_CD.put("M023" , new String[]{"TS205","rank_cd_rental_anime_monthly"} );// [M] - CDレンタル(アニメ)
		RANKING_CONCENTRATION_CD.put("M010" , new String[]{"TS206","rank_cd_rental_jomnibus_monthly"} );// [M] - CDレンタル(J-オムニバス)
		RANKING_CONCENTRATION_CD.put("M024" , new String[]{"TS207","rank_cd_rental_jsoundtrack_monthly"} );// [M] - CDレンタル(J-サウンドトラック)
		RANKING_CONCENTRATION_CD.put("M014" , new String[]{"TS208","rank_cd_rental_rock_monthly_monthly"} );// [M] - CDレンタル(ROCK)
		RANKING_CONCENTRATION_CD.put("M026" , new String[]{"TS209","rank_cd_rental_rb_monthly_monthly"} );// [M] - CDレンタル(R&B)
		RANKING_CONCENTRATION_CD.put("M028" , new String[]{"TS210","rank_cd_rental_hiphop_monthly"} );// [M] - CDレンタル(HiPHOP）
		RANKING_CONCENTRATION_CD.put("M012" , new String[]{"TS211","rank_cd_rental_punk_monthly"} );// [M] - CDレンタル(パンク)
		RANKING_CONCENTRATION_CD.put("M027" , new String[]{"TS212","rank_cd_rental_kpop_monthly"} );// [M] - CDレンタル(K-POP)
		RANKING_CONCENTRATION_CD.put("M025" , new String[]{"TS213","rank_cd_rental_soundtrack_monthly"} );// [M] - CDレンタル(サウンドトラック)
		RANKING_CONCENTRATION_CD.put("M013" , new String[]{"TS214","rank_cd_rental_omnibus_monthly"} );// [M] - CDレンタル(オムニバス)
		RANKING_CONCENTRATION_CD.put("M086" , new String[]{"TS216","rank_comic_rental_all_monthly"} );// [M] - 本・コミックレンタル(全体ランキング)
		RANKING_CONCENTRATION_CD.put("M091" , new String[]{"TS218","rank_book_sell_shoseki_monthly"} );// [M] - 本・コミック販売(書籍)
		RANKING_CONCENTRATION_CD.put("M094" , new String[]{"TS219","rank_book_sell_shinsho_monthly"} );// [M] - 本・コミック販売(新書)
		RANKING_CONCENTRATION_CD.put("M095" , new String[]{"TS220","rank_book_sell_bungeisho_monthly"} );// [M] - 本・コミック販売(文芸書)
		RANKING_CONCENTRATION_CD.put("M097" , new String[]{"TS221","rank_book_sell_business_monthly"} );// [M] - 本・コミック販売(ビジネス書)
		RANKING_CONCENTRATION_CD.put("M092" , new String[]{"TS222","rank_book_sell_bunko_monthly"} );// [M] - 本・コミック販売(文庫)
		RANKING_CONCENTRATION_CD.put("M090" , new String[]{"TS223","rank_book_sell_comic_monthly"} );// [M] - 本・コミック販売(コミック（新刊）)
		RANKING_CONCENTRATION_CD.put("M089" , new String[]{"TS224","rank_book_sell_mook_monthly"} );// [M] - 本・コミック販売(ムック)
		RANKING_CONCENTRATION_CD.put("M034" , new String[]{"TS226","rank_cd_sell_single_monthly"} );// [M] - CD販売(シングル)


		RANKING_CONCENTRATION_CD.put("M033" , new String[]{"TS227","rank_cd_sell_album_monthly"} );// [M] - CD販売(アルバム)
		RANKING_CONCENTRATION_CD.put("M042" , new String[]{"TS228","rank_cd_sell_jpop_monthly"} );// [M] - CD販売(J-POP)
		RANKING_CONCENTRATION_CD.put("M040" , new String[]{"TS229","rank_cd_sell_jhiphop_monthly"} );// [M] - CD販売(J-HIPHOP)
		RANKING_CONCENTRATION_CD.put("M039" , new String[]{"TS230","rank_cd_sell_jpunk_monthly"} );// [M] - CD販売(J-PUNK)
		RANKING_CONCENTRATION_CD.put("M038" , new String[]{"TS231","rank_cd_sell_jreggae_monthly"} );// [M] - CD販売(J-REGGAE)
		// Monthly CD-sell rows include anime (M054) and J-omnibus (M041), which the weekly CD-sell
		// rows lack. So the weekly and monthly lists here are not one-to-one.
		RANKING_CONCENTRATION_CD.put("M054" , new String[]{"TS232","rank_cd_sell_anime_monthly"} );// [M] - CD販売(アニメ)
		RANKING_CONCENTRATION_CD.put("M041" , new String[]{"TS233","rank_cd_sell_jomnibus_monthly"} );// [M] - CD販売(J-オムニバス)
		RANKING_CONCENTRATION_CD.put("M055" , new String[]{"TS234","rank_cd_sell_jsoundtrack_monthly"} );// [M] - CD販売(J-サウンドトラック)
		RANKING_CONCENTRATION_CD.put("M045" , new String[]{"TS235","rank_cd_sell_rock_monthly"} );// [M] - CD販売(ROCK)
		RANKING_CONCENTRATION_CD.put("M057" , new String[]{"TS236","rank_cd_sell_rb_monthly"} );// [M] - CD販売(R&B)
		RANKING_CONCENTRATION_CD.put("M059" , new String[]{"TS237","rank_cd_sell_hiphop_monthly"} );// [M] - CD販売(HiPHOP）
		RANKING_CONCENTRATION_CD.put("M043" , new String[]{"TS238","rank_cd_sell_punk_monthly"} );// [M] - CD販売(パンク)
		RANKING_CONCENTRATION_CD.put("M058" , new String[]{"TS239","rank_cd_sell_kpop_monthly"} );// [M] - CD販売(K-POP)
		RANKING_CONCENTRATION_CD.put("M056" , new String[]{"TS240","rank_cd_sell_soundtrack_monthly"} );// [M] - CD販売(サウンドトラック)
		RANKING_CONCENTRATION_CD.put("M044" , new String[]{"TS241","rank_cd_sell_omnibus_monthly"} );// [M] - CD販売(オムニバス)
	}
	
	
	 /**
	  * Returns the {code, name} pair for a URL, or null when nothing matches. For example,
	  * "ranking_new.html?rankingConcentrationCd=W090&sort=1" splits into the path
	  * "ranking_new.html" and params {rankingConcentrationCd=W090, sort=1}. The path misses
	  * GA_MAP, matches the detail page, and gives {"TS62","rank_game_sell_all_weekly"}. Any
	  * exception inside the lookup also ends in null.
	  */
	 public static String[] getGAParams( String url ){
		// Stays null on every path that does not return early. A null or empty URL, an unknown
		// path, or a ranking URL whose key is not in its map all reach the final return with this
		// value.
		String[] ret = null;
		// Both checks are needed. indexOf and substring below would throw on null, and an empty
		// string could never match a key anyway.
		if( url != null && !"".equals( url ) ) {
			try {
				// Collects the query parameters for the ranking branches. It stays empty when
				// there is no "?", so those branches then see missing parameters.
				Map<String,String> params = new HashMap<String,String>();
				String category = url;
				// The test is "> 0", not ">= 0". A URL that starts with "?" keeps the whole string
				// as its path and parses no parameters. Only the first "?" splits, so a later "?"
				// stays inside a parameter value.
				if( url.indexOf("?") > 0 ) {
					category = url.substring( 0, url.indexOf("?") );
					// The query is split on "&" and nothing is URL-decoded. A value such as
					// "W%30%39%30" is kept as written and will not match "W090".
					String[] arr = url.substring( url.indexOf("?")+1 ).split("&");
					for(String s : arr) {
						String[] p = s.split("=");
						// Only "name=value" pieces are kept. "a=" splits to one element, because
						// trailing empty strings are dropped, and "a=b=c" splits to three, so both
						// are ignored. A repeated name keeps its last value.
						if(p.length==2) {
							params.put( p[0] , p[1] );
						}
					}
				}
				// Runs before any parameter logic. "top.html?categoryCd=01" still returns the top
				// pair, because only the path is used for this map.
				if( GA_MAP.containsKey(category) ) {
					return GA_MAP.get( category );
				} else {
					// The genre list page needs all three parameters to form a key that exists in
					// the map.
					if( URL_RANKING_GENRE.equals(category) ) {
						// Missing parameters become "" instead of null. The joined key then just
						// fails to match, for example "01__daily" when rentalSalesSection is
						// absent, and is never "null"-spelled.
						String categoryCd = "";
						if( params.containsKey("categoryCd") ) {
							categoryCd = params.get("categoryCd");
						}
						String rentalSalesSection = "";
						if( params.containsKey("rentalSalesSection") ) {
							rentalSalesSection = params.get("rentalSalesSection");
						}
						String rankingType = "";
						if( params.containsKey("rankingType") ) {
							rankingType = params.get("rankingType");
						}
						// Example:
						// "ranking_genre_list.html?categoryCd=02&rentalSalesSection=2&rankingType=weekly"
						// builds "02_2_weekly" and returns {"TS156","rank_cd_sell_weekly"}. The
						// key must match exactly, so "Weekly" or "2 " would not.
						if( RANKING_GENRE_MAP.containsKey( categoryCd + "_" + rentalSalesSection + "_" + rankingType ) ) {
							return RANKING_GENRE_MAP.get( categoryCd + "_" + rentalSalesSection + "_" + rankingType );
						}
					} else if(URL_RANKING_DETAIL.equals(category) ) {
						// Checking containsKey on params first avoids looking up with a missing
						// parameter. Every stored parameter value comes from a split, so the map
						// lookup never receives null here.
						if( params.containsKey("rankingConcentrationCd") && RANKING_CONCENTRATION_CD.containsKey( params.get("rankingConcentrationCd") ) ) {
							return RANKING_CONCENTRATION_CD.get( params.get("rankingConcentrationCd") );
						}
					} else if(URL_RECYCLE_TOP.equals(category) ) {
						// A new array is built on each call, with an empty code at index 0 and
						// only a view name. Code that reads index 0 gets "" for this page rather
						// than a TS value.
						return new String[]{"","store_kaitori"};
					}
				}
			} catch( Exception e ) {
			}
		}
		// Reached with null whenever no map or fixed pair matched, including when an exception was
		// caught above.
		return ret;
	}
	 
	 /**
	  * First calls dispatch(), which sends hits already queued, so the view tracked at the end of
	  * this call is not part of that dispatch and waits in the queue for a later one. setContext
	  * is applied to the shared EasyTracker instance on every post before getTracker is called,
	  * and the tracker then records actionId as a view. Callers pass the id they want reported,
	  * for example a view name taken from getGAParams.
	  */
	 public static void postGA( Context c, String actionId ){
		 // 保留中のデータを送信
		 GAServiceManager.getInstance().dispatch(); 
		 // Google Analyticsの実行
		 EasyTracker.getInstance().setContext(c);
		 // 取得
		 Tracker tracker = EasyTracker.getTracker();                    
		 // 送信
		 tracker.trackView(actionId);
	 }
}
