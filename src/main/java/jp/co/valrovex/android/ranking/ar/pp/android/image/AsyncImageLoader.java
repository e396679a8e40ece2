/*
 * Loads a remote image into an ImageView off the UI thread. The constructor hides the view and
 * shows an optional spinner. doInBackground returns the bitmap from ImageCache, or downloads,
 * scales and caches it. onPostExecute shows the result only if the view still carries the tag
 * captured at construction. Loaders that share one Context run their background work one at a time
 * because it locks on that Context.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.ar.pp.android.activity.ListActivity;
import jp.co.valrovex.android.ranking.ar.pp.android.util.FileHelper;

public class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {

  private Context context;
  private ImageView image;
  private ProgressBar pb;
  private String url;
  private String tag;

  public AsyncImageLoader(Context context, ImageView image) {
    this(context, image, null);
  }

  public AsyncImageLoader(Context context, ImageView image, ProgressBar pb) {
    this.context = context;
    this.image = image;
    this.pb = pb;
    // The view must already have a tag; its string form is compared later to detect that the view
    // was reused for another item.
    tag = image.getTag().toString();
    image.setVisibility(ImageView.GONE);
    if (pb != null) {
      pb.setVisibility(ProgressBar.VISIBLE);
    }
  }

  @Override
  protected Bitmap doInBackground(String... params) {
    // A loader waiting here for the same URL checks the cache only after the earlier one has
    // stored its bitmap.
    synchronized (context) {

      url = params[0];
      Bitmap image = ImageCache.getImage(params[0]);
      if (image == null) {
        InputStream is = null;
        try {
          URL imageUrl = new URL(params[0]);
          is = imageUrl.openStream();
          image = BitmapFactory.decodeStream(is);
          if (image == null) {
            // not an image (an error page or a cut-off download)
            return null;
          }

          // スケーリング
          final float targetSize = context.getResources().getDimension(R.dimen.pic_size);
          // Scales by width to the pic_size dimension, keeping the aspect ratio: a 200 px wide
          // image with pic_size 100 gets scale 0.5.
          final float scale = targetSize / image.getWidth();
          if (scale > 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            image = Bitmap.createBitmap(image,
                                        0,
                                        0,
                                        image.getWidth(),
                                        image.getHeight(),
                                        matrix,
                                        true);

          }

          ImageCache.setImage(params[0], image);

        } catch (MalformedURLException e) {
          return null;
        } catch (IOException e) {
          return null;
        } finally {
          FileHelper.closeQuietly(is);
        }
      }

      return image;

    }
  }

  @Override
  protected void onPostExecute(Bitmap result) {
    // Skips the update when the view's tag has changed in the meantime; after a failed load the
    // spinner is hidden and the view is shown with whatever drawable it already had.
    if (tag.equals(image.getTag())) {
      if (result != null) {
        image.setImageBitmap(result);
        ListActivity.mTag.put(url, result);
      }
      if (pb != null) {
        pb.setVisibility(ProgressBar.GONE);
      }
      image.setVisibility(ImageView.VISIBLE);
    }
  }

}
