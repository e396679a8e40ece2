/*
 * Shows a screen-sized dialog, pinned to the bottom, with one cyclic wheel of two-digit numbers
 * and OK/Cancel buttons. The constructor sets the window features and inflates the layout through
 * setFullScreen. It then builds the value array around today's month, day or year and selects the
 * entry that matches the caller's current value. OK passes the selected string to the SelectTime
 * listener and dismisses the dialog, but only when no scroll is running; Cancel just dismisses it.
 */
package jp.co.valrovex.android.ranking.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.Calendar;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.listener.SelectTime;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PopupNumberPicker extends Dialog {
	/**
	 * Wheel entries, built once in the constructor and read by the adapter, the OK handler and
	 * getIndexColection.
	 */
	String []colection;
	WheelView numberView;
	Button btnOk, btnCancel;
	/**
	 * True between the wheel's scroll-start and scroll-finish callbacks; the OK handler checks it.
	 */
	boolean numberScroll;
	int startNumber = 0;
	SelectTime listener;
	
	
	public PopupNumberPicker(Context AppContext, int start, int end,	
			final SelectTime listener,
			String currentValue) {
		super(AppContext);
		// requestFeature must run before any content is set, so it comes before setFullScreen,
		// which calls setContentView; the findViewById calls below also need that content to
		// exist.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setFullScreen(AppContext);
		// One more than today's value for this range (see getCurrentValue); it marks where the
		// placeholder entry goes.
		int indexIndecator = getCurrentValue(end) + 1; 
		
		this.listener = listener;
		startNumber = start;
		// One entry for each number from start to end plus one placeholder entry, hence the +2.
		colection = new String[end - start + 2];
		// When today's value lies between start and end, entries descend: numbers above today's
		// value, then the placeholder, then today's value down to start. For start 1, end 12 and
		// current month 4, indexIndecator is 5 and the 13 entries are 12..05, the placeholder,
		// then 04..01.
		for(int i =0; i< colection.length; i++) {
			if ((end - i  + 1) > indexIndecator) {
				colection[i] = String.format("%02d",end - i);
			}
			else if ((end - i + 1) == indexIndecator) {
				colection[i] = AppContext.getString(R.string.search_default_spiner);
			}
			else {
				colection[i] = String.format("%02d",end - i +1);
			}
		
		}	
		
		
		numberView = (WheelView) findViewById(R.id.wheelNumber);
		numberView.setViewAdapter(new ArrayWheelAdapter<String>(AppContext,colection));
		// Cyclic, so scrolling past the last entry wraps around to the first.
		numberView.setCyclic(true);
	
		btnOk = (Button)findViewById(R.id.btnPickerOk);
		btnCancel = (Button)findViewById(R.id.btnPickerCancel);
		
		btnOk.setOnClickListener(btnOkListener);
		btnCancel.setOnClickListener(btnCancelListener);
		
		// Both branches look the string up in the array; getIndexColection returns -1 when no
		// entry matches.
		if(!currentValue.equals(AppContext.getString(R.string.search_default_spiner)))
			numberView.setCurrentItem(getIndexColection(AppContext,currentValue));
		else
			numberView.setCurrentItem(getIndexColection(AppContext, AppContext.getString(R.string.search_default_spiner)));
		
		numberView.addScrollingListener(new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
				numberScroll = true;
				
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				numberScroll = false;
				
			}
		});
		
		
		
	}
	
	
	View.OnClickListener btnOkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// ignore taps while the wheel is still scrolling
			if(!numberScroll) {
				// The string passed on may be the placeholder text instead of a number.
				listener.onClickOK(colection[numberView.getCurrentItem()]);
				dismiss();
			}
			
		}
	};
	
	View.OnClickListener btnCancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	/**
	 * Linear search that returns the first exact match; AppContext is not used.
	 */
	private int getIndexColection(Context AppContext, String key) {
		for(int i = 0; i < colection.length; i++) {
			if(colection[i].equals(key)) {
				return i;
			}
		}
		
		return -1;
		
	}
	private int getCurrentYear() {
		final Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR);
	}
	
	private int getCurrentMonth() {
		final Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0 for January, which getCurrentValue corrects with +1.
		return c.get(Calendar.MONTH);
	}
	
	private int getCurrentDay() {
		final Calendar c = Calendar.getInstance();
		return c.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Picks the unit from the range's upper bound: an end up to 12 means month (1–12), up to 31
	 * means day of month, and anything larger means year.
	 */
	private int getCurrentValue(int end) {
		 
		if(end <=12) return getCurrentMonth() + 1;
		else if(end <=31) return getCurrentDay();
		else return getCurrentYear();
	}
	
	
	@SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void setFullScreen(Context AppContext) {
		WindowManager wm = (WindowManager) AppContext
				.getSystemService(Activity.WINDOW_SERVICE);
		int width;
		int height;

		// Display.getSize exists from API 13; older devices fall back to the deprecated getWidth
		// and getHeight.
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = wm.getDefaultDisplay().getWidth();
			height = wm.getDefaultDisplay().getHeight();
		}
		LayoutInflater inflater = (LayoutInflater) AppContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent, so the minimum sizes and the window layout set below are what
		// make it fill the screen.
		View layout = inflater.inflate(R.layout.number_picker, null);
		
		layout.setMinimumWidth(width);
		layout.setMinimumHeight(height);
		
		setContentView(layout);
		getWindow().setLayout(width, height);
	}


	
}
