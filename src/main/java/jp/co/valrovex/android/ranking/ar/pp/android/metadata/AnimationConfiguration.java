/*
 * Builds a looping AnimationDrawable from an anim.conf properties file plus image bytes, read
 * either from a zip stream or from the assets anim directory. anim.conf gives a frame duration and
 * a comma-separated list of file names. Both factories gather the bytes into a map, and the
 * constructor decodes the frames in the listed order.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.metadata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.valrovex.android.ranking.ar.pp.android.util.AssetHelper;
import jp.co.valrovex.android.ranking.ar.pp.android.util.ValidateUtils;

public class AnimationConfiguration {

  // format
  private static final String ANIM_CONF_FILE_NAME = "anim.conf";
  private static final String KEY_DURATION = "duration";
  private static final String KEY_FILES = "files";
  private static final String AVAILABLE_EXTENSION = "png";

  private static final String DEFAULT_ANIM_ASSET_DIR = "anim";

  public AnimationDrawable animation;
  /**
   * True only for configurations built by loadDefault.
   */
  private boolean isDefault;

  @SuppressWarnings("deprecation")
  private AnimationConfiguration(
      final Map<String, byte[]> unsorted,
      final List<String> sortedNames,
      final int duration,
      boolean isDefault) {

    // A zero duration, or inputs that ValidateUtils reports as empty, throw a RuntimeException, so
    // a zip lacking anim.conf fails here.
    if (ValidateUtils.isEmpty(unsorted) ||
        ValidateUtils.isEmpty(sortedNames) ||
        duration == 0) {
      throw new RuntimeException("Invalid animation configration.");
    }

    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inPurgeable = true;

    animation = new AnimationDrawable();
    animation.setOneShot(false);

    this.isDefault = isDefault;

    // sortedNameの順序でAnimationDrawableに追加
    List<BitmapDrawable> bitmapDrawables = new ArrayList<BitmapDrawable>();
    int count = 0;
    try {
      for (String fileName : sortedNames) {
        // Example: files=b.png,a.png,c.txt with a.png and b.png loaded gives frames b.png then
        // a.png; c.txt and unlisted files are skipped.
        if (unsorted.containsKey(fileName) && AVAILABLE_EXTENSION.equalsIgnoreCase(getExtension(
            fileName))) {
          byte[] bytes = unsorted.get(fileName);
          Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
          BitmapDrawable d = new BitmapDrawable(b);
          if (d != null) {
            bitmapDrawables.add(d);
          }
          // Tracks how many drawables have been added, so the out-of-memory handler knows how many
          // decoded frames exist.
          count++;
        }
      }

      for (BitmapDrawable d : bitmapDrawables) {
        animation.addFrame(d, duration);
      }
    } catch (OutOfMemoryError e) {
      // メモリ不足時は1枚おきにフレームを使い、残りは解放
      for (int i = 0; i < count; i++) {
        // Keeps frames at even positions and recycles the rest: five decoded frames leave frames
        // 0, 2 and 4.
        if (i % 2 == 0) {
          animation.addFrame(bitmapDrawables.get(i), duration);
        } else {
          bitmapDrawables.get(i).getBitmap().recycle();
        }
      }
    }

    System.gc();

  }

  public static AnimationConfiguration load(ZipInputStream zis) {

    Map<String, byte[]> noSortedMap = new HashMap<String, byte[]>();

    List<String> fileNames = null;
    int duration = 0;

    // エントリをループ
    try {

      ZipEntry entry = null;
      while ((entry = zis.getNextEntry()) != null) {
        // 設定ファイルをロード
        String entryName = entry.getName();
        // Compared with the whole entry name, ignoring case; Properties.load reads only to the end
        // of this entry.
        if (ANIM_CONF_FILE_NAME.equalsIgnoreCase(entryName)) {
          Properties prop = new Properties();
          prop.load(zis);
          duration = Integer.valueOf(prop.getProperty(KEY_DURATION));
          fileNames = split(prop.getProperty(KEY_FILES));
        } else {
          // アニメ画像ファイルをロード
          if (!entry.isDirectory()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i = 0;
            // Copies the current entry byte by byte until the stream reports the end of the entry.
            while ((i = zis.read()) != -1) {
              baos.write(i);
            }
            noSortedMap.put(entry.getName(), baos.toByteArray());
          }
        }
      }

    } catch (Exception e) {
      // Any failure while reading, including a missing or non-numeric duration, makes load return
      // null; the constructor call below is outside this catch.
      return null;
    }

    return new AnimationConfiguration(noSortedMap, fileNames, duration, false);

  }

  public static AnimationConfiguration loadDefault() {

    // assets/animの中の全てをアニメ画像として読み込み
    List<String> names = AssetHelper.list(DEFAULT_ANIM_ASSET_DIR);

    if (!names.contains(ANIM_CONF_FILE_NAME)) {
      throw new RuntimeException("Not found animation configuration.");
    }

    // Every asset in the directory, anim.conf included, goes into the map; the png check filters
    // out the non-image files later.
    Map<String, byte[]> unsorted = new HashMap<String, byte[]>();
    for (String name : names) {
      unsorted.put(name,
                   AssetHelper.readAsByteArray(DEFAULT_ANIM_ASSET_DIR + File.separator + name));
    }

    // 設定ファイルをロード
    Properties prop = AssetHelper.readAsProperties(DEFAULT_ANIM_ASSET_DIR +
                                                   File.separator +
                                                   ANIM_CONF_FILE_NAME);
    int duration = Integer.valueOf(prop.getProperty(KEY_DURATION));
    List<String> fileNames = split(prop.getProperty(KEY_FILES));
    return new AnimationConfiguration(unsorted, fileNames, duration, true);

  }

  public boolean isDefault() {
    return isDefault;
  }

  /**
   * Splits on commas without trimming, so listed names must have no spaces around them;
   * String.split drops trailing empty entries.
   */
  private static List<String> split(String text) {
    String[] s = text.split(",");
    return new ArrayList<String>(Arrays.asList(s));
  }

  private static String getExtension(String fileName) {
    // Returns the text after the last dot, or else the whole name: frame.01.PNG gives PNG, and a
    // dotless name png gives png.
    int point = fileName.lastIndexOf(".");
    return point != -1 ? fileName.substring(point + 1) : fileName;
  }

}
