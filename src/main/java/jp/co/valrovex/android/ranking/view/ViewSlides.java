/*
 * Shows a carousel of image slides in a ViewFlipper, with a header, an optional read-more link,
 * left and right arrows and a row of dot indicators. Slides are added one at a time through
 * addSlideItem. The arrows, horizontal swipes and an optional two-second timer all move through
 * showNext and showPrevious, which keep the page index and the highlighted dot in step. A tap on a
 * slide goes to the OnSlideClickListener. Header and read-more taps go through go and clickLink,
 * which choose among the web magazine screen, an in-app browser and an outside viewer. The timer
 * restarts after every manual move and stops when the view leaves its window.
 */
package jp.co.valrovex.android.ranking.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.WebMagazineListActivity;
import jp.co.valrovex.android.ranking.util.ImageLoader;
import jp.co.valrovex.android.ranking.util.Utils;

public class ViewSlides extends RelativeLayout {
    /**
     * Swipe distance in pixels, read from a dimension resource. It is static, so every instance's
     * init sets it and all instances share it.
     */
    private static float MOTION_MOVE;

    private ViewFlipper pager;
    private Timer timer;
    private PagerTimer timerTask;
    /**
     * Index of the slide on screen, from 0 to itemCount - 1, tracked here in step with the
     * flipper.
     */
    private int page;
    private int itemCount;
    private LinearLayout indicatorLayout;
    private Handler handler;
    /**
     * Stays false until startAutoPaging is called, and until then startTimer does nothing.
     */
    private boolean autoStart;
    private Context mContext;
    private LayoutInflater inflater;

    private OnSlideClickListener listener;

    public ViewSlides(Context context) {
        super(context);
        init(context);
    }

