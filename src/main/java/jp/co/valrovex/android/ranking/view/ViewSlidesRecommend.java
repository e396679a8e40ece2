/*
 * Builds a horizontally sliding recommendation carousel on top of a ViewFlipper, where each slide
 * is inflated from a ContentsMiddle by addSlideItem and a matching "more" link is kept in
 * listMoreLink at the same index. The page counter, the flipper, the indicator dots and the
 * more-link button are kept in step by showNext and showPrevious, which are driven by the arrow
 * buttons, by horizontal swipes caught in dispatchTouchEvent, and by a background Timer that posts
 * to the UI thread once startAutoPaging has been called. Link taps go through go and clickLink,
 * which pick between an in-app browser, an activity and an external viewer.
 */
package jp.co.valrovex.android.ranking.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.valrovex.android.ranking.R;
import jp.co.valrovex.android.ranking.WebMagazineListActivity;
import jp.co.valrovex.android.ranking.api.model.ContentsMiddle;
import jp.co.valrovex.android.ranking.util.ImageLoader;
import jp.co.valrovex.android.ranking.util.Utils;

public class ViewSlidesRecommend extends RelativeLayout {

    /**
     * Callback type accepted by setOnSlideClickListener; it is handed a URL string.
     */
    public interface OnSlideClickListener {
        void onSlideClick(String url);
    }

    private static final int MOTION_MODE_RIGHT = 1;
    private static final int MOTION_MODE_LEFT = 2;
    /**
     * Static but reassigned from a dimension resource in every init, so all instances share the
     * last value; it is the pixel threshold both for a horizontal swipe and for the vertical drift
     * that cancels one.
     */
    private static float MOTION_MOVE;
    private static final float MOVE_POINT = 5.0f;

    /**
     * Index of the visible slide, kept in 0..itemCount-1 and used both as the listMoreLink index
     * and as the indicator child index.
     */
    private int page;
    private int itemCount;
    /**
     * Set once a swipe has already paged during the current gesture, so later MOVE events are
     * ignored and the final UP is consumed.
     */
    private boolean keepTouching;
    /**
     * -1 marks that no gesture start has been recorded since the last ACTION_UP.
     */
    private float startX = -1;
    private float startY = -1;
    private PointF startPoint;
    private Handler handler;
    private Timer timer;
    /**
     * Which half of the view the touch began in; it stays 0 when the touch lands exactly on the
     * centre line, and then no swipe can page.
     */
    private int motion_mode = 0;

    private Context mContext;
    private LayoutInflater inflater;

    private ViewFlipper pager;
    private LinearLayout indicatorLayout;

    /**
     * One entry per slide in the order they were added, holding "" when a slide has no more link,
     * so index page always has an entry.
     */
    private ArrayList<String> listMoreLink;

    private OnSlideClickListener listener;

    /**
     * Runs on the Timer's own thread and only posts to handler, so showNext and its view changes
     * run on the thread that created handler in init; ticks are skipped while the window is not
     * visible.
     */
    private class PagerTimer extends TimerTask {
        @Override
        public void run() {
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

    private PagerTimer timerTask;

    private boolean autoStart;

    /**
     * Scales the downloaded bitmap to the width_uper dimension while keeping its aspect ratio,
     * e.g. a 400x300 source with a 200 px target gives ratio 0.75 and a 200x150 result.
     */
    private Transformation transformation = new Transformation() {

        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth = (int) mContext.getResources().getDimension(R.dimen.width_uper);

            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            double aspectRatio = (double) sourceHeight / (double) sourceWidth;
            int targetHeight = (int) (targetWidth * aspectRatio);
            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "transformation" + " desiredWidth";
        }
    };

    public ViewSlidesRecommend(Context context) {
        super(context);
        init(context);
    }

    public ViewSlidesRecommend(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The layout must be inflated and added before any findViewById call below, since every
     * looked-up view lives inside it.
     */
    private void init(Context context) {
        mContext = context;
        listMoreLink = new ArrayList<String>();
        MOTION_MOVE = getResources().getDimension(R.dimen.move_distance);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_pager_recommend, null);
        addView(view);

        pager = (ViewFlipper) findViewById(R.id.pager);
        page = 0;
        itemCount = 0;

        handler = new Handler();
        autoStart = false;
        indicatorLayout = (LinearLayout) findViewById(R.id.indicator_layout);

        // Both arrows stop and restart the timer before paging, so auto paging waits a full period
        // after a manual step instead of firing right after it.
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

    /**
     * Sets the flag startTimer checks; stopping first ensures only one timer is ever running for
     * this view.
     */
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
        // Cancelling here keeps timer ticks from posting page changes after the view has left the
        // window.
        stopTimer();
        super.onDetachedFromWindow();
    }

