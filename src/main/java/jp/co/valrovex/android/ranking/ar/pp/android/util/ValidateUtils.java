package jp.co.valrovex.android.ranking.ar.pp.android.util;

import java.util.Collection;
import java.util.Map;

/**
 * Null counts as empty in every overload, so callers need no separate null check.
 */
public class ValidateUtils {

	/**
	 * 文字列が空かnullのときにtrueを返す
	 * 
	 * @param test
	 * @return
	 */
	public static boolean isEmpty(String test) {
		// A whitespace-only string such as " " is not empty here.
		return test == null || test.length() == 0;
	}

	/**
	 * Collectionが空かnullのときにtrueを返す
	 * 
	 * @param test
	 * @return
	 */
	public static boolean isEmpty(Collection<?> test) {
		return test == null || test.isEmpty();
	}

	/**
	 * Mapが空かnullのときにtrueを返す
	 * 
	 * @param test
	 * @return
	 */
	public static boolean isEmpty(Map<?, ?> test) {
		return test == null || test.isEmpty();
	}

	/**
	 * バイト配列が空かnullのときにtrueを返す
	 * 
	 * @param test
	 * @return
	 */
	public static boolean isEmpty(byte[] test) {
		return test == null || test.length == 0;
	}

}
