/*
 * Vertical list that holds each item followed by a divider, so item n sits at child 2n and its
 * divider at 2n+1. The first initCount items are shown at once; later ones are added hidden. When
 * the first hidden item arrives, a footer with a "more" image is added after it. Tapping the
 * footer shows the hidden pairs and loads their thumbnails. For content number 3 or 8 with a
 * non-empty more-link, the footer turns into a "read more" text link. Item taps reach the
 * registered listener with the item's position.
 */
package jp.co.valrovex.android.ranking.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.util.ImageLoader;
import jp.co.valrovex.android.ranking.util.Utils;

public class ListExpandable extends LinearLayout implements View.OnClickListener {

	private Context context;
	private AdapterView.OnItemClickListener listener;
	private LayoutParams params;
	private LayoutInflater inflater;
	private boolean open ;
	/**
	 * Count of items added so far; it gives the next item's position and its tag.
	 */
	private int index;
	private int showingIndex;
	private String urlMoreLink;
	private int contentNo;

	@SuppressLint("NewApi")
	public ListExpandable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ListExpandable (Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		int divHeight = (int) context.getResources().getDimension(R.dimen.divider_height);
		params = new LayoutParams(LayoutParams.MATCH_PARENT, divHeight);
	}

	public ListExpandable (Context context) {
		super(context);
		init(context);
	}

	/**
	 * Number of items shown before the footer is tapped; 3 unless setInitShowCount changes it.
	 */
	private int initCount = 3;