    /**
     * Advances the flipper and wraps the counter, e.g. with itemCount 3 and page 2 the increment
     * gives 3, which resets to 0 to match the flipper's own wrap; it always returns false and does
     * nothing when no slide has been added.
     */
    private boolean showNext() {
        if (listMoreLink != null && listMoreLink.size() != 0) {
            pager.setOutAnimation(mContext, R.anim.move_out_left);
            pager.setInAnimation(mContext, R.anim.move_in_right);
            pager.showNext();
            page++;
            if (page == itemCount)
                page = 0;
            // An empty entry hides the more-link button; otherwise a fresh listener is set that
            // reads page at tap time, so it follows whichever slide is then current.
            if (listMoreLink.get(page).equals("")) {
                findViewById(R.id.morelink).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.morelink).setVisibility(View.VISIBLE);
                findViewById(R.id.morelink).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        go(listMoreLink.get(page));
                    }
                });
            }
            setIndicator();
        }
        return false;
    }

    /**
     * Mirror of showNext: from page 0 the decrement gives -1, which wraps to itemCount-1, the last
     * slide.
     */
    private boolean showPrevious() {
        if (listMoreLink != null && listMoreLink.size() != 0) {
            pager.setOutAnimation(mContext, R.anim.move_out_right);
            pager.setInAnimation(mContext, R.anim.move_in_left);
            pager.showPrevious();
            page--;
            if (page == -1)
                page = itemCount - 1;
            if (listMoreLink.get(page).equals("")) {
                findViewById(R.id.morelink).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.morelink).setVisibility(View.VISIBLE);
                findViewById(R.id.morelink).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        go(listMoreLink.get(page));
                    }
                });
            }
            setIndicator();
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // With a width of 1000, x 700 is the right half and x 300 the left; getWidth()/2
                // is integer division.
                if (ev.getX() > getWidth() / 2) {
                    motion_mode = MOTION_MODE_RIGHT;
                } else if (ev.getX() < getWidth() / 2) {
                    motion_mode = MOTION_MODE_LEFT;
                } else {
                    motion_mode = 0;
                }
                startX = ev.getX();
                startY = ev.getY();
                keepTouching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Vertical drift beyond the threshold lets the gesture pass through as a scroll,
                // and keepTouching stops one gesture from paging more than once.
                if (Math.abs(startY - ev.getY()) > MOTION_MOVE || keepTouching) {
                    break;
                }
                // Falls back to the current point as the start when no ACTION_DOWN was recorded
                // since the last reset.
                if (startX == -1) {
                    startX = ev.getX();
                }
                if (startY == -1) {
                    startY = ev.getY();
                }

                if (motion_mode == MOTION_MODE_RIGHT) {
                    // For example, starting at x 700 and now at 640 with a threshold of 50, the 60
                    // px leftward move pages forward.
                    if (startX - ev.getX() > MOTION_MOVE) {
                        keepTouching = true;
                        stopTimer();
                        startTimer();
                        return showNext();
                    }
                } else if (motion_mode == MOTION_MODE_LEFT) {
                    if (ev.getX() - startX > MOTION_MOVE) {
                        keepTouching = true;
                        stopTimer();
                        startTimer();
                        return showPrevious();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a swipe has paged, the UP is swallowed so child views do not treat the
                // gesture as a click; either way the start point is reset to -1.
                if (keepTouching) {
                    keepTouching = false;
                    startX = -1;
                    startY = -1;
                    return true;
                }
                keepTouching = false;
                startX = -1;
                startY = -1;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Appends one slide; contentsMiddle.contentsUpper, its contentsType and
     * contentsMiddle.contentsLowers must be non-null, since they are dereferenced without checks,
     * and width is passed through to ImageLoader for the upper image.
     */
    public void addSlideItem(final ContentsMiddle contentsMiddle, int width) {
        itemCount++;
        View newView = inflater.inflate(R.layout.list_item_pager_recommend, null);
        if (contentsMiddle.title != null)
            ((TextView) newView.findViewById(R.id.pager_header).findViewById(R.id.pager_header_text))
                    .setText(contentsMiddle.title);
        // The header arrow and click handler are only set when linkUrl is present and non-empty.
        if (null != contentsMiddle.linkUrl && !contentsMiddle.linkUrl.equals("")) {
            newView.findViewById(R.id.pager_header).findViewById(R.id.pager_header_arrow)
                    .setVisibility(View.VISIBLE);
            newView.findViewById(R.id.pager_header).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickLink(contentsMiddle.linkUrl);
                }
            });
        }
        // A placeholder "" keeps listMoreLink the same length as the flipper's children so page
        // indexes both.
        if (contentsMiddle.moreLinkUrl == null || contentsMiddle.moreLinkUrl.equals("")) {
            listMoreLink.add("");
        } else {
            listMoreLink.add(contentsMiddle.moreLinkUrl);
        }

        // init the uper
        final ContentsMiddle.ContentsUpper contentsUpper = contentsMiddle.contentsUpper;
        RelativeLayout contentUperLayout;
        // Type "1" uses the uper1 block with ImageLoader, type "2" uses uper2 with a
        // Picasso-loaded thumbnail, and any other value uses uper2 with the thumbnail hidden.
        if (contentsMiddle.contentsUpper.contentsType.equals("1")) {
            contentUperLayout = (RelativeLayout) newView.findViewById(R.id.uper1);
            newView.findViewById(R.id.uper2).setVisibility(View.GONE);
            contentUperLayout.setVisibility(View.VISIBLE);
            if (contentsUpper.imageUrl != null)
                new ImageLoader().load(contentsUpper.imageUrl, (ImageView) contentUperLayout.findViewById(R.id.image), 3, width);
            if (contentsUpper.text != null)
                ((TextView) contentUperLayout.findViewById(R.id.comment)).setText(contentsUpper.text);
            if (contentsUpper.title != null)
                ((TextView) contentUperLayout.findViewById(R.id.title_banner))
                        .setText(contentsUpper.title);
        } else if (contentsUpper.contentsType.equals("2")) {
            newView.findViewById(R.id.uper1).setVisibility(View.GONE);
            newView.findViewById(R.id.uper2).setVisibility(View.VISIBLE);
            contentUperLayout = (RelativeLayout) newView.findViewById(R.id.uper2);
            if (contentsUpper.imageUrl != null) {
                contentUperLayout.findViewById(R.id.thumbnail_img_uper)
                        .setVisibility(View.VISIBLE);
                // The placeholder shows until the download finishes, and the image is then resized
                // through transformation above.
                Picasso.with(mContext).load(contentsUpper.imageUrl)
                        .placeholder(R.drawable.no_image1)
                        .transform(transformation)
                        .into((ImageView) contentUperLayout.findViewById(R.id.thumbnail_img_uper));
            }
            if (contentsUpper.text != null)
                ((TextView) contentUperLayout.findViewById(R.id.text)).setText(contentsUpper.text);
            if (contentsUpper.title != null)
                ((TextView) contentUperLayout.findViewById(R.id.title)).setText(contentsUpper.title);
        } else {
            newView.findViewById(R.id.uper1).setVisibility(View.GONE);
            newView.findViewById(R.id.uper2).setVisibility(View.VISIBLE);
            contentUperLayout = (RelativeLayout) newView.findViewById(R.id.uper2);
            contentUperLayout.findViewById(R.id.thumbnail_img_uper)
                    .setVisibility(View.GONE);
            if (contentsUpper.text != null)
                ((TextView) contentUperLayout.findViewById(R.id.text)).setText(contentsUpper.text);
            if (contentsUpper.title != null)
                ((TextView) contentUperLayout.findViewById(R.id.title)).setText(contentsUpper.title);
        }

        if (contentsUpper.linkUrl != null && !contentsUpper.linkUrl.equals("")) {
            contentUperLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickLink(contentsUpper.linkUrl);
                }
            });
        }

        // init the lower list
        {
            final ArrayList<ContentsMiddle.ContentsLower> contentsLowers = contentsMiddle.contentsLowers;
            ArrayList<RelativeLayout> layoutLower = new ArrayList<RelativeLayout>();
            layoutLower.add((RelativeLayout) newView.findViewById(R.id.item1));
            layoutLower.add((RelativeLayout) newView.findViewById(R.id.item2));
            layoutLower.add((RelativeLayout) newView.findViewById(R.id.item3));
            // At most three lower entries are shown, one per fixed layout slot; extra entries are
            // ignored, and unused slots keep the visibility the layout gives them.
            for (int i = 0; i < contentsLowers.size(); i++) {
                if (i >= layoutLower.size()) {
                    break;
                }
                layoutLower.get(i).setVisibility(View.VISIBLE);
                ((TextView) layoutLower.get(i).findViewById(R.id.list_item1_text1)).setText(contentsLowers.get(i).title);
                ((TextView) layoutLower.get(i).findViewById(R.id.list_item1_text2)).setText(contentsLowers.get(i).text);
                if (contentsLowers.get(i).imageUrl != null) {
                    layoutLower.get(i).findViewById(R.id.thumbnail_img).setVisibility(View.VISIBLE);
                    new ImageLoader().load(contentsLowers.get(i).imageUrl,
                            (ImageView) layoutLower.get(i).findViewById(R.id.thumbnail_img), 1, 60);
                }
                if (contentsLowers.get(i).linkUrl != null && !contentsLowers.get(i).linkUrl.equals("")) {
                    // The loop index is copied into a final local because the anonymous listener
                    // can only capture effectively final values.
                    final int index = i;
                    layoutLower.get(i).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickLink(contentsLowers.get(index).linkUrl);
                        }
                    });
                }
            }
        }

        // Slides join the flipper in call order, which is the order page counts through.
        pager.addView(newView);

        findViewById(R.id.slide_left).setVisibility(VISIBLE);
        findViewById(R.id.slide_right).setVisibility(VISIBLE);

        // No dot is made for the first slide; when the second arrives, two dots are added, so from
        // then on there is one dot per slide.
        if (itemCount > 1) {
            TextView newIndicator = new TextView(mContext);
            newIndicator.setText(R.string.circle);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = (int) mContext.getResources().getDimension(R.dimen.indicator_margin);
            params.setMargins(margin, margin, margin, margin);
            indicatorLayout.addView(newIndicator, params);

            // The first dot is coloured as current because page is still 0 at this point.
            if (itemCount == 2) {
                newIndicator = new TextView(mContext);
                newIndicator.setText(R.string.circle);
                indicatorLayout.addView(newIndicator, params);
                ((TextView) indicatorLayout.getChildAt(0)).setTextColor(getResources().getColor(R.color.font_dark));
                findViewById(R.id.slide_left).setVisibility(VISIBLE);
                findViewById(R.id.slide_right).setVisibility(VISIBLE);
                findViewById(R.id.indicator_wrapper).setBackgroundResource(R.drawable.underline);
            }
        }
    }

    /**
     * Timer.cancel discards its scheduled task, and nulling the field lets startTimer build a
     * fresh Timer, since a cancelled one cannot be reused.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Does nothing until startAutoPaging has set autoStart; the daemon timer fires first after
     * 6000 ms and then every 6000 ms.
     */
    private void startTimer() {
        if (autoStart) {
            timerTask = new PagerTimer();
            timer = new Timer(true);
            timer.schedule(timerTask, 6000, 6000);
        }
    }

    /**
     * Dot i stands for slide i, so exactly the dot at page gets the dark colour and the rest get
     * the border colour.
     */
    private void setIndicator() {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            TextView indicator = (TextView) indicatorLayout.getChildAt(i);
            if (page == i) {
                indicator.setTextColor(getResources().getColor(R.color.font_dark));
            } else {
                indicator.setTextColor(getResources().getColor(R.color.border));
            }
        }
    }

    public void setHeaderImage(int resId) {
        findViewById(R.id.pager_header_img).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.pager_header_img)).setImageResource(resId);
    }

    public void setHeaderTitle(int resId) {
        ((TextView) findViewById(R.id.pager_header_text)).setText(resId);
        findViewById(R.id.pager_header).setVisibility(View.VISIBLE);
    }

    public void setHeaderTitle(String text) {
        ((TextView) findViewById(R.id.pager_header_text)).setText(text);
        findViewById(R.id.pager_header).setVisibility(View.VISIBLE);
    }

    /**
     * Header taps go through go, so they follow the same routing as the more link.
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

    public void setMoreLink(String url) {
    }

    /**
     * Inside WebMagazineListActivity every URL opens through ACTION_VIEW; elsewhere the one exact
     * URL string compared here opens WebMagazineListActivity, and all other URLs fall through to
     * clickLink.
     */
    private void go(String url) {
        if (mContext instanceof WebMagazineListActivity) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
        } else if (url.equals("tsutayaapp://webmagazin/")) {
            Intent intent = new Intent(mContext, WebMagazineListActivity.class);
            mContext.startActivity(intent);
        } else {
            clickLink(url);
        }
    }

    public void setOnSlideClickListener(OnSlideClickListener listener) {
        this.listener = listener;
    }

    /**
     * URLs that Utils marks for web view open in the in-app browser with false; book-domain URLs
     * get Utils.paramBook appended and open there with true; any other URL opens through
     * ACTION_VIEW, with paramBook appended when it contains the host substring checked below.
     */
    private void clickLink(String url) {
        if (Utils.isLoadInWebView(url)) {
            Utils.openInappBrowers(mContext, url, false);
        } else if (Utils.isDomainBook(url)) {
            Utils.openInappBrowers(mContext, url + Utils.paramBook, true);
        } else {
            if (url.contains("booklive.jp")) {
                url = url + Utils.paramBook;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
        }
    }
}
