/*
 * Shows one of three panels from the viewer_reader_loading layout (loading, failure or timeout)
 * and reports taps to a single listener. Constructors pick a background style, init inflates the
 * layout and binds the child views, and setReaderLoadingStatus later recolors the overlay for that
 * style and switches panel visibility for the status. Style and status changes are posted to a
 * main-thread Handler, and the runnables read the fields when they run, so the latest values win.
 * Inside the loading panel, either a scaling image animation or a percentage progress bar is
 * visible.
 */
package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

import java.lang.ref.WeakReference;

public class ReaderLoadingView extends FrameLayout implements View.OnClickListener
{

    /**
     * Color schemes applied by the posted recolor step. NONE keeps the WHITE text colors but ends
     * with a transparent background.
     */
    public static enum ReaderLoadingViewBgStyle
    {
        NONE, WHITE, TRANSPARENT, EPUB_NIGHT_MODE, EPUB_PAPER_MODE,
    }

    /**
     * Identifies the tapped view; onClick passes it to the listener.
     */
    public static enum ReaderLoadingViewType
    {
        PRESS_VIEW, PRESS_BACK, PRESS_FAIL, PRESS_TIMEOUT,
    }

    /**
     * Panel to show. INIT and LOADING_NO_PROGRESS both show the scaling image and differ only in
     * their text, while LOADING shows the progress bar instead.
     */
    public static enum ReaderLoadingViewStatus
    {
        DISPLAY_INIT, DISPLAY_LOADING, DISPLAY_FAIL, DISPLAY_TIMED_OUT, DISPLAY_NONE, DISPLAY_LOADING_NO_PROGRESS,
    }

    public static interface ReaderLoadingViewListener
    {
        void press(ReaderLoadingViewType type);
    }

    /**
     * Only one listener is held; setting a new one replaces the old one.
     */
    protected ReaderLoadingViewListener mListener;

    protected AnimationSet animSet;

    /**
     * Null until setReaderLoadingStatus runs. It is read inside posted runnables, so if several
     * updates are queued, each one applies the latest status.
     */
    protected ReaderLoadingViewStatus mStatus;

    protected ReaderLoadingViewBgStyle mBgStyle = ReaderLoadingViewBgStyle.WHITE;

    /**
     * Bound to the main looper, so UI updates posted from any thread run on the UI thread.
     */
    protected Handler mHandler;

    /**
     * inflate with attachToRoot true returns the root it was given, so this field is this view
     * itself. Taps that no child consumes report PRESS_VIEW.
     */
    protected ViewGroup rootLayout;

    protected RelativeLayout loadingRootLayout;

    protected ImageView backBtn;

    protected View loadingLayout;

    protected View failLayout;

    protected View timedOutLayout;

    protected ImageView loadingImgV_b;

    protected ImageView loadingImgV;

    protected TextView loadText;

    protected ProgressBar progessbar;

    protected TextView progessbarText;

    protected TextView failText_1;

    protected TextView failText_2;

    protected TextView timoutText_1;

    protected TextView timoutText_2;

    protected boolean viewIsReady;

    /**
     * Weak, so the view does not keep the Context alive. String lookups are skipped once it has
     * been cleared.
     */
    protected WeakReference<Context> contextRef;

    public ReaderLoadingView(Context c, AttributeSet attrs, int defStyle)
    {
        super(c, attrs, defStyle);
        init(c);
    }

    public ReaderLoadingView(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        init(c);
    }

    public ReaderLoadingView(Context c)
    {
        super(c);
        init(c);

    }

    /**
     * Only an exact Color.TRANSPARENT selects the transparent style; any other color falls back to
     * WHITE.
     */
    public ReaderLoadingView(Context c, int backgroundColor)
    {
        super(c);
        if (backgroundColor == Color.TRANSPARENT) {
            mBgStyle = ReaderLoadingViewBgStyle.TRANSPARENT;
        } else {
            mBgStyle = ReaderLoadingViewBgStyle.WHITE;
        }
        init(c);
    }

