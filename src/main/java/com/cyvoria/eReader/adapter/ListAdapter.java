package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items: a subclass builds a row view with createView and binds it
 * with setView; a recycled row is only rebound. remakeList replaces the items.
 */
public abstract class ListAdapter<T> extends android.widget.BaseAdapter {

    private final Context mContext;
    private List<T> mList = new ArrayList<T>();

    public ListAdapter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void remakeList(List<T> list) {
        mList = list != null ? list : new ArrayList<T>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : createView(position);
        setView(view, position);
        return view;
    }

    protected abstract View createView(int position);

    protected abstract void setView(View v, int position);
}