    public ViewSlides(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // get distance size
        MOTION_MOVE = getResources().getDimension(R.dimen.move_distance);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.layout_pager, null));

        pager = (ViewFlipper) findViewById(R.id.pager);

        page = 0;
        itemCount = 0;
        handler = new Handler();
        autoStart = false;

        indicatorLayout = (LinearLayout) findViewById(R.id.indicator_layout);

        // Stopping and then starting resets the two-second delay, so an automatic move does not
        // follow right after an arrow tap.
        findViewById(R.id.slide_left).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTimer();
                startTimer();
                showPrevious();
            }
        });
        findViewById(R.id.slide_right).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTimer();
                startTimer();
                showNext();
            }
        });
    }

    public void startAutoPaging() {
        autoStart = true;
        stopTimer();
        startTimer();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 画面に戻ったら自動ページングを再開する
        stopTimer();
        startTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Timer.cancel ends the timer's background thread.
        stopTimer();
        super.onDetachedFromWindow();
    }

    private boolean showNext() {
        pager.setOutAnimation(mContext, R.anim.move_out_left);
        pager.setInAnimation(mContext, R.anim.move_in_right);
        pager.showNext();
        page++;
        // Wraps to 0 after the last slide, in step with ViewFlipper, which also wraps.
        if (page == itemCount) {
            page = 0;
        }
        setIndicator();
        return true;
    }

    private boolean showPrevious() {
        pager.setOutAnimation(mContext, R.anim.move_out_right);
        pager.setInAnimation(mContext, R.anim.move_in_left);
        pager.showPrevious();
        page--;
        // Wraps from the first slide to the last; with three slides, 0 becomes 2.
        if (page == -1) {
            page = itemCount - 1;
        }
        setIndicator();
        return true;
    }

    public void addSlideItem(String imageUrl, String comment, final String url, int width) {
        itemCount++;

        View view = inflater.inflate(R.layout.list_item_pager, null);

        // Each slide gets its own touch listener holding its own swipe state.
        view.setOnTouchListener(new OnTouchListener() {
            private static final float MOVE_POINT = 5.0f;

            private float startX = -1f;
            private float startY = -1f;
            private PointF startPoint;
            private boolean keepTouching;
            private int motion_mode = 0;
            private static final int MOTION_MODE_RIGHT = 1;
            private static final int MOTION_MODE_LEFT = 2;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Where the finger lands decides the allowed swipe. On the right half only
                        // a swipe to the left goes to the next slide. On the left half only a
                        // swipe to the right goes back. Exactly at the middle neither is allowed.
                        if (event.getX() > getWidth() / 2) {
                            motion_mode = MOTION_MODE_RIGHT;
                        } else if (event.getX() < getWidth() / 2) {
                            motion_mode = MOTION_MODE_LEFT;
                        } else {
                            motion_mode = 0;
                        }
                        startX = event.getX();
                        startY = event.getY();
                        keepTouching = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Movement of more than 5 pixels in either direction counts as a drag.
                        // Only a release within 5 pixels of the down point counts as a tap and
                        // calls the listener.
                        if (Math.abs(startX - event.getX()) > MOVE_POINT || Math.abs(startY - event.getY()) > MOVE_POINT) {
                            if (keepTouching) {
                                keepTouching = false;
                                startX = -1f;
                                startY = -1f;
                                return true;
                            }
                            keepTouching = false;
                            startX = -1f;
                            startY = -1f;
                        } else {
                            if (url != null) {
                                // Reports the URL that addSlideItem was given for this slide.
                                listener.onSlideClick(url);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Vertical movement greater than MOTION_MOVE ends the handling of this
                        // move without turning the page.
                        if (Math.abs(startY - event.getY()) > MOTION_MOVE) {
                            break;
                        }
                        // keepTouching makes one drag turn the page at most once. The flag is
                        // reset on the next down or up.
                        if (keepTouching) {
                            break;
                        }
                        // The start points are -1 after an up, so a move stream without a new down
                        // takes its first move as the start.
                        if (startX == -1f) {
                            startX = event.getX();
                        }
                        if (startY == -1f) {
                            startY = event.getY();
                        }
                        if (motion_mode == MOTION_MODE_RIGHT) {
                            // 右半分をタッチしている場合
                            if (startX - event.getX() > MOTION_MOVE) {
                                keepTouching = true;
                                stopTimer();
                                startTimer();
                                // Returning true consumes the move, because showNext always
                                // returns true.
                                return ViewSlides.this.showNext();
                            }
                        } else if (motion_mode == MOTION_MODE_LEFT) {
                            // 左半分をタッチしている場合
                            if (event.getX() - startX > MOTION_MOVE) {
                                keepTouching = true;
                                stopTimer();
                                startTimer();
                                return ViewSlides.this.showPrevious();
                            }
                        }
                        break;
                }
                return false;
            }
        });

        if (imageUrl != null) {
            // The image is loaded only when a URL is given, and width is passed on to ImageLoader.
            new ImageLoader().load(imageUrl, (ImageView) view.findViewById(R.id.image), 3, width);
        }
        if (comment != null) {
            ((TextView) view.findViewById(R.id.comment)).setText(comment);
        }

        pager.addView(view);

        // Dots appear only from the second slide on. A single slide has none, and the second call
        // adds the first two dots together, so from then on the dot count equals itemCount.
        if (itemCount > 1) {
            TextView indicator = new TextView(mContext);
            indicator.setText(R.string.circle);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = (int)mContext.getResources().getDimension(R.dimen.indicator_margin);
            params.setMargins(margin, margin, margin, margin);
            // In the two-slide case the same params object is used for both dots.
            indicatorLayout.addView(indicator, params);
            if (itemCount == 2) {
                indicator = new TextView(mContext);
                indicator.setText(R.string.circle);
                indicatorLayout.addView(indicator, params);
                ((TextView)indicatorLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.font_dark));

                // The arrows are shown only once there are at least two slides.
                findViewById(R.id.slide_left).setVisibility(View.VISIBLE);
                findViewById(R.id.slide_right).setVisibility(View.VISIBLE);
                // border color will change when there are 2 or more sliding items
                findViewById(R.id.indicator_wrapper).setBackgroundResource(R.drawable.underline);
            }
        }
    }

    /**
     * Only the Timer is cleared. timerTask stays assigned, but its timer has been cancelled.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer() {
        if (autoStart) {
            timerTask = new PagerTimer();
            // A daemon timer that fires first after 2000 ms and then every 2000 ms; its ticks run
            // off the UI thread.
            timer = new Timer(true);
            timer.schedule(timerTask, 2000, 2000);
        }
    }

    /**
     * Highlights the dot at index page. For example, page 2 of 4 makes the third dot dark and the
     * others border-coloured.
     */
    private void setIndicator() {
        // set indicator position
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            TextView tv = (TextView) indicatorLayout.getChildAt(i);
            if (page == i) {
                tv.setTextColor(getResources().getColor(R.color.font_dark));
            } else {
                tv.setTextColor(getResources().getColor(R.color.border));
            }
        }
    }

    public void setHeaderImage(int id) {
        findViewById(R.id.pager_header_img).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.pager_header_img)).setImageResource(id);
    }

    public void setHeaderTitle(int id) {
        ((TextView) findViewById(R.id.pager_header_text)).setText(id);
        findViewById(R.id.pager_header).setVisibility(View.VISIBLE);
    }

    public void setHeaderTitle(String title) {
        ((TextView) findViewById(R.id.pager_header_text)).setText(title);
        findViewById(R.id.pager_header).setVisibility(View.VISIBLE);
    }

    /**
     * A header tap opens url through go, and the arrow shown here marks the header as a link.
     */
    public void setHeaderLink(final String url) {
        findViewById(R.id.pager_header).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                go(url);
            }

        });
        findViewById(R.id.pager_header_arrow).setVisibility(View.VISIBLE);
    }

    public void setMoreLink(final String url) {
        findViewById(R.id.readmore).setVisibility(View.VISIBLE);
        findViewById(R.id.readmore).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                go(url);
            }

        });
    }

    private void go(String url) {
        // Inside the web magazine list every link opens in an outside viewer. Elsewhere, one
        // app-scheme URL opens that list screen and all other URLs go through clickLink; url must
        // not be null here because equals is called on it.
        if (mContext instanceof WebMagazineListActivity) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            mContext.startActivity(intent);
        } else {
            if (url.equals("tsutayaapp://webmagazin/")) {
                Intent intent = new Intent(mContext,
                        WebMagazineListActivity.class);
                mContext.startActivity(intent);
            } else {
                clickLink(url);
            }
        }
    }

    public interface OnSlideClickListener {
        void onSlideClick(String url);
    }

    public void setOnSlideClickListener(OnSlideClickListener listener) {
        this.listener = listener;
    }

    /**
     * URLをクリックし, １．埋め込み２．別画面
     *
     * @param url
     *            クリック先URL
     */
    private void clickLink(String url) {
        // The order of checks matters. The WebView check comes first, then the book-domain check,
        // and only the remaining URLs go to an outside viewer. Book URLs get Utils.paramBook
        // appended.
        if (Utils.isLoadInWebView(url)) {
            Utils.openInappBrowers(mContext, url, false);
        } else {
            if (Utils.isDomainBook(url)) {
                url += Utils.paramBook;
                Utils.openInappBrowers(mContext, url, true);
            } else {
                // This host also gets Utils.paramBook appended, even though it opens outside the
                // app.
                if (url.contains("booklive.jp")) {
                    url += Utils.paramBook;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(intent);
            }
        }
    }

    private class PagerTimer extends TimerTask {
        @Override
        public void run() {
            // Ticks are skipped while the window is not visible, so a hidden carousel does not
            // advance. The move itself is posted to the UI thread because a TimerTask runs on the
            // timer's own thread.
            if (getWindowVisibility() == View.VISIBLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNext();
                    }
                });
            }
        }
    }
}
