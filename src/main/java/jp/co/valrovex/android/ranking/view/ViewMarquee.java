/*
 * Draws one line of text that scrolls left across the view, with a second copy following it so the
 * line wraps around without a gap. setText measures the text against the display width and places
 * both copies. startMarquee starts a background loop that posts a 5-pixel shift to the UI thread
 * every 100 ms, and stopMarquee ends that loop through its keep flag. The positions x1 and x2 are
 * changed only on the UI thread, where onDraw reads them.
 */
package jp.co.valrovex.android.ranking.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * マーキーTextView
 *
 */
public class ViewMarquee extends View {

    /** 流す文字列 */
    private String mText = "aaaa";
    /** 描画オブジェクト */
    private Paint mPaint = new Paint();
    /**
     * Decides whether the loop in startMarquee runs at all. setText always leaves it true, so
     * setText has to be called before startMarquee for the text to scroll.
     */
    boolean isLong = false;

    private ViewThread mThread;
    /**
     * Left edges of the two text copies; x2 starts one text width to the right of x1.
     */
    private int x1 = 0;
    private int x2 = 0;
    /**
     * Text baseline: the top padding plus the height of the font's ascent, set in setText.
     */
    private int y;


    public ViewMarquee(Context context) {
        super(context);
        init(context);
    }

    public ViewMarquee(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewMarquee(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mPaint = new Paint();
        mPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
        // TODO: 文字サイズはタイトルと合わせる
        mPaint.setTextSize(20);
        mPaint.setAntiAlias(true);
    }

    public void startMarquee() {
        // 前のスレッドは止めてから付け替える
        stopMarquee();
        // The Handler is created on the calling thread, so startMarquee has to run on a thread
        // with a Looper, normally the UI thread, for the posted updates to reach that thread.
        final Handler handler = new Handler();
        mThread = new ViewThread() {
            // Starts false, so the thread created below exits at once unless startThread was
            // called before it runs.
            private boolean keep = false;
            @Override
            public void startThread() {
                keep = true;
            }

            @Override
            public void stopThread() {
                keep = false;
            }

            @Override
            public void run() {
                // Each pass of the loop posts one update. The loop and its sleep run on the worker
                // thread, and the update itself runs on the UI thread.
                while (keep) {
                    // UI スレッドで View の更新を行う
                    Runnable updater = new Runnable() {
                        public void run() {
                            // TODO x1 等の処理がここで必要か検討
                            x1 -= 5;
                            x2 -= 5;
                            final int width = getTextWidth();
                            // 左端を越えたら右側に付け替える.
                            if (x1 + width < 0) {
                                x1 = x2 + width;
                            }
                            if (x2 + width < 0) {
                                x2 = x1 + width;
                            }
                            invalidate();
                        }
                    };
                    handler.post(updater);
                    try {
                        // The 100 ms sleep sets the speed: 5 pixels per step is about 50 pixels
                        // per second.
                        Thread.sleep(100);
                    } catch (Exception e) {
                        // nop
                    }
                }
            }
        };
        // Set before the Thread starts, so the loop sees keep as true on its first check.
        if (isLong) {
            mThread.startThread();
        }
        Thread thread = new Thread(mThread);
        thread.start();
    }

    public void stopMarquee() {
        if (mThread != null) {
            mThread.stopThread();
        }
    }

    public void setText(String str) {
        mText = str;
        // Text already wider than the display is used as it is. Shorter text is doubled with a
        // two-space gap until it is wider, so "ab" becomes "ab  ab" and then "ab  ab  ab  ab".
        if (getTextWidth() > getWindowWidth()) {
            isLong = true;
        } else {
            while (getTextWidth() <= getWindowWidth()) {
                mText = mText + "  " + mText;
            }
            isLong = true;
        }
        requestLayout();
        invalidate();
        // The positions start over on every setText, using the width of the text after any
        // lengthening.
        x1 = 0;
        x2 = x1 + getTextWidth();
        y = getPaddingTop() - (int)mPaint.ascent();
    }

    public void setTextSize(int size) {
        // size is a dimension resource id that is converted to pixels. The positions and y stay as
        // they are until the next setText.
        mPaint.setTextSize(getResources().getDimension(size));
    }

    /**
     * テキストの幅を取得.
     *
     * @return 幅
     */
    private int getTextWidth() {
        return (int) mPaint.measureText(mText);
    }

    /**
     * Windowの幅を取得.
     *
     * @return 幅
     */
    @TargetApi(13)
    private int getWindowWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        int width = 0;
        // Display.getSize exists from API 13, and older devices use getWidth instead.
        if (Build.VERSION.SDK_INT >= 13) {
            Point p = new Point();
            disp.getSize(p);
            width = p.x;
        } else {
            width = disp.getWidth();
        }
        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawText(mText, x1, y, mPaint);
        // Because setText lengthens short text, this holds after setText unless the text size is
        // later made smaller.
        if (getTextWidth() > getWindowWidth()) {
            // テキストが画面幅より長いときのみ2つ目のtextも描画
            canvas.drawText(mText, x2, y, mPaint);
        }
    }

    /**
     * A Runnable that can be told to start or stop its loop. startThread has to come before the
     * thread runs.
     */
    private interface ViewThread extends Runnable{
        void startThread();
        void stopThread();
    }
}