	private void init(Context context) {
		this.context = context;
		index = 0;
		inflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Hides the pairs past the new count among children already added; items added later are
	 * checked against the new count.
	 */
	public void setInitShowCount(int count) {
		initCount = count;
		showingIndex = initCount * 2;
		int childCount = getChildCount();
		if(childCount > initCount*2) {
			// Example: count 3 hides from child 6 on; stopping before childCount-1 keeps i+1 in range
			// and leaves a trailing odd child, the footer, visible.
			for(int i = initCount*2; i < childCount-1; i+=2) {
				getChildAt(i).setVisibility(View.GONE);
				getChildAt(i+1).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Example with initCount 3: items 0 to 2 fill children 0 to 5. Item 3 is inserted at 6 and 7,
	 * and the footer is added at 8. Item 4 then goes to 8 and 9, pushing the footer to 10.
	 * Inserting at index*2 keeps the footer last.
	 */
	public void addView(final int kindOfContent, View child) {
		child.setTag(index);
		child.setOnClickListener(this);
		View divLine = inflater.inflate(R.layout.divider_line, null);

		// Shown items get their thumbnail loaded now, only when the thumbnail view carries a URL
		// in its tag and has no drawable yet.
		if (index < initCount) {
			super.addView(child);
			super.addView(divLine);

			if(child.findViewById(R.id.thumbnail_img).getTag() != null) {

				String url = (String) child.findViewById(R.id.thumbnail_img).getTag();
				ImageView img = (ImageView) child.findViewById(R.id.thumbnail_img);

				if(img.getDrawable() == null) {
					if(url != null ) {
						ImageLoader imageLoader = new ImageLoader();
						imageLoader.load(url,img, kindOfContent);
					}
				}
			}

		} else {
			child.setVisibility(View.GONE);
			divLine.setVisibility(View.GONE);
			super.addView(child, index*2);
			super.addView(divLine, index*2+1);
			if (index == initCount) {
				// let the view add to footerlayout
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inScreenDensity = 120;

				options.inPreferredConfig = Bitmap.Config.RGB_565;
				final LinearLayout footer = new LinearLayout(context);
				final ImageView image = new ImageView(context);
				Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_more, options);
				image.setImageBitmap(bmp);

				footer.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Animation animation;
						int visibility = View.GONE;
						Animation alphaAnimation;
						// While open is false, a tap shows the hidden pairs and turns the arrow
						// from 0 to 180. The other branch hides them and turns it back.
						if (!open) {
							//show loadmore layout
							if((contentNo == 3 || contentNo == 8) && urlMoreLink != null && !urlMoreLink.equals("")) {
								showLoadMore(footer);
							} else {
								footer.setVisibility(View.GONE);
							}
							animation = new RotateAnimation(0, 180, image.getWidth()/2, image.getHeight()/2);

							alphaAnimation = new AlphaAnimation(0f, 1f);
						} else {
							animation = new RotateAnimation(180, 0, image.getWidth()/2, image.getHeight()/2);
							alphaAnimation = new AlphaAnimation(1, 0f);
						}
						animation.setFillAfter(true);
						animation.setDuration(350);
						image.startAnimation(animation);
						int count = getChildCount();
						if (!open) {
							visibility = View.VISIBLE;
						}
						alphaAnimation.setDuration(50);
						// Starts after the shown items and stops before the last child, which is
						// the footer. Hidden thumbnails are loaded here because they were skipped
						// when added.
						for(int i = initCount*2; i < count-1; i+=2) {

							getChildAt(i).setVisibility(visibility);
							getChildAt(i+1).setVisibility(visibility);
							//startAnimation
							getChildAt(i).startAnimation(alphaAnimation);
							if(getChildAt(i).findViewById(R.id.thumbnail_img).getTag() != null) {

								String url = (String) getChildAt(i).findViewById(R.id.thumbnail_img).getTag();
								ImageView img = (ImageView) getChildAt(i).findViewById(R.id.thumbnail_img);

								if(img.getDrawable() == null) {

									ImageLoader imageLoader = new ImageLoader();
									imageLoader.load(url,
											(ImageView)getChildAt(i).findViewById(R.id.thumbnail_img), kindOfContent);
								}

							}
						}
					}
				});
				LayoutParams imageParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				imageParam.gravity = Gravity.CENTER;
				int margin =(int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
				imageParam.setMargins(0, margin, 0, margin);
				footer.addView(image, imageParam);
				LayoutParams footParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				super.addView(footer, footParam);
			}
		}
		index ++;
	}

	/**
	 * Replaces the footer's arrow with a centred blue text link. Its target is read from
	 * urlMoreLink at tap time, so a later setMoreLink changes where it goes.
	 */
	private void showLoadMore(final LinearLayout footer) {
		footer.removeAllViews();

		TextView moreLink = new TextView(context);
		LayoutParams textsParams =  new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textsParams.gravity = Gravity.CENTER;
		moreLink.setGravity(Gravity.CENTER);

		moreLink.setText(context.getString(R.string.read_more));
		moreLink.setTextColor(getResources().getColor(R.color.blue));
		int margin =(int) context.getResources().getDimension(R.dimen.activity_vertical_margin_10dp);
		moreLink.setPadding(0, margin, 0, margin);
		footer.addView(moreLink, textsParams);

		moreLink.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Same order as the header link in CustomList: web-view URLs first, then the book
				// domain with the book parameter added, else the system browser, adding the
				// parameter for one specific domain.
				if (Utils.isLoadInWebView(urlMoreLink)) {
					Utils.openInappBrowers(context, urlMoreLink, false);
				}
				else if (Utils.isDomainBook(urlMoreLink)) {
					Utils.openInappBrowers(context, urlMoreLink + Utils.paramBook, true);
				}
				else {
					String url = urlMoreLink;
					if (url.contains("booklive.jp")) {
						url += Utils.paramBook;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(intent);
				}
			}});
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l ) {
		listener = l;
	}

	/**
	 * Shared by all items: the tag set in addView becomes the position and the view id becomes the
	 * id. No AdapterView is passed, so the parent argument is null.
	 */
	@Override
	public void onClick(View v) {
		if (listener != null) {
			int index = (Integer) v.getTag();
			listener.onItemClick(null, v, index, v.getId());
		}
	}

	/**
	 * Read only by the footer tap, to decide whether the "read more" link is shown.
	 */
	public void setContentNo(int kindOfContent) {
		contentNo = kindOfContent;
	}

	public void setMoreLink(String moreLink) {
		urlMoreLink = moreLink;
	}
}
