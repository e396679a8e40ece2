/*
 * Base for list responses: it carries the result, message and count fields and gives each instance
 * its own Jackson mapper.
 */
package jp.co.valrovex.android.ranking.api.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class BaseListModel {

	public int result;
	public String message;
	public int count;

	protected ObjectMapper mObjectMapper;

	public BaseListModel() {
		mObjectMapper = new ObjectMapper();
		// Ignoring unknown properties lets responses include fields that no model declares without
		// failing the parse.
		mObjectMapper.configure(
				DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
}