    /**
     * Matches by exact, case-sensitive string, so an unrecognized or lowercase value becomes
     * WHITE. A null string makes the switch throw NullPointerException.
     */
    public ReaderLoadingView(Context c, String hex) {
        super(c);
        switch (hex) {
            case "#ECE1CB":
                mBgStyle = ReaderLoadingViewBgStyle.EPUB_PAPER_MODE;
                break;
            case "#252525":
                mBgStyle = ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE;
                break;
            case "#F4F4F4":
            default:
                mBgStyle = ReaderLoadingViewBgStyle.WHITE;
                break;
        }
        init(c);
    }

    /**
     * Runs after the constructor has chosen mBgStyle. It inflates the layout, binds the children
     * and registers this view as click listener for the four tappable views. Colors are not
     * applied here, so the chosen style becomes visible only once a style or status setter posts
     * its update.
     */
    private void init(Context context)
    {
        mHandler = new Handler(Looper.getMainLooper());
        rootLayout = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.viewer_reader_loading, this, true);

        contextRef = new WeakReference<Context>(context);

        loadingRootLayout = (RelativeLayout) findViewById(R.id.reader_loading_layout);
        backBtn = (ImageView) findViewById(R.id.reader_load_back);
        loadingLayout = findViewById(R.id.fragment_loading);
        failLayout = findViewById(R.id.fragment_loading_fail);
        timedOutLayout = findViewById(R.id.fragment_loading_timeout);
        loadingImgV_b = (ImageView) findViewById(R.id.reader_load_img_middle);
        loadingImgV = (ImageView) findViewById(R.id.reader_load_img);
        loadText = (TextView) findViewById(R.id.reader_load_text);
        progessbar = (ProgressBar) findViewById(R.id.reader_load_img_progressbar);
        progessbarText = (TextView) findViewById(R.id.reader_load_progress_text);
        failText_1 = (TextView) findViewById(R.id.reader_load_fail_txtV1);
        failText_2 = (TextView) findViewById(R.id.reader_load_fail_txtV2);
        timoutText_1 = (TextView) findViewById(R.id.reader_load_timeout_txtV1);
        timoutText_2 = (TextView) findViewById(R.id.reader_load_timeout_txtV2);

        backBtn.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        failLayout.setOnClickListener(this);
        timedOutLayout.setOnClickListener(this);

        // Reapplies a status that was already recorded. With none recorded, the panels keep the
        // layout's defaults.
        if (mStatus != null) {
            setReaderLoadingStatus(mStatus);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public void setReaderLoadingViewListener(ReaderLoadingViewListener l)
    {
        mListener = l;
    }

    /**
     * Sets the text directly on the calling thread; the posted status handler also calls this to
     * replace it.
     */
    public void setLoadingText(String text)
    {
        loadText.setText(text);
    }

    public void setLoadingText(int resId)
    {
        loadText.setText(resId);
    }

    public void setBackButtonVisibility(int visibility)
    {
        backBtn.setVisibility(visibility);
    }

    private void startLoadingAnimation() {
        // If an animation is already attached, animSet was built earlier and is restarted as it
        // is; otherwise a new set is built.
        if(null == loadingImgV_b.getAnimation()) {
            animSet = new AnimationSet(true);

            // Width stays the same while height scales from 1 to 0 about the top-left corner
            // (pivot 0,0 in pixels), then reverses, repeating without end.
            ScaleAnimation sa = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f);
            sa.setRepeatCount(Animation.INFINITE);
            sa.setRepeatMode(Animation.REVERSE);

            // A duration set on the AnimationSet is passed to its children, so each shrink or grow
            // half-cycle lasts 1000 ms.
            animSet.setDuration(1000);
            animSet.addAnimation(sa);
        }
        // Posted to the image so it starts on a later pass of the UI loop, after the caller's
        // runnable has finished setting visibilities.
        loadingImgV_b.post(new Runnable() {
            @Override
            public void run() {
                loadingImgV_b.startAnimation(animSet);
            }
        });
    }

