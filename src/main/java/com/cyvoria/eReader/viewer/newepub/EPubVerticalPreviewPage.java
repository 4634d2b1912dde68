/*
 * Shows one page of an EPub preview as a vertical layout holding either a large image or a single
 * page image. The full constructor stores the book setting, listener, large image path and pager
 * before init runs, because init and initView read them to pick night mode and which content view
 * to build. With a non-empty large image path, the image goes into a subsampling view inside a
 * LargeImageScrollView. Otherwise an ImageView waits for showPageImage, which loads the file on
 * the main thread and retries on error. deletePageImage later removes that same file, and every
 * touch on the page goes to the listener.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.LargeImageScrollView;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Callback;

import java.io.File;

public class EPubVerticalPreviewPage extends LinearLayout {

    private Context ctx;
    private Handler mHandler;
    private ImageView mIvContentView;
    private String mPageImagePath;
    /**
     * Failed load attempts for the current image, reset to 0 after a success and after giving up.
     */
    private int mLoadErrorCount = 0;
    /**
     * Once true, showPageImage ignores further calls, so a page image is loaded at most once per
     * instance.
     */
    private boolean mIsLoadSuccess = false;
    private boolean mIsNightMode = false;
    private ProgressBar mPbLoadingView;
    private BookSetting mBookSettingData;
    private EPubVerticalPreviewAdapter.EPubVerticalPreviewPageListener mListener;
    private boolean mIsBookLife;
    private LargeImageScrollView mLargeImageScrollView;
    private SubsamplingScaleImageView mSubsamplingScaleImageView;
    /**
     * A non-null, non-empty value selects the large-image branch in initView. mIvContentView then
     * stays null and showPageImage has no effect.
     */
    private String mLargeImagePath;
    private PDFViewPager mViewPager;

    public EPubVerticalPreviewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EPubVerticalPreviewPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The fields are assigned before init because initView reads them. The two AttributeSet
     * constructors leave them null, so they always build the day-mode ImageView branch.
     */
    public EPubVerticalPreviewPage(Context context, BookSetting bookSettingData, EPubVerticalPreviewAdapter.EPubVerticalPreviewPageListener listener, boolean isBestLife, String largeImagePath, PDFViewPager viewPager) {
        super(context);
        mBookSettingData = bookSettingData;
        mListener = listener;
        mIsBookLife = isBestLife;
        mLargeImagePath = largeImagePath;
        mViewPager = viewPager;
        init(context);
    }

    private void init(Context context) {
        ctx = context;
        mIsLoadSuccess = false;

        // Night mode is on only when the background colour string equals "#252525" exactly. With a
        // null setting the page stays in day mode.
        if (mBookSettingData != null) {
            if (mBookSettingData.getBackgroundColor().equals("#252525")) {
                mIsNightMode = true;
            }
        }

        // Bound to the main looper, so the image load in showPageImage runs on the UI thread
        // whichever thread calls it.
        mHandler = new Handler(Looper.getMainLooper());
        initView();
    }

    private void initView() {

        ViewGroup.LayoutParams mainLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The scroll view wraps its width instead of matching the parent, letting it size to its
        // content.
        ViewGroup.LayoutParams mainLine = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams imgLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The image is inset by 80dp at top and bottom inside the scroll view.
        imgLayoutParams.topMargin = SystemManager.getInstance().convertDpToPixel(80.0F);
        imgLayoutParams.bottomMargin = SystemManager.getInstance().convertDpToPixel(80.0F);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        if (mIsNightMode) {
            setBackgroundColor(Color.parseColor("#252525"));
        } else {
            setBackgroundColor(Color.WHITE);
        }
        setLayoutParams(mainLayoutParams);

        //Loading view
        mPbLoadingView = new ProgressBar(ctx, null, android.R.attr.progressBarStyleSmall);
        mPbLoadingView.setVisibility(View.VISIBLE);
        addView(mPbLoadingView);

        mLargeImageScrollView = new LargeImageScrollView(ctx);
        if (mLargeImagePath != null && !mLargeImagePath.equals("")) {
            ImageSource imageSource = ImageSource.uri(mLargeImagePath);
            mSubsamplingScaleImageView = new SubsamplingScaleImageView(ctx);
            mSubsamplingScaleImageView.setImage(imageSource);
            mLargeImageScrollView.setParentPager(mViewPager);

            // After 100 ms the scroll view is asked to scroll to its right edge, so the image
            // starts out showing its right end.
            mLargeImageScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLargeImageScrollView.fullScroll(FOCUS_RIGHT);
                }
            }, 100);

            mLargeImageScrollView.addView(mSubsamplingScaleImageView, imgLayoutParams);
            addView(mLargeImageScrollView, mainLine);
            // No load callback is awaited in this branch, so the spinner is hidden at once.
            mPbLoadingView.setVisibility(GONE);
        } else {
            mIvContentView = new ImageView(ctx);
            if (mIsNightMode) {
                mIvContentView.setBackgroundColor(Color.parseColor("#252525"));
            } else if (mIsBookLife) {
                mIvContentView.setBackgroundColor(Color.WHITE);
                mLargeImageScrollView.setBackgroundColor(Color.WHITE);
            } else {
                mIvContentView.setBackgroundColor(Color.WHITE);
            }
            // The ImageView stays hidden behind the spinner until a load succeeds.
            mIvContentView.setVisibility(GONE);
            addView(mIvContentView, mainLayoutParams);
        }


        // Returning true consumes every touch on the page after passing it to the listener.
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                mListener.onPageTouchEvent(event);
                return true;
            }
        });

    }


    /**
     * Runs only for a non-null path, in the ImageView branch, while no load has succeeded. If the
     * file does not exist nothing happens and the spinner keeps showing.
     */
    public void showPageImage(String pageImagePath) {
        if (!mIsLoadSuccess && pageImagePath != null && mIvContentView != null) {
            mPageImagePath = pageImagePath;
            final File imageFile = new File(mPageImagePath);
            if (imageFile.exists()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // skipMemoryCache makes Picasso decode the file again instead of reusing a
                        // cached bitmap.
                        ShePicasso.getInstance().load(imageFile).skipMemoryCache().into(mIvContentView, new Callback() {
                            @Override
                            public void onSuccess() {
                                mIsLoadSuccess = true;
                                mIvContentView.setVisibility(VISIBLE);
                                mPbLoadingView.setVisibility(GONE);
                                mLoadErrorCount = 0;
                            }

                            @Override
                            public void onError() {
                                // The count is checked before it is incremented. Errors at counts
                                // 0 to 5 each trigger a retry, so one first attempt plus six
                                // retries makes seven loads in all, and the seventh error logs and
                                // resets.
                                if (mLoadErrorCount <= 5) {
                                    mLoadErrorCount++;
                                    showPageImage(mPageImagePath);
                                } else {
                                    showDeBugMsg("Page image is load error");
                                    mLoadErrorCount = 0;
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Deletes the file of the last path given to showPageImage. The delete result is ignored, and
     * the path and success flag are kept.
     */
    public void deletePageImage() {
        if (mPageImagePath != null) {
            File file = new File(mPageImagePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Works in both branches, because initView always creates the scroll view.
     */
    public void setLargeImageScrollViewListener(LargeImageScrollView.LargeImageScrollViewListener listener) {
        mLargeImageScrollView.setLargeImageScrollViewListener(listener);
    }

    private void showDeBugMsg(String msg) {
        Log.d("DeBug", msg);
    }

}
