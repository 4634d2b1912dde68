/*
 * Supplies the pages of an EPUB preview pager. Every position but one holds an
 * EPubPreviewPageFragment built from the listener's chapter data, and one end holds an
 * EPubPreviewLastPageFragmentV5. Which end that is depends on the reading direction: "rtl" for
 * book-life books, otherwise the book setting's vertical flag. Content fragments are cached per
 * position in an array that getItem fills and that destroyItem or clearAllPage empty, clearing
 * each fragment's web view. The last-page fragment is rebuilt on every getItem call.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity.NewEPubReaderListener;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewLastPageFragmentV5.EPubPreviewLastPageListenerV5;

import java.lang.ref.WeakReference;

public class EPubPreviewAdapter extends FragmentStatePagerAdapter {
	private boolean mIsDebug = false;

	// Parameter
	private WeakReference<Context> contextRef;
	private String mHtmlPath;
	private int mPageCount;
	private boolean mIsEPub3;
	private boolean mIsBookLife;
	private EPubPreviewListener mListener;

	// Fragment
	private EPubPreviewPageFragment[] mPageFragmentList;
	/**
	 * Holds only the most recent last-page fragment; it is never reused between getItem calls.
	 */
	private EPubPreviewLastPageFragmentV5 mLastPageFragment;
	private String mBookId;
	private String mDirection;
	private boolean mIsImportBook;
	private NewEPubReaderListener mReaderListener;

	private EPubPreviewLastPageListenerV5 mLastPageListener;
	private boolean mIsRecommendBookHaveReadLimit = false;

	public EPubPreviewAdapter(FragmentManager fm, Context context,
			String htmlPath, int pageCount, boolean isEPub3,
			boolean isImportBook, EPubPreviewListener listener,
			EPubPreviewLastPageListenerV5 lastPageListener,
			NewEPubReaderListener readerListener, String bookId,
			boolean isBookLife, String direction,
			boolean isRecommendBookHaveReadLimit) {
		super(fm);
		contextRef = new WeakReference<Context>(context);
		mHtmlPath = htmlPath;
		mPageCount = pageCount;
		mIsEPub3 = isEPub3;
		mListener = listener;
		mBookId = bookId;
		mDirection = direction;
		mIsDebug = false;
		mIsBookLife = isBookLife;
		mIsImportBook = isImportBook;
		mLastPageListener = lastPageListener;
		mReaderListener = readerListener;
		mIsRecommendBookHaveReadLimit = isRecommendBookHaveReadLimit;
		// The array has one slot per position, including the last-page position. That slot stays
		// null because getItem never stores into it.
		mPageFragmentList = new EPubPreviewPageFragment[mPageCount];
	}

	@Override
	public Fragment getItem(int position) {
		// Gives no fragment when there is no listener or when the weakly held context has been
		// collected.
		if ((mListener == null) || (contextRef.get() == null)) {
			return null;
		}
		boolean isLastPage = isLastPage(position);
		BookSetting bookSetting = mListener.getBookSettingData();
		// reverse is worked out the same way as in isLastPage, so the edge page always sits at the
		// opposite end from the last page. With 5 pages and reverse false, position 0 is the edge
		// page and 4 is the last page. With reverse true, 4 is the edge page and 0 is the last
		// page.
		boolean reverse;
		if (mIsBookLife) {
			reverse = mDirection.equalsIgnoreCase("rtl");
		} else {
			reverse = bookSetting.isVertical();
		}
		// rtl, the first page will be on the right side
		boolean isEdgePage = reverse ? (position + 1) >= mPageCount
				: (position == 0);

		if (!isLastPage) {
			EPubPreviewPageFragment pageFragment = mPageFragmentList[position];
			// A fragment is built only on the first request for a position. Later calls reuse the
			// cached one until destroyItem releases it.
			if (pageFragment == null) {

				pageFragment = EPubPreviewPageFragment.create(contextRef.get(),
						position, mIsEPub3, mIsImportBook, isEdgePage,
						mHtmlPath, mListener.getChapterData(position),
						mListener.getBookSettingData(), mReaderListener,
						mIsBookLife, mDirection,
						mIsRecommendBookHaveReadLimit);
				mPageFragmentList[position] = pageFragment;

			}
			return pageFragment;

		} else {
			// Each call makes a fresh last-page fragment and replaces the held reference.
			if (mLastPageFragment != null) {
				mLastPageFragment = null;
			}
			mLastPageFragment = EPubPreviewLastPageFragmentV5.create(
					contextRef.get(), mLastPageListener, mBookId);
			return mLastPageFragment;
		}
	}

	@Override
	public int getCount() {
		return mPageCount;
	}

	// Always recreate pages when the data set changes
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		// After the base class removes the item, the cached fragment's web view is cleared and its
		// slot emptied, so the next getItem for that position builds a new fragment.
		if (!isLastPage(position)) {
			EPubPreviewPageFragment pageFragment = mPageFragmentList[position];
			if (pageFragment != null) {
				pageFragment.clearWebView();
			}
			mPageFragmentList[position] = null;
		} else {
			mLastPageFragment = null;
		}
	}

	public void clearAllPage() {
		// Clears every cached web view, empties all slots and drops the last-page reference; only
		// the adapter's own references are released here.
		if (mPageFragmentList != null && mPageFragmentList.length > 0) {
			for (int i = 0; i < mPageFragmentList.length; i++) {
				EPubPreviewPageFragment pageFragment = mPageFragmentList[i];
				if (pageFragment != null) {
					pageFragment.clearWebView();
				}
				mLastPageFragment = null;
				mPageFragmentList[i] = null;

			}
		}
	}

	private boolean isLastPage(int position) {
		boolean isLastPage = false;
		// With no listener, every position counts as a content page.
		if (mListener != null) {
			BookSetting bookSetting = mListener.getBookSettingData();
			boolean reverse = false;
			if (mIsBookLife) {
				reverse = mDirection.equalsIgnoreCase("rtl");
			} else {
				reverse = bookSetting.isVertical();
			}
			// rtl, the first page will be on the right side
			isLastPage = reverse ? (position == 0) : ((position + 1) >= mPageCount);
		}
		return isLastPage;
	}

	private void showDeBugMsg(String msg) {
		if (mIsDebug) {
			Log.d("DeBug", msg);
		}
	}

	public interface EPubPreviewListener {
		NewEPubChapterData getChapterData(int position);

		BookSetting getBookSettingData();
	}

}
