/*
 * Supplies a ViewPager with one PreviewSlidePageFragment for each URL in a list, optionally in
 * reverse order so that the last URL comes first. getItem maps the pager position to a list index,
 * then builds and caches one fragment per position. destroyItem empties that cache slot, so the
 * page is built again when it returns. The background color and the extend-view flag are read only
 * when a fragment is created.
 */
package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Slides View Adapter
 *
 *
 */
public class PreviewSlidePagerAdapter extends FragmentStatePagerAdapter {
	private WeakReference<Context> contextRef;

	private int maxSize;
	private List<String> dataList;
	/**
	 * Cache keyed by pager position, not by list index. It is sized once from the list, so its
	 * length always equals getCount.
	 */
	private PreviewSlidePageFragment[] fragmentList;
	private boolean isRightDirection;
	private int bgColor = 0x0;
	private int loadingBgColor = Color.WHITE;
	private boolean isOpenExtendView;

	public PreviewSlidePagerAdapter(FragmentManager fm, Context context,
			List<String> dataList, boolean isRightDir) {
		super(fm);

		this.contextRef = new WeakReference<Context>(context);
		this.maxSize = dataList.size();
		this.dataList = dataList;
		this.isRightDirection = isRightDir;
		this.fragmentList = new PreviewSlidePageFragment[maxSize];
	}

	public PreviewSlidePagerAdapter(FragmentManager fm, Context context,
			List<String> dataList, boolean isRightDir, int loadingBgColor) {
		super(fm);

		this.contextRef = new WeakReference<Context>(context);
		this.maxSize = dataList.size();
		this.dataList = dataList;
		this.isRightDirection = isRightDir;
		this.loadingBgColor = loadingBgColor;
		this.fragmentList = new PreviewSlidePageFragment[maxSize];
	}

	public Fragment getItem(int position) {
		PreviewSlidePageFragment fragment = null;
		String url = "";
		int newPosition = 0;
		// If the context has been garbage-collected, no fragment is built and null is returned.
		if (contextRef != null && contextRef.get() != null) {
			if (position < 0 || position >= maxSize) {
				return null;
			} else if (isRightDirection) {
				newPosition = position;
			} else {
				// Reverse mapping: with 5 URLs, position 0 reads index 4 and position 4 reads
				// index 0.
				newPosition = maxSize - position - 1;
			}

			url = dataList.get(newPosition);

			fragment = fragmentList[position];

			if (null == fragment) {
				fragment = PreviewSlidePageFragment.create(this.contextRef.get(), url,
						this.bgColor, this.loadingBgColor, this.isOpenExtendView);
				fragmentList[position] = fragment;
			}
		}

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		fragmentList[position] = null;
	}

	@Override
	public int getCount() {
		return maxSize;
	}

	/**
	 * Only fragments created after this call get the new color.
	 */
	public void setItemBackgroungColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public void openExtendView() {
		this.isOpenExtendView = true;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so new color or
		// extend-view settings reach pages already shown.
		return POSITION_NONE;
	}
}
