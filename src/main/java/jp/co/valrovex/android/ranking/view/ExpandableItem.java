/*
 * Row with a header (title, date, unread marker) and a content area that a tap on the header opens
 * and closes. setContent fills the text and installs that toggle, which shows or hides
 * content_wrapper with a fade and turns the arrow image between 0 and 180 degrees. setLink adds a
 * tappable link that opens its URL outside the app, and setUnread shows or hides the unread
 * marker. The open state lives only in isOpen, which starts false, so the first tap opens.
 */
package jp.co.valrovex.android.ranking.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.valrovex.android.ranking.R;

public class ExpandableItem extends RelativeLayout {

	/**
	 * True while content_wrapper is shown; read and flipped only by the header listener set in
	 * setContent.
	 */
	private boolean isOpen ;
	/**
	 * Root of the inflated row; every view lookup goes through it.
	 */
	private View listItem;
	private Context context;

	public ExpandableItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ExpandableItem (Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExpandableItem (Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listItem = inflater.inflate(R.layout.expandablelistitem, null);
		addView(listItem);
	}

	/*
	 * set header title
	 */
	public void setTitle(String title) {
		((TextView)listItem.findViewById(R.id.expandable_title)).setEllipsize(TextUtils.TruncateAt.END);
		((TextView)listItem.findViewById(R.id.expandable_title)).setMaxLines(2);
		((TextView)listItem.findViewById(R.id.expandable_title)).setText(title);
	}

	/*
	 * set header date
	 */
	public void setDate(String date) {
		((TextView)listItem.findViewById(R.id.date)).setText(date);
	}

	/*
	 * set content text
	 */
	public void setContent(String content) {
		((TextView)listItem.findViewById(R.id.content)).setText(content);

		// The header toggle exists only after setContent is called; before that the header does
		// nothing and the arrow keeps its layout visibility.
		listItem.findViewById(R.id.header_wrapper).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any tap, opening or closing, marks the item read by hiding the marker.
				listItem.findViewById(R.id.unread).setVisibility(View.INVISIBLE);
				if (isOpen) {
					isOpen =false;
					// Visibility changes before the fade starts, so on close the fade-out plays on
					// a view that is already GONE.
					listItem.findViewById(R.id.content_wrapper).setVisibility(View.GONE);
					listItem.findViewById(R.id.content_wrapper).startAnimation(
							AnimationUtils.loadAnimation(context, R.anim.animation_fadeout));
					ImageView image = ((ImageView)listItem.findViewById(R.id.rotate_img));
					AnimationSet animationSet = new AnimationSet(false);
					animationSet.setFillAfter(true);
					// Turns back from 180 to 0 around the image centre over 350 ms. Fill-after on
					// both the set and the rotation keeps the final angle, and the alpha part
					// brings the arrow from 0.5 back to full opacity.
					Animation animation = new RotateAnimation(180, 0, image.getWidth()/2, image.getHeight()/2);
					animation.setDuration(350);
					animation.setFillAfter(true);
					animationSet.addAnimation(animation);

					animation = new AlphaAnimation(0.5f, 1.0f);
					animation.setDuration(350);
					animationSet.addAnimation(animation);
					image.startAnimation(animationSet);
				} else {
					isOpen = true;
					listItem.findViewById(R.id.content_wrapper).setVisibility(View.VISIBLE);
					listItem.findViewById(R.id.content_wrapper).startAnimation(
							AnimationUtils.loadAnimation(context, R.anim.animation_fadein));
					ImageView image = ((ImageView)listItem.findViewById(R.id.rotate_img));
					AnimationSet animationSet = new AnimationSet(false);
					animationSet.setFillAfter(true);
					// Opening turns the arrow from 0 to 180 degrees and dims it to 0.5 alpha, the
					// mirror of the close branch. The pivot uses the image's current size, so it
					// is only centred once the image has been laid out.
					Animation animation = new RotateAnimation(0, 180, image.getWidth()/2, image.getHeight()/2);

					animation.setDuration(350);
					animation.setFillAfter(true);
					animationSet.addAnimation(animation);

					animation = new AlphaAnimation(1.0f, 0.5f);
					animation.setDuration(350);
					animationSet.addAnimation(animation);
					image.startAnimation(animationSet);
				}
			}
		});
		// The arrow is shown only once the content and its toggle exist.
		listItem.findViewById(R.id.rotate_img).setVisibility(View.VISIBLE);
	}

	public void setLink(final String url, String title) {
		listItem.findViewById(R.id.link).setVisibility(View.VISIBLE);
		((TextView)listItem.findViewById(R.id.link)).setText(title);
		listItem.findViewById(R.id.link).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the link through ACTION_VIEW, so the system picks the app that handles the
				// URL.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
			}
		});
	}

	/**
	 * INVISIBLE rather than GONE keeps the marker's space, so the header layout does not shift
	 * when the item is read.
	 */
	public void setUnread(boolean isUnread) {
		if (isUnread) {
			listItem.findViewById(R.id.unread).setVisibility(View.VISIBLE);
		} else {
			listItem.findViewById(R.id.unread).setVisibility(View.INVISIBLE);
		}
	}
}
