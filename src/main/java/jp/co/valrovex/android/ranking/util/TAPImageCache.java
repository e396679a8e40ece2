/*
 * Adapts Volley's ImageLoader cache to the app's ImageCache, passing every lookup and store
 * straight to its static methods with the key Volley supplies.
 */
package jp.co.valrovex.android.ranking.util;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

import jp.co.valrovex.android.ranking.ar.pp.android.image.ImageCache;

/**
 * Volley's image cache for the ad images, kept in the app's shared bitmap cache.
 */
public class TAPImageCache implements ImageLoader.ImageCache {

    @Override
    public Bitmap getBitmap(String url) {
        return ImageCache.getImage(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        ImageCache.setImage(url, bitmap);
    }
}
