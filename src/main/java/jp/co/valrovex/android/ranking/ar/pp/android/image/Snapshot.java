/*
 * Turns camera JPEG bytes into a 240x240 grayscale JPEG in the app's files directory. It decodes
 * the bytes, crops a centered square sized by the display's aspect ratio, rotates it 90 degrees on
 * portrait displays, scales it to fit and removes the color. It then compresses the result at
 * quality 80. Each intermediate bitmap is recycled as soon as the next one is built, to limit peak
 * memory.
 */
package jp.co.valrovex.android.ranking.ar.pp.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.FileOutputStream;

import jp.co.valrovex.android.ranking.ar.pp.android.util.FileHelper;

public class Snapshot {

  private static final String SNAPSHOT_FILE_NAME = "snapshot.jpg";
  private static final int SNAPSHOT_WIDTH = 240;
  private static final int SNAPSHOT_HEIGHT = 240;
  private static final int SNAPSHOT_JPEG_QUALITY = 80;

  /**
   * Static and set by every constructor, so getSnapshotPath returns null until a Snapshot has been
   * created.
   */
  private static String mSnapshotPath;

  private int mDisplayWidth;
  private int mDisplyaHeight;

  public Snapshot(Context context, int displayWidth, int displayHeight) {

    mDisplayWidth = displayWidth;
    mDisplyaHeight = displayHeight;
    mSnapshotPath = context.getFilesDir().getAbsolutePath() + "/" + SNAPSHOT_FILE_NAME;

  }

  public static String getSnapshotPath() {
    return mSnapshotPath;
  }

  public boolean createSnapshot(byte[] jpegData) {

    // TODO: 最適な解像度を再検討

    BitmapFactory.Options options;
    Bitmap original;
    Bitmap cropped;
    Bitmap resized;
    Bitmap snapshot;
    int size;

    options = new BitmapFactory.Options();
    options.inPurgeable = true;
    System.gc();
    original = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);

    // 画面いっぱいにクロップ
    Matrix matrix = new Matrix();
    if (mDisplayWidth > mDisplyaHeight) {
      // Square side in source pixels for the display's aspect ratio: a 1280x720 display with a
      // 1600x1200 image gives 720*1600/1280 = 900.
      size = mDisplyaHeight * original.getWidth() / mDisplayWidth;
    } else {
      size = Math.round(mDisplayWidth * original.getWidth() / mDisplyaHeight);
      matrix.postRotate(90); // 縦長画面の場合は90度回転
    }

    // safe routine!!
    int cropSize;
    // Clamps the square to the image: with size 900 on a 1600x1200 image, cropSize stays 900 and
    // the crop starts at x 350, y 150.
    cropSize = Math.min(size, original.getHeight());
    cropSize = Math.min(cropSize, original.getWidth());
    int posX = (original.getWidth() - cropSize) / 2;
    int posY = (original.getHeight() - cropSize) / 2;
    cropped = Bitmap.createBitmap(original,
                                  posX,
                                  posY,
                                  cropSize,
                                  cropSize,
                                  matrix,
                                  true);

    // Recycled only after the crop exists, since createBitmap reads from it.
    original.recycle();
    original = null;

    // SNAPSHOT_WIDTH x SNAPSHOT_HEIGHTにリサイズ
    matrix.reset();
    // Uniform scale so the square fits 240x240: a 900x900 crop gives 240/900, about 0.267.
    final float scale = Math.min((float) SNAPSHOT_WIDTH / cropped.getWidth(),
                                 (float) SNAPSHOT_HEIGHT / cropped.getHeight());
    matrix.postScale(scale, scale);
    resized = Bitmap.createBitmap(cropped,
                                  0,
                                  0,
                                  cropped.getWidth(),
                                  cropped.getHeight(),
                                  matrix,
                                  true);

    cropped.recycle();
    cropped = null;

    // グレースケールに変換
    snapshot = toGrayScaleBitmap(resized);

    resized.recycle();
    resized = null;

    // jpegにエンコード
    FileOutputStream fos = null;
    // Stays false if opening the file or compressing throws; the exception is printed and the
    // stream is still closed.
    boolean createSuccess = false;
    try {
      fos = new FileOutputStream(mSnapshotPath);
      createSuccess = snapshot.compress(Bitmap.CompressFormat.JPEG, SNAPSHOT_JPEG_QUALITY, fos);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      FileHelper.closeQuietly(fos);
    }

    snapshot.recycle();
    snapshot = null;
    System.gc();

    return createSuccess;

  }

  /**
   * Draws the source onto a new RGB_565 bitmap with saturation 0 and leaves the source for the
   * caller to recycle.
   */
  private Bitmap toGrayScaleBitmap(Bitmap source) {

    Bitmap b = Bitmap.createBitmap(source.getWidth(),
                                   source.getHeight(),
                                   Bitmap.Config.RGB_565);
    Canvas c = new Canvas(b);
    Paint paint = new Paint();
    ColorMatrix colorMatrix = new ColorMatrix();
    colorMatrix.setSaturation(0);
    ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
    paint.setColorFilter(colorMatrixFilter);
    c.drawBitmap(source, 0, 0, paint);
    return b;

  }

}
