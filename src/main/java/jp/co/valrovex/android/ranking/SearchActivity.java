/*
 * A search panel that collects a keyword, a genre from a spinner and an optional from/to date
 * range set one field at a time. It keeps all of them in the "search" shared preferences and turns
 * them into a relative search URL passed to StockSearchActivity. onCreate wires the buttons and
 * the six date fields, fills the spinner and restores the last keyword and genre. Each genre
 * selection then decides which date fields show, and either reloads them from preferences or
 * resets them. Changing a year or month clamps the day on the same side to that month's length.
 */
package jp.co.valrovex.android.ranking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import jp.co.valrovex.android.ranking.ar.pp.android.activity.CameraActivity;
import jp.co.valrovex.android.ranking.listener.SelectTime;
import jp.co.valrovex.android.ranking.view.PopupNumberPicker;

public class SearchActivity extends Activity implements View.OnClickListener {
	/**
	 * Preference keys for the last keyword and genre id; they match the names of the first two
	 * query parameters built in doSearch.
	 */
	private static final String KEY_KEYWORD = "k";
	private static final String KEY_CATEGORY = "item";

	private Spinner mCategorySpinner;
	private TextView mKeywordTextView;
	private TextView mTitleSearch;
	/**
	 * Parallel resource arrays: spinner position i shows genreTexts[i] and sends genreIds[i] as
	 * the item parameter.
	 */
	private String[] genreTexts;
	private String[] genreIds;
	/**
	 * Whole date block; while it is not VISIBLE, getTextFromView returns an empty string for every
	 * date field.
	 */
	LinearLayout layoutDate;

	LinearLayout yearFromLayout;
	LinearLayout monthFromLayout;
	LinearLayout dayFromLayout;

	LinearLayout yearToLayout;
	LinearLayout monthToLayout;
	LinearLayout dayToLayout;

	/**
	 * Select which part of today's date getDefault returns.
	 */
	private final int TYPE_DAY = 1;
	private final int TYPE_MONTH = 2;
	private final int TYPE_YEAR = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// Leaving by back or the blank area reports cancel; the startActivity override below
		// switches the result to RESULT_OK.
		setResult(RESULT_CANCELED);

		mCategorySpinner = (Spinner) findViewById(R.id.product_search_categories);
		mKeywordTextView = (TextView) findViewById(R.id.product_search_keyword);
		layoutDate = (LinearLayout) findViewById(R.id.layoutDate);

