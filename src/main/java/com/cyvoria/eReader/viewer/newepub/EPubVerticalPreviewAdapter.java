/*
 * Supplies vertical preview pages to a PDFViewPager by creating EPubVerticalPreviewPage views
 * lazily and caching each in a fixed array indexed by position. instantiateItem fetches or creates
 * a page through getPage and adds it to the container. destroyItem removes the page, deletes its
 * image and clears its slot. The view pager and the large-image listener are copied into each page
 * only when it is created, so they must be set before pages are instantiated.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.view.LargeImageScrollView;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;

public class EPubVerticalPreviewAdapter extends PagerAdapter {
    private Context ctx;
    private boolean mIsBookLife = false;
    private int mPageCount;
    private LargeImageScrollView.LargeImageScrollViewListener mLargeImageScrollViewListener;
    private EPubVerticalPreviewPage[] mPageList;
    private BookSetting mBookSettingData;
    private EPubVerticalPreviewPageListener mListener;
    private PDFViewPager mViewPager;


    private String mLargeImage;
    private String mDirection = "ltr";

    public interface EPubVerticalPreviewPageListener {
        void onPageTouchEvent(MotionEvent event);
    }

    /**
     * isBookLife is unboxed into a primitive and must not be null; the array is sized from
     * pageCount here and never resized.
     */
    public EPubVerticalPreviewAdapter(Context context, int pageCount, BookSetting setting, EPubVerticalPreviewPageListener listener,
                                      Boolean isBookLife, String currentPosition, String direction) {
        ctx = context;
        mPageCount = pageCount;
        mListener = listener;
        mIsBookLife = isBookLife;
        mLargeImage = currentPosition;
        mDirection = direction;
        mPageList = new EPubVerticalPreviewPage[mPageCount];
        mBookSettingData = setting;
    }

    public void setViewPager(PDFViewPager target) {
        mViewPager = target;
    }

    public void setLargeImageScrollViewListener(LargeImageScrollView.LargeImageScrollViewListener listener) {
        mLargeImageScrollViewListener = listener;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages serve as their own keys because instantiateItem returns the page view itself.
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        EPubVerticalPreviewPage pageLayout = getPage(position);
        collection.addView(pageLayout);

        return pageLayout;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Does nothing for an empty slot; otherwise the page's image is deleted before the slot is
        // cleared so a later getPage builds a fresh page.
        EPubVerticalPreviewPage pageLayout = mPageList[position];
        if (pageLayout != null) {
            container.removeView(pageLayout);
            mPageList[position].deletePageImage();
            mPageList[position] = null;
        }

    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    public EPubVerticalPreviewPage getPage(int position) {

        EPubVerticalPreviewPage layout = null;
        // Positions outside 0 to pageCount minus 1 return null; with five pages, position 5 gives
        // null.
        if (position >= 0 && position < mPageCount) {
            if (mPageList[position] == null) {

                // The page receives the current view pager and large-image position, and the
                // listener is set right after creation.
                layout = new EPubVerticalPreviewPage(ctx, mBookSettingData, mListener, mIsBookLife, mLargeImage, mViewPager);
                layout.setLargeImageScrollViewListener(mLargeImageScrollViewListener);

                mPageList[position] = layout;
            } else {
                layout = mPageList[position];
            }
        }
        return layout;
    }

    /**
     * Only drops the cached references; unlike destroyItem it neither removes the views from their
     * container nor deletes their images.
     */
    public void clearAllPage() {
        if (mPageCount > 0) {
            for (int i = 0; i < mPageCount; i++) {
                if (mPageList[i] != null) {
                    mPageList[i] = null;
                }
            }

        }
    }

    private void showDeBugMsg(final String message) {
        Log.d("DeBug", message);
    }
}
