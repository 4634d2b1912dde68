/*
 * Supplies ViewPager pages for bookshelf tabs, one per BookShelfTabItem, with each tab's typeName
 * as its page title. Every page inflates the same layout and shows no item data. The list is
 * replaced with addAll, and callers must notify the pager of the change themselves.
 */
package com.cyvoria.eReader.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.BookShelfTabItem;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends PagerAdapter {

    private List<BookShelfTabItem> mItems = new ArrayList<>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View view = inflater.inflate(R.layout.layout_page, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the view itself, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getPageTitle(int position) {
        return mItems.get(position).typeName;
    }

    public BookShelfTabItem getTypeItem(int position) {
        // Negative positions are clamped to 0; positions past the end still throw.
        if (position < 0) {
            position = 0;
        }
        return mItems.get(position);
    }

    public void addAll(List<BookShelfTabItem> items) {
        // Copies the given list, so later changes to the caller's list do not affect the pages.
        mItems = new ArrayList<>(items);
    }

    public List<BookShelfTabItem> getItems() {
        return mItems;
    }

}