    /**
     * Status changes never clear the animation, so callers stop it here.
     */
    public void stopLoadingAnimation() {
        loadingImgV_b.clearAnimation();
    }

    /**
     * Records the style and posts a recolor that reads mBgStyle and mStatus when it runs. Nothing
     * is posted if the root layout was not bound.
     */
    public void setReaderLoadingBgStyle(ReaderLoadingViewBgStyle style)
    {
        mBgStyle = style;
        if (loadingRootLayout != null)
            mHandler.post(new Runnable() {

                @Override
                public void run()
                {
                    if (mBgStyle == ReaderLoadingViewBgStyle.TRANSPARENT)
                    {
                        loadingRootLayout.setBackgroundColor(0xbf000000);
                        loadText.setTextColor(Color.WHITE);
                        failText_1.setTextColor(Color.WHITE);
                        failText_2.setTextColor(Color.WHITE);
                        timoutText_1.setTextColor(Color.WHITE);
                        timoutText_2.setTextColor(Color.WHITE);
                        progessbarText.setTextColor(Color.WHITE);
                        loadingImgV.setBackgroundResource(R.drawable.loading_garland_dark);
                    } else if (mBgStyle == ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE) {
                        loadingRootLayout.setBackgroundColor(Color.parseColor("#252525"));
                        loadText.setTextColor(Color.WHITE);
                        failText_1.setTextColor(Color.WHITE);
                        failText_2.setTextColor(Color.WHITE);
                        timoutText_1.setTextColor(Color.WHITE);
                        timoutText_2.setTextColor(Color.WHITE);
                        progessbarText.setTextColor(Color.WHITE);
                        loadingImgV.setBackgroundResource(R.drawable.loading_garland_darkgray);
                    } else if (mBgStyle == ReaderLoadingViewBgStyle.EPUB_PAPER_MODE) {
                        loadingRootLayout.setBackgroundColor(Color.parseColor("#ECE1CB"));
                        loadText.setTextColor(Color.parseColor("#615336"));
                        failText_1.setTextColor(Color.parseColor("#615336"));
                        failText_2.setTextColor(Color.parseColor("#615336"));
                        timoutText_1.setTextColor(Color.parseColor("#615336"));
                        timoutText_2.setTextColor(Color.parseColor("#615336"));
                        progessbarText.setTextColor(Color.parseColor("#615336"));
                        loadingImgV.setBackgroundResource(R.drawable.loading_garland_paper);
                    } else {
                        loadingRootLayout.setBackgroundColor(Color.WHITE);
                        loadText.setTextColor(Color.GRAY);
                        failText_1.setTextColor(Color.GRAY);
                        failText_2.setTextColor(Color.GRAY);
                        timoutText_1.setTextColor(Color.GRAY);
                        timoutText_2.setTextColor(Color.GRAY);
                        progessbarText.setTextColor(Color.BLACK);
                        loadingImgV.setBackgroundResource(R.drawable.loading_garland);
                    }
                    // Applied after the style branch, so DISPLAY_NONE or style NONE always ends
                    // with a transparent background while keeping that branch's text colors.
                    if (mStatus == ReaderLoadingViewStatus.DISPLAY_NONE || mBgStyle == ReaderLoadingViewBgStyle.NONE)
                    {
                        loadingRootLayout.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            });
    }

    /**
     * Resets both the bar and the label to 0 directly on the calling thread, unlike the posted
     * setters.
     */
    public void resetDownloadProgress()
    {
        progessbar.setProgress(0);
        progessbarText.setText(String.valueOf(0));
    }

    /**
     * Records the status and posts one runnable that first recolors for the style, as
     * setReaderLoadingBgStyle does, then switches panels. A null status makes the switch throw
     * NullPointerException when the runnable runs.
     */
    public void setReaderLoadingStatus(ReaderLoadingViewStatus status)
    {
        mStatus = status;
        if (loadingRootLayout != null)
            mHandler.post(new Runnable() {

                @Override
                public void run()
                {
                    if (mBgStyle == ReaderLoadingViewBgStyle.TRANSPARENT)
                    {
                        loadingRootLayout.setBackgroundColor(0xbf000000);
                        loadText.setTextColor(Color.WHITE);
                        failText_1.setTextColor(Color.WHITE);
                        failText_2.setTextColor(Color.WHITE);
                        timoutText_1.setTextColor(Color.WHITE);
                        timoutText_2.setTextColor(Color.WHITE);
                        progessbarText.setTextColor(Color.WHITE);
                        loadingImgV.setBackgroundResource(R.drawable.loading_garland_dark);
                    } else if (mBgStyle == ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE) {
                        loadingRootLayout.setBackgroundColor(Color.parseColor("#252525"));
                        loadText.setTextColor(Color.WHITE);
                        failText_1.setTextColor(Color.WHITE);
                        failText_2.setTextColor(Color.WHITE);
                        timoutText_1.setTextColor(Color.WHITE);
                        timoutText_2.setTextColor(Color.WHITE);
                        progessbarText.setTextColor(Color.WHITE);
                        loadingImgV.setBackgroundResource(R.drawable.loading_garland_darkgray);
                    } else if (mBgStyle == ReaderLoadingViewBgStyle.EPUB_PAPER_MODE) {
                        loadingRootLayout.setBackgroundColor(Color.parseColor("#ECE1CB"));
                        loadText.setTextColor(Color.parseColor("#615336"));
                        failText_1.setTextColor(Color.parseColor("#615336"));
                        failText_2.setTextColor(Color.parseColor("#615336"));
                        timoutText_1.setTextColor(Color.parseColor("#615336"));
                        timoutText_2.setTextColor(Color.parseColor("#615336"));
                        progessbarText.setTextColor(Color.parseColor("#615336"));
                        loadingImgV.setBackgroundResource(R.drawable.loading_garland_paper);
                    } else {
                        loadingRootLayout.setBackgroundColor(Color.WHITE);
                        loadText.setTextColor(Color.GRAY);
                        failText_1.setTextColor(Color.GRAY);
                        failText_2.setTextColor(Color.GRAY);
                        timoutText_1.setTextColor(Color.GRAY);
                        timoutText_2.setTextColor(Color.GRAY);
                        progessbarText.setTextColor(Color.BLACK);
                        loadingImgV.setBackgroundResource(R.drawable.loading_garland);
                    }
                    if (mStatus == ReaderLoadingViewStatus.DISPLAY_NONE || mBgStyle == ReaderLoadingViewBgStyle.NONE)
                    {
                        loadingRootLayout.setBackgroundColor(Color.TRANSPARENT);
                    }

                    // The three panels are set per status, so the last status posted decides which
                    // panel is visible.
                    switch (mStatus)
                    {

                        // The failure and timeout cases toggle only the panels. The image and
                        // progress bar keep the visibility set by the last loading status.
                        case DISPLAY_FAIL:
                            failLayout.setVisibility(View.VISIBLE);
                            timedOutLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            break;
                        // The scaling image replaces the progress bar, with the plain loading
                        // text.
                        case DISPLAY_INIT:
                            Log.d("ReaderLoadingView", "DISPLAY_INIT getAnimation: " + loadingImgV_b.getAnimation());

                            startLoadingAnimation();
                            loadingLayout.setVisibility(View.VISIBLE);
                            failLayout.setVisibility(View.GONE);
                            timedOutLayout.setVisibility(View.GONE);
                            loadingImgV_b.setVisibility(View.VISIBLE);
                            progessbar.setVisibility(View.GONE);
                            progessbarText.setVisibility(View.GONE);
                            // Text is replaced only while the context is reachable; otherwise the
                            // previous text stays.
                            if (contextRef.get() != null) {
                                setLoadingText(contextRef.get().getString(R.string.reader_loading_loading));
                            }
                            break;
                        case DISPLAY_TIMED_OUT:
                            timedOutLayout.setVisibility(View.VISIBLE);
                            failLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            break;
                        // Shows the progress bar and its percent label in place of the scaling
                        // image; setProgress fills them.
                        case DISPLAY_LOADING:
                            Log.d("ReaderLoadingView", "DISPLAY_LOADING");
                            loadingLayout.setVisibility(View.VISIBLE);
                            failLayout.setVisibility(View.GONE);
                            timedOutLayout.setVisibility(View.GONE);
                            loadingImgV_b.setVisibility(View.GONE);
                            progessbar.setVisibility(View.VISIBLE);
                            progessbarText.setVisibility(View.VISIBLE);
                            if (contextRef.get() != null) {
                                setLoadingText(contextRef.get().getString(R.string.reader_loading_loading));
                            }
                            break;
                        // Same layout as DISPLAY_INIT, but with the streaming text.
                        case DISPLAY_LOADING_NO_PROGRESS:
                            Log.d("ReaderLoadingView", "DISPLAY_NO_PROGRESS getAnimation: " + loadingImgV_b.getAnimation());
                            startLoadingAnimation();
                            loadingLayout.setVisibility(View.VISIBLE);
                            failLayout.setVisibility(View.GONE);
                            timedOutLayout.setVisibility(View.GONE);
                            loadingImgV_b.setVisibility(View.VISIBLE);
                            progessbar.setVisibility(View.GONE);
                            progessbarText.setVisibility(View.GONE);
                            if (contextRef.get() != null) {
                                setLoadingText(contextRef.get().getString(R.string.reader_loading_streaming));
                            }
                            break;
                        case DISPLAY_NONE:
                            failLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.GONE);
                            timedOutLayout.setVisibility(View.GONE);
                            progessbar.setVisibility(View.GONE);
                            progessbarText.setVisibility(View.GONE);
                            break;
                    }
                }
            });

    }

    @Override
    public void onClick(View v)
    {
        // Taps are ignored until a listener has been set.
        if (mListener == null)
        {
            return;
        }

        ReaderLoadingViewType t = null;
        // The press type is chosen by identity comparison against the bound views.
        if (v == rootLayout)
        {
            t = ReaderLoadingViewType.PRESS_VIEW;
        } else if (v == backBtn)
        {
            t = ReaderLoadingViewType.PRESS_BACK;
        } else if (v == failLayout)
        {
            t = ReaderLoadingViewType.PRESS_FAIL;
        } else if (v == timedOutLayout)
        {
            t = ReaderLoadingViewType.PRESS_TIMEOUT;
        }

        mListener.press(t);
    }

    /**
     * Values over 100 are clamped, so 130 shows 100 in both the bar and the label. Values below 0
     * are passed on unchanged. The synchronization covers only other callers of this method, and
     * the views are changed directly without posting.
     */
    public synchronized void setProgress(int pp)
    {
        int p = pp;
        if (p > 100)
        {
            p = 100;
        }

        progessbar.setProgress(p);
        progessbarText.setText(String.valueOf(p));
    }

    public int getProgress()
    {
        return progessbar.getProgress();
    }

    /**
     * Detaches the drawable callbacks of both images, so the drawables no longer call back into
     * this view.
     */
    public void recycle()
    {
        Drawable loadFloorDrawable = loadingImgV_b.getDrawable();
        if (null != loadFloorDrawable) {
            loadFloorDrawable.setCallback(null);
        }
        Drawable loadAnimDrawable = loadingImgV.getDrawable();
        if (null != loadAnimDrawable) {
            loadAnimDrawable.setCallback(null);
        }
    }
}