		mTitleSearch = (TextView) findViewById(R.id.title);
		findViewById(R.id.product_search_submit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doSearch();
					}
				});

		findViewById(R.id.product_search_blank_space_view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(0, 0);
					}
				});

		findViewById(R.id.product_search_keyword_clear).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mKeywordTextView.setText("");
						// Removes only the stored keyword; the stored genre and dates stay.
						clearSearchParams(KEY_KEYWORD);
					}
				});

		findViewById(R.id.product_search_launch_camera).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(SearchActivity.this,
								CameraActivity.class);
						intent.putExtra("URL", "valrovex_ar");
						startActivity(intent);
					}
				});

		findViewById(R.id.imageview_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(0, 0);
					}
				});

		findViewById(R.id.product_search_info).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Uri webpage = Uri
								.parse("http://m.shop.example/category/cp/guide.html");
						Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
						startActivity(intent);
					}
				});

		findViewById(R.id.product_search_map).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(SearchActivity.this,
								StoreMapActivity.class);
						intent.putExtra("STORE_ID", "");
						intent.putExtra("CLASSNAME",
								"jp.co.valrovex.android.ranking.StoreSearchActivity");
						startActivity(intent);
					}
				});
		findViewById(R.id.clearAll).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						clearAll();
					}
				});

		// Runs before the spinner is filled so the six date field references are set before any
		// genre selection reaches configDateLayout.
		initPicker();

		// Must be loaded before configureView, which builds the adapter from genreTexts and looks
		// up the stored id in genreIds.
		genreTexts = getResources().getStringArray(R.array.genre_text);
		genreIds = getResources().getStringArray(R.array.genre_value);

		configureView();

		// The camera row is made visible only when the device reports the camera feature.
		if (hasCamera()) {
			findViewById(R.id.product_search_camera_layout).setVisibility(
					View.VISIBLE);
			findViewById(R.id.product_search_camera_separator).setVisibility(
					View.VISIBLE);
		}

		mCategorySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Greys the text of the collapsed spinner's shown item after each
						// selection.
						if (parent != null) {
							if (parent.getChildAt(0) != null) {
								((TextView) parent.getChildAt(0))
										.setTextColor(Color.parseColor("#999999"));
							}
						}

						final String[] genreText = getResources()
								.getStringArray(R.array.genre_text);
						String selectedText = genreText[position];
						// The title and the set of visible date fields both follow the selected
						// position.
						setTitleSearch(position);
						configDateLayout(position);

						String KeywordSearch = mKeywordTextView.getText()
								.toString();
						// Keyword and genre are stored here only when a keyword is present, so
						// changing genre with an empty keyword leaves the stored genre as it was.
						if (KeywordSearch == null || KeywordSearch.length() < 1)
							return;

						String categoryID = genreIds[mCategorySpinner
								.getSelectedItemPosition()];
						saveSearchParams(KeywordSearch, categoryID);

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

	}

	private boolean hasCamera() {
		return getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	private void configureView() {
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				R.layout.product_serach_spinner_item, genreTexts);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategorySpinner.setAdapter(spinnerAdapter);
		SharedPreferences search = getSharedPreferences("search",
				Context.MODE_PRIVATE);

		// Both are null on first use, leaving the keyword empty and the first genre selected.
		String keyword = search.getString(KEY_KEYWORD, null);
		String category = search.getString(KEY_CATEGORY, null);

		// keyword
		if (keyword != null) {
			mKeywordTextView.setText(keyword);
		}

		// category
		int count = 0;
		// Linear search for the stored id; count ends as the index of the first match, e.g. ids
		// {"a","b","c"} with stored "b" gives 1. With nothing stored count stays 0.
		if (category != null) {
			for (String cat : genreIds) {
				if (cat.equals(category)) {
					break;
				}
				count++;
			}
		}
		int selectedPosition = count;
		mCategorySpinner.setSelection(selectedPosition);
	}

	/**
	 * Stores keyword and genre even when the keyword is empty, then launches the result screen,
	 * which through the startActivity override also closes this one.
	 */
	private void doSearch() {
		String keyword = mKeywordTextView.getText().toString();
		String categoryID = genreIds[mCategorySpinner
				.getSelectedItemPosition()];
		saveSearchParams(keyword, categoryID);

		// Example: keyword "tv", only from-year 2020 and from-month 3 chosen gives
		// "search_result.html?k=tv&item=<id>&order=&dfy=2020&dfm=03&dfd=&dty=&dtm=&dtd=". The
		// keyword is URI-encoded, the genre id is inserted as is and order is always empty.
		String productListURL = "search_result.html?k=" + Uri.encode(keyword) + "&item="
				+ categoryID + "&order=" + "&dfy="
				+ correctParamSearch(getdfy()) + "&dfm="
				+ correctParamSearch(getdfm()) + "&dfd="
				+ correctParamSearch(getdfd()) + "&dty="
				+ correctParamSearch(getdty()) + "&dtm="
				+ correctParamSearch(getdtm()) + "&dtd="
				+ correctParamSearch(getdtd());

		Intent intentSearchProduct = new Intent();
		intentSearchProduct.setClass(getApplication(),
				StockSearchActivity.class);
		intentSearchProduct.putExtra("URL", productListURL);
		startActivity(intentSearchProduct);
	}

	private void saveSearchParams(String keyword, String category) {
		SharedPreferences search = getSharedPreferences("search",
				Context.MODE_PRIVATE);
		Editor editor = search.edit();
		editor.putString(KEY_KEYWORD, keyword);
		editor.putString(KEY_CATEGORY, category);
		// commit writes synchronously, so later reads in this activity see the new values.
		editor.commit();
	}

	private void clearSearchParams(String key) {
		SharedPreferences shared = getSharedPreferences("search",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Applies to every launch from this screen (search, camera, info page, map): each closes the
	 * panel and returns the launched intent with RESULT_OK.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Positions 2-6, 9-13 and 16, and 14-15 each get one of three fixed titles; any other
	 * position, such as 0, 1, 7 or 8, clears the title.
	 */
	private void setTitleSearch(int selected) {
		int index = selected;
		// genre_text
		String title = "";
		switch (index) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			title = "\u30ec\u30f3\u30bf\u30eb\u958b\u59cb\u6642\u671f";
			break;
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 16:
			title = "\u767a\u58f2\u6642\u671f";
			break;
		case 14:
		case 15:
			title = "\u51fa\u7248\u6642\u671f";
			break;
		}
		mTitleSearch.setText(title);
	}

	private void configDateLayout(int position) {
		// Positions 0, 1, 7 and 8 hide the date block and reset all six stored date values to the
		// placeholder; every other position shows it and reloads the fields from preferences.
		if (position == 7 || position == 8 || position == 0 || position == 1) {
			layoutDate.setVisibility(View.GONE);
			cleardateParams();
		} else {
			layoutDate.setVisibility(View.VISIBLE);
			fillDateData();
			// Positions 14 and 15 hide the day fields, so getTextFromView returns "" for both days
			// and the day parameters go out empty.
			if (position == 14 || position == 15) {
				dayFromLayout.setVisibility(View.GONE);
				dayToLayout.setVisibility(View.GONE);
				findViewById(R.id.tvday1).setVisibility(View.GONE);
				findViewById(R.id.tvday2).setVisibility(View.GONE);
				findViewById(R.id.tvdayspace).setVisibility(View.GONE);
			} else {
				dayFromLayout.setVisibility(View.VISIBLE);
				dayToLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.tvday1).setVisibility(View.VISIBLE);
				findViewById(R.id.tvday2).setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the spacer's room in the layout.
				findViewById(R.id.tvdayspace).setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * All six fields send their clicks to this activity's onClick, which picks the picker by view
	 * id.
	 */
	private void initPicker() {
		yearFromLayout = (LinearLayout) findViewById(R.id.year1);
		monthFromLayout = (LinearLayout) findViewById(R.id.month1);
		dayFromLayout = (LinearLayout) findViewById(R.id.day1);

		yearToLayout = (LinearLayout) findViewById(R.id.year2);
		monthToLayout = (LinearLayout) findViewById(R.id.month2);
		dayToLayout = (LinearLayout) findViewById(R.id.day2);

		yearFromLayout.setOnClickListener(this);
		monthFromLayout.setOnClickListener(this);
		dayFromLayout.setOnClickListener(this);

		monthToLayout.setOnClickListener(this);
		dayToLayout.setOnClickListener(this);
		yearToLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.year1:
			// Years run from 1960 to one past the current year, e.g. current year Y gives
			// 1960..Y+1.
			createPicker(1960, getCurrentYear() + 1, yearFromLayout, TYPE_YEAR);
			break;
		case R.id.month1:
			createPicker(1, 12, monthFromLayout, TYPE_MONTH);
			break;
		case R.id.day1:
			// Day pickers go through helpers because their upper bound depends on the chosen month
			// and year.
			createPickerFrom();
			break;
		case R.id.year2:
			createPicker(1960, getCurrentYear() + 1, yearToLayout, TYPE_YEAR);
			break;
		case R.id.month2:
			createPicker(1, 12, monthToLayout, TYPE_MONTH);
			break;
		case R.id.day2:
			createPickerTo();
			break;
		}
	}

	/**
	 * The field's current text is handed to the picker as its starting value. On OK a null choice
	 * shows and stores the placeholder. A new year or month re-clamps the day on the same side.
	 */
	private void createPicker(int min, int max, final View view, int type) {
		TextView textview = (TextView) view.findViewById(R.id.spinner);
		String current = textview.getText().toString();
		PopupNumberPicker dialog = new PopupNumberPicker(this, min, max,
				new SelectTime() {

					@Override
					public void onClickOK(String numberSelect) {
						TextView textview = (TextView) view
								.findViewById(R.id.spinner);
						if (numberSelect == null)
							textview.setText(getString(R.string.search_default_spiner));
						else
							textview.setText(numberSelect);
						savedateParams(view, numberSelect);
						if (view.equals(monthToLayout)
								|| view.equals(yearToLayout)) {
							setTextDayTo();
						} else if (view.equals(monthFromLayout)
								|| view.equals(yearFromLayout)) {
							setTextDayFrom();
						}

					}

				}, current);
		dialog.show();
	}

	private String getdfy() {
		return getTextFromView(yearFromLayout);
	}

	private String getdfm() {
		return getTextFromView(monthFromLayout);
	}

	private String getdfd() {
		return getTextFromView(dayFromLayout);
	}

	private String getdty() {
		return getTextFromView(yearToLayout);
	}

	private String getdtm() {
		return getTextFromView(monthToLayout);
	}

	private String getdtd() {
		return getTextFromView(dayToLayout);
	}

	/**
	 * Returns "" when the field or the whole date block is hidden, the placeholder unchanged, and
	 * otherwise the number padded to two digits, e.g. "3" becomes "03" and "2021" stays "2021".
	 */
	private String getTextFromView(View view) {
		String txt = "";
		if (view.getVisibility() == View.VISIBLE && layoutDate.getVisibility() == View.VISIBLE) {
			TextView textview = (TextView) view.findViewById(R.id.spinner);
			txt = textview.getText().toString();
			if (!txt.equals(getString(R.string.search_default_spiner))) {
				int temp = Integer.parseInt(txt);
				txt = String.format("%02d", temp);
			}
		}

		return txt;
	}

	private void setTextFromView(View view, String txt) {
		TextView textview = (TextView) view.findViewById(R.id.spinner);
		textview.setText(txt);
	}

	private int getCurrentYear() {
		Calendar cCal = Calendar.getInstance();
		return cCal.get(Calendar.YEAR);
	}

	private int getCurrentMonth() {
		Calendar cCal = Calendar.getInstance();
		// Calendar months are zero-based (January is 0); getDefault adds 1 for display.
		return cCal.get(Calendar.MONTH);
	}

	private int getCurrentDay() {
		Calendar cCal = Calendar.getInstance();
		return cCal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * month is zero-based: month 1 (February) gives 29 in a leap year and 28 otherwise.
	 */
	private int maxDayOfMonth(int year, int month) {
		Calendar myCal = Calendar.getInstance();
		myCal.set(year, month, 1);
		return myCal.getActualMaximum(Calendar.DATE);
	}

	private void createPickerTo() {
		// With no month chosen any day 1-31 is allowed. Otherwise the year is the chosen one or
		// the current one, e.g. month "04" becomes index 3 and gives a 30-day limit.
		if (getdtm().equals(getString(R.string.search_default_spiner))) {
			createPicker(1, 31, dayToLayout, TYPE_DAY);
		} else {
			int year = 0;
			if (getdty().equals(getString(R.string.search_default_spiner))) {
				year = getCurrentYear();
			} else {
				year = Integer.parseInt(getdty());
			}
			int month = Integer.parseInt(getdtm()) - 1;
			createPicker(1, maxDayOfMonth(year, month), dayToLayout, TYPE_DAY);
		}

	}

	private void createPickerFrom() {
		if (getdfm().equals(getString(R.string.search_default_spiner))) {
			createPicker(1, 31, dayFromLayout, TYPE_DAY);
		} else {
			int year = 0;
			if (getdfy().equals(getString(R.string.search_default_spiner))) {
				year = getCurrentYear();
			} else {
				year = Integer.parseInt(getdfy());
			}
			int month = Integer.parseInt(getdfm()) - 1;
			createPicker(1, maxDayOfMonth(year, month), dayFromLayout, TYPE_DAY);
		}
	}

	/**
	 * With no month chosen the month index stays 0 (January, 31 days), so no day is clamped.
	 * Example: day 31 then month 02 in a non-leap year sets the day to 28 on screen and in
	 * preferences. A hidden day reads as "" and is skipped.
	 */
	private void setTextDayFrom() {
		int year = 0;
		if (getdfy().equals(getString(R.string.search_default_spiner))) {
			year = getCurrentYear();
		} else {
			year = Integer.parseInt(getdfy());
		}
		int month = 0;
		if (!getdfm().equals(getString(R.string.search_default_spiner))) {
			month = Integer.parseInt(getdfm()) - 1;
		}

		if (!getdfd().equals(getString(R.string.search_default_spiner))
				&& !getdfd().equals("")) {
			if (Integer.parseInt(getdfd()) > maxDayOfMonth(year, month)) {
				setTextFromView(dayFromLayout, "" + maxDayOfMonth(year, month));
				savedateParams(dayFromLayout, "" + maxDayOfMonth(year, month));
			}
		}

	}

	private void setTextDayTo() {
		int year = 0;
		if (getdty().equals(getString(R.string.search_default_spiner))) {
			year = getCurrentYear();
		} else {
			year = Integer.parseInt(getdty());
		}
		int month = 0;
		if (!getdtm().equals(getString(R.string.search_default_spiner))) {
			month = Integer.parseInt(getdtm()) - 1;
		}
		if (!getdtd().equals(getString(R.string.search_default_spiner))
				&& !getdtd().equals("")) {
			if (Integer.parseInt(getdtd()) > maxDayOfMonth(year, month)) {
				setTextFromView(dayToLayout, "" + maxDayOfMonth(year, month));
				savedateParams(dayToLayout, "" + maxDayOfMonth(year, month));
			}
		}

	}

	/**
	 * Today's year, day or one-based month for the given type, and -1 for any other type.
	 */
	private int getDefault(int type) {
		int result = -1;
		switch (type) {
		case TYPE_YEAR:
			result = getCurrentYear();
			break;

		case TYPE_DAY:
			result = getCurrentDay();
			break;
		case TYPE_MONTH:
			result = getCurrentMonth() + 1;
			break;
		}
		return result;
	}

	/**
	 * Maps the field to its preference key; null is stored as the placeholder so the field reads
	 * back the same way it is shown.
	 */
	private void savedateParams(View view, String txt) {
		String key = "";
		if (view.equals(dayFromLayout)) {
			key = "dfd";
		} else if (view.equals(monthFromLayout)) {
			key = "dfm";
		} else if (view.equals(yearFromLayout)) {
			key = "dfy";
		} else if (view.equals(dayToLayout)) {
			key = "dtd";
		} else if (view.equals(monthToLayout)) {
			key = "dtm";
		} else if (view.equals(yearToLayout)) {
			key = "dty";
		}

		SharedPreferences search = getSharedPreferences("search",
				Context.MODE_PRIVATE);
		Editor editor = search.edit();
		if (txt == null)
			editor.putString(key, getString(R.string.search_default_spiner));
		else
			editor.putString(key, txt);
		editor.commit();
	}

	/**
	 * Loads all six fields from preferences in one pass; the block is shown again on every genre
	 * change.
	 */
	private void fillDateData() {
		getdateParams(dayFromLayout);
		getdateParams(monthFromLayout);
		getdateParams(yearFromLayout);
		getdateParams(dayToLayout);
		getdateParams(monthToLayout);
		getdateParams(yearToLayout);
	}

	/**
	 * Fields never stored read back as the placeholder.
	 */
	private void getdateParams(View view) {
		String key = "";
		if (view.equals(dayFromLayout)) {
			key = "dfd";
		} else if (view.equals(monthFromLayout)) {
			key = "dfm";
		} else if (view.equals(yearFromLayout)) {
			key = "dfy";
		} else if (view.equals(dayToLayout)) {
			key = "dtd";
		} else if (view.equals(monthToLayout)) {
			key = "dtm";
		} else if (view.equals(yearToLayout)) {
			key = "dty";
		}

		SharedPreferences search = getSharedPreferences("search",
				Context.MODE_PRIVATE);
		String txt = search.getString(key,
				getString(R.string.search_default_spiner));
		setTextFromView(view, txt);
	}

	/**
	 * Writes the placeholder rather than removing the keys; getdateParams shows the same text
	 * either way.
	 */
	private void cleardateParams() {
		SharedPreferences search = getSharedPreferences("search",
				Context.MODE_PRIVATE);
		Editor editor = search.edit();

		editor.putString("dfy", getString(R.string.search_default_spiner));
		editor.putString("dfm", getString(R.string.search_default_spiner));
		editor.putString("dfd", getString(R.string.search_default_spiner));
		editor.putString("dty", getString(R.string.search_default_spiner));
		editor.putString("dtm", getString(R.string.search_default_spiner));
		editor.putString("dtd", getString(R.string.search_default_spiner));

		editor.commit();
	}

	/**
	 * Keeps the typed keyword and genre when the screen closes without a search, but only when a
	 * keyword is present.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		String KeywordSearch = mKeywordTextView.getText().toString();
		if (KeywordSearch == null || KeywordSearch.length() < 1)
			return;
		String categoryID = genreIds[mCategorySpinner
				.getSelectedItemPosition()];
		saveSearchParams(KeywordSearch, categoryID);

		finish();
	}

	/**
	 * Resets stored dates, then reloads the fields so the screen shows placeholders; keyword and
	 * genre are untouched.
	 */
	private void clearAll() {
		cleardateParams();
		fillDateData();
	}

	/**
	 * Turns the placeholder into "" so untouched fields send empty parameters.
	 */
	private String correctParamSearch(String pram) {
		if (pram.equals(getString(R.string.search_default_spiner)))
			return "";
		return pram;
	}
}
