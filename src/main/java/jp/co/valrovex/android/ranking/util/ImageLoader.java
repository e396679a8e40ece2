/*
 * Loads a URL into an ImageView with Picasso and picks one of four placeholder drawables by image
 * type. When a width has been set, it can also scale the bitmap to that width and keep its aspect
 * ratio. The four-argument load stores the width in a field and then delegates. Nothing resets
 * that field, so later three-argument calls on the same loader still scale.
 */
package jp.co.valrovex.android.ranking.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import jp.co.valrovex.android.ranking.R;

public class ImageLoader {
	private Context mContext;
	private int width = 0;

	/**
	 * リサイズ時の横幅を設定する
	 *
	 * @param url
	 * @param imgView
	 * @param imgType
	 * @param desiredWidth
	 */
	public void load(String url, ImageView imgView, int imgType, int desiredWidth) {
		width = desiredWidth;
		load(url, imgView, imgType);
	}

	/**
	 * 画像をロードする
	 *
	 * @param url
	 *            画像URL(null許容)
	 * @param imgView
	 *            
	 * @param imgType
	 *            対象画像の種別
	 */
	public void load(String url, ImageView imgView, int imgType) {
		if (imgView == null) {
			return;
		}

		mContext = imgView.getContext();

		// Types other than 1 to 4 match no case, so no request is made and the view stays as it
		// is.
		switch (imgType) {
			case 1:
				loadImage(mContext, url, R.drawable.no_image1, imgView);
				break;
			case 2:
				loadImage(mContext, url, R.drawable.no_image2, imgView);
				break;
			case 3:
				loadImage(mContext, url, R.drawable.no_image3, imgView);
				break;
			case 4:
				loadImage(mContext, url, R.drawable.no_image4, imgView);
				break;
		}
	}

	private void loadImage(Context context, String url, int placeHolderResId, ImageView imageView) {
		// A width of 0, the initial value, or below skips the resize transformation.
		if (width > 0) {
			Picasso.with(context)
					.load(url)
					.placeholder(placeHolderResId)
					.transform(transformation)
					.into(imageView);
		} else {
			Picasso.with(context)
					.load(url)
					.placeholder(placeHolderResId)
					.into(imageView);
		}
	}

	private Transformation transformation = new Transformation() {

		@Override
		public Bitmap transform(Bitmap source) {
			int targetWidth = source.getWidth();
			int targetHeight = source.getHeight();
			double aspectRatio = (double) targetHeight / (double) targetWidth;
			// Example: a 400x300 source with width 200 gives a ratio of 0.75 and a height of 150;
			// the int cast drops any fraction.
			targetWidth = width;
			targetHeight = (int) (targetWidth * aspectRatio);
			Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
			if (result != source) {
				// Same bitmap is returned if sizes are the same
				source.recycle();
			}
			return result;
		}

		@Override
		public String key() {
			// Picasso uses this key to cache transformed results, so putting the width in it keeps
			// images scaled to different widths apart.
			return "transformation desiredWidth " + width;
		}
	};
}
