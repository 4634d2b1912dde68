/*
 * Lists account name strings and marks one of them as selected. getView reuses a recycled row
 * through its ViewHolder tag and sets the name. It draws the check image only on the row at
 * mCurrentSelectPosition and paints a transparent background on the rest, so recycled rows lose
 * the mark.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;

import java.util.ArrayList;

public class SSOBaseAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<String> mAccounts;
    /**
     * Defaults to the first row and is never checked against the list size.
     */
    private int              mCurrentSelectPosition = 0;

    public SSOBaseAdapter (Context ctx, ArrayList<String> accounts) {
        this.ctx       = ctx;
        mAccounts      = accounts;
    }

    @Override
    public int getCount () {
        return mAccounts.size();
    }


    @Override
    public Object getItem (int position) {
        return mAccounts.get(position);
    }


    @Override
    public long getItemId (int position) {
        // The position doubles as the id.
        return position;
    }


    @Override
    public View getView (
            int position,
            View convertView,
            ViewGroup parent
    ) {
        ViewHolder holder;

        if (null == convertView) {
            // Inflated without a parent, so the list does not apply the layout parameters of the
            // item root.
            convertView = LayoutInflater.from(ctx).inflate(R.layout.sso_multiple_account_listview_item, null);
            holder = new ViewHolder();
            holder.ivSelect = (ImageView) convertView.findViewById(R.id.sso_account_select_iv);
            holder.tvName = (TextView) convertView.findViewById(R.id.sso_account_select_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (mCurrentSelectPosition == position) {
            holder.ivSelect.setBackgroundResource(R.drawable.sorting_check_02_phone);
        }
        else {
            holder.ivSelect.setBackgroundColor(Color.parseColor("#00000000"));
        }

        holder.tvName.setText(mAccounts.get(position));
        return convertView;
    }

    /**
     * Only stores the position. Visible rows change the next time getView runs for them, such as
     * after notifyDataSetChanged.
     */
    public void setCurrentSelectPosition(int position) {
        mCurrentSelectPosition = position;
    }

    public int getCurrentSelectPosition () {
        return mCurrentSelectPosition;
    }

    private class ViewHolder {
        public ImageView ivSelect;
        public TextView  tvName;
    }
}
