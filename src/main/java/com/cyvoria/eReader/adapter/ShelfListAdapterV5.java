/*
 * Fills a ListView with one row per bookshelf tab, showing the tab name and an optional subtitle.
 * The row whose type id equals the current shelf id gets a highlighted background, and every other
 * row gets plain white. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.BookShelfTabItem;

import java.util.ArrayList;
import java.util.List;

public class ShelfListAdapterV5 extends android.widget.BaseAdapter {
    private List<BookShelfTabItem> mShelfList = new ArrayList<BookShelfTabItem>();
    private Context ctx;
    /**
     * Compared with each item's type id to decide which row is highlighted.
     */
    private String mCurrentShelfId = "";

    @Override
    public int getCount() {
        return mShelfList.size();
    }

    public void setCurrentShelfId(String shelfid) {
        mCurrentShelfId = shelfid;
    }

    /**
     * This only replaces the list reference; the list shows the new data once the adapter is told
     * its data changed.
     */
    public void setShelfList(List<BookShelfTabItem> list) {
        mShelfList = list;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a position past the end of the list, or when there is no list.
        if (mShelfList == null || mShelfList.size() < position + 1) {
            return null;
        }

        return mShelfList.get(position);
    }

    public ShelfListAdapterV5(Context ctx, String id) {
        this.ctx = ctx;
        mCurrentShelfId = id;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable across list changes.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle; a recycled view brings its
        // holder back through its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.shelf_listview_item_v5, null);
            holder = new ViewHolder();
            holder.llmain = (LinearLayout) convertView.findViewById(R.id.main_container);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_shelf_name);
            holder.tvContents = (TextView) convertView.findViewById(R.id.tv_shelf_contents);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BookShelfTabItem item = (BookShelfTabItem) getItem(position);
        if (item != null) {
            // Every row's background is reset here, so a recycled row never keeps an earlier
            // highlight.
            if (item.getTypeId().equals(mCurrentShelfId)) {
                holder.llmain.setBackgroundResource(R.drawable.white_background_with_black_end);
            } else {
                holder.llmain.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

            String name = item.getTypeName();
            String contents = item.getTypeSubName();
            holder.tvName.setText(name);
            if (contents != null && contents.length() > 0) {
                // a recycled row may have hidden this view before
                holder.tvContents.setVisibility(View.VISIBLE);
                holder.tvContents.setText(contents);
            } else {
                holder.tvContents.setVisibility(View.GONE);
            }
        } else {
            // A missing item gives a blank name and a hidden subtitle.
            holder.tvName.setText("");
            holder.tvContents.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        public TextView tvName;
        public TextView tvContents;
        public LinearLayout llmain;
    }
}
