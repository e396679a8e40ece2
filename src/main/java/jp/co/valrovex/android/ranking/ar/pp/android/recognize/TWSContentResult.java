/*
 * Wraps a connector ContentResult so callers can read recognized items by index without null
 * checks. Every accessor goes through isEmpty() and getContent(index). These return an empty list,
 * zero or null instead of failing when there is no result or the index is past the end. Item
 * attributes other than title, thumbnail and description are kept as a list of group-tagged
 * fields. getFromFiled returns the value of the first field whose group number matches a Field
 * constant.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.recognize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.valrovex.android.ranking.ar.pp.android.util.ValidateUtils;
import jp.co.valrovex.pp.android.connector.model.ContentResult;

public class TWSContentResult implements Serializable {

	private static final long serialVersionUID = 3154316186577666133L;

	/**
	 * May be null, and isEmpty() treats that the same as a result with no contents.
	 */
	private ContentResult contentResult;

	public TWSContentResult(ContentResult contentResult) {
		this.contentResult = contentResult;
	}

	/**
	 * 認識対象が無かったときにtrueを返す
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		return this.contentResult == null || this.contentResult.isEmpty();
	}

	/**
	 * 販売コード・JANコードが無い場合にtrueを返す
	 * 
	 * @param index
	 * @return
	 */
	public boolean isSpecial(int index) {
		// Also true when index is out of range, because getSellCodeOrJanCode then returns null.
		return ValidateUtils.isEmpty(getSellCodeOrJanCode(index)) ? true : false;
	}

	/**
	 * 認識対象のリストを取得する
	 * 
	 * @return
	 */
	public List<ContentResult.Content> getContents() {
		// Returns a fresh empty list instead of null, so callers can iterate without checking.
		return this.isEmpty() ? new ArrayList<ContentResult.Content>() : this.contentResult
				.getContents();
	}

	/**
	 * 指定indexの認識対象を取得する
	 * 
	 * @param index
	 * @return
	 */
	public ContentResult.Content getContent(int index) {
		// Only the upper bound is checked. For example, with 3 contents, index 3 gives null, while
		// index must not be negative because List.get would throw.
		return this.isEmpty()
				|| this.contentResult.getContents().size() <= index ? null
				: (ContentResult.Content) this.contentResult.getContents().get(index);
	}

	/**
	 * 認識対象の件数を取得する
	 * 
	 * @return
	 */
	public int getCount() {
		// Reads the count reported by ContentResult itself rather than the size of the contents
		// list.
		return this.isEmpty() ? 0 : this.contentResult.getCount();
	}

	/**
	 * 指定indexのタイトルを取得する
	 * 
	 * @param index
	 * @return
	 */
	public String getTitle(int index) {
		// getContent is evaluated twice, once for the null check and once for the value.
		return this.getContent(index) == null ? null : this.getContent(index)
				.getTitle();
	}

	/**
	 * 指定indexのサムネイルURLを取得する
	 * 
	 * @param index
	 * @return
	 */
	public String getThumbnailUrl(int index) {
		return this.getContent(index) == null ? null : this.getContent(index)
				.getThumbnailUrl();
	}

	/**
	 * 指定indexの説明文を取得する
	 * 
	 * @param index
	 * @return
	 */
	public String getDescription(int index) {
		return this.getContent(index) == null ? null : this.getContent(index)
				.getDescription();
	}

	/**
	 * 指定indexの販売コードかJANコードを取得するする 販売コードで返却される場合もJANコードで返却される場合もある
	 * 
	 * @param index
	 * @return
	 */
	public String getSellCodeOrJanCode(int index) {
		return this.getFromFiled(index, Field.SELL_CODE_OR_JAN_CODE);
	}

	/**
	 * 指定indexの販売タイプを取得する
	 * 
	 * @param index
	 * @return
	 */
	public String getSellType(int index) {
		return this.getFromFiled(index, Field.SELL_TYPE);
	}

	/**
	 * 指定indexのアイテムタイプを取得する
	 * 
	 * @param index
	 * @return
	 */
	public String getItemType(int index) {
		return this.getFromFiled(index, Field.ITEM_TYPE);
	}

	/**
	 * The url code is substituted at the single %s placeholder.
	 */
	private static final String VALROVEX_URL_FORMAT = "http://www.works-catalog.example/works/%s.html";

	/**
	 * 指定indexのURLを取得する URLコードがある場合はそれを加工して、ない場合は関連ページURLをそのまま返す
	 * 
	 * @param index
	 * @return
	 */
	public String getUrl(int index) {
		String urlCode = getUrlCode(index);
		// A url code of "123" is formatted into the template. A null or empty code falls back to
		// the related page URL, which may itself be null.
		return ValidateUtils.isEmpty(urlCode) ? getRelatedPage(index)
				: String.format(VALROVEX_URL_FORMAT, urlCode);
	}

	/**
	 * URLコードを取得する
	 * 
	 * @param index
	 * @return
	 */
	public String getUrlCode(int index) {
		return this.getFromFiled(index, Field.URL_CODE);
	}

	/**
	 * 関連ページURLを取得する
	 * 
	 * @param index
	 * @return
	 */
	public String getRelatedPage(int index) {
		return this.getFromFiled(index, Field.RELATED_PAGE_URL);
	}

	/**
	 * アーティスト、著者を取得する
	 * 
	 * @param index
	 * @return
	 */
	public String getArtistOrAuthor(int index) {
		return this.getFromFiled(index, Field.ARTIST_OR_AUTHOR);
	}

	/**
	 * コンテンツのフィールドデータから指定されたフィールドを取得する
	 * 
	 * @param index
	 * @param field
	 * @return
	 */
	private String getFromFiled(int index, Field field) {
		ContentResult.Content content = this.getContent(index);
		if (content == null) {
			return null;
		}
		List<ContentResult.Field> fields = content.getFields();
		if (!ValidateUtils.isEmpty(fields)) {
			for (ContentResult.Field f : fields) {
				// Because the left side is an int, == compares numeric values after unboxing. The
				// first match is returned, so later fields with the same group are ignored.
				if (field.getValue() == Integer.valueOf(f.getGroup())) {
					return f.getValue();
				}
			}
		}
		// Reached when the content has no fields or none carries the requested group.
		return null;
	}

	/**
	 * フィールド用列挙型
	 */
	private enum Field {

		/** AR B向けURL */
		VALROVEX_AR_B_URL(1),

		/** URLコード */
		URL_CODE(2),

		/** 関連ページURL */
		RELATED_PAGE_URL(3),

		/** 販売コードかJANコード */
		SELL_CODE_OR_JAN_CODE(4),

		/** 販売タイプ */
		SELL_TYPE(5),

		/** アイテムタイプ */
		ITEM_TYPE(6),

		/** 著者かアーティスト */
		ARTIST_OR_AUTHOR(7);

		/**
		 * Group number compared with each ContentResult.Field group in getFromFiled.
		 */
		private int value;

		Field(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}
}
