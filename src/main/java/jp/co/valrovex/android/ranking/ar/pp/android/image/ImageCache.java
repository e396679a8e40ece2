/*
 * Process-wide cache from URL to bitmap that holds soft references, so the garbage collector may
 * drop bitmaps under memory pressure; getImage then returns null, just as for a missing key.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {

  private static Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

  public static Bitmap getImage(String key) {
    SoftReference<Bitmap> ref = cache.get(key);
    return ref != null ? ref.get() : null;
  }

  public static void setImage(String key, Bitmap data) {
    cache.put(key, new SoftReference<Bitmap>(data));
  }

  public static void clearCache() {
    cache = null;
    cache = new HashMap<String, SoftReference<Bitmap>>();
  }

}
