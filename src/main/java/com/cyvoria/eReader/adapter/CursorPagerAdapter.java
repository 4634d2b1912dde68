/*
 * Feeds a ViewPager one fragment per cursor row. Each fragment is made by reflection from the
 * given class. Its arguments bundle holds every projection column of that row as a string, plus
 * the fixed extra value under the key "extra". Every page reports the same width fraction, and
 * swapCursor replaces the data and refreshes the pager.
 */
package com.cyvoria.eReader.adapter;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class CursorPagerAdapter<F extends Fragment> extends
        FragmentStatePagerAdapter {
    private final Class<F> fragmentClass;
    private final String extra;
    private final String[] projection;
    private Cursor cursor;

    /**
     * Fraction of the pager's width that every page takes, returned unchanged for all positions.
     */
    private float pagerWidth;

    public CursorPagerAdapter(FragmentManager fm, Class<F> fragmentClass,
                              String extra, String[] projection, Cursor cursor, float v) {
        super(fm);
        this.fragmentClass = fragmentClass;
        this.projection = projection;
        this.cursor = cursor;
        this.extra = extra;
        this.pagerWidth = v;
    }

    @Override
    public F getItem(int i) {
        // With no cursor there are no pages, and getCount also reports 0.
        if (cursor == null) {
            return null;
        }
        Fragment fragment;
        // The page index is the cursor row. The cursor is moved here, so its position follows the
        // last page created.
        cursor.moveToPosition(i);
        try {
            // The fragment class needs a public no-argument constructor; any reflection failure is
            // rethrown unchecked.
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Bundle bundle = new Bundle();
        for (int j = 0; j < projection.length; j++) {
            int index = cursor.getColumnIndex(projection[j]);
            bundle.putString(projection[j], cursor.getString(index));
        }
        bundle.putString("extra", extra);
        fragment.setArguments(bundle);
        return (F) fragment;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public void swapCursor(Cursor cursor) {
        // Passing the same cursor again does nothing. The old cursor is only replaced here, not
        // closed.
        if (this.cursor == cursor) {
            return;
        }
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public float getPageWidth(int position) {
        return pagerWidth;
    }
}
