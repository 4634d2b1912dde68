/*
 * Supplies pager pages, each a NavigationViewFragment built from one CONTENT string and the shared
 * click listener. CONTENT is static and is replaced in the constructor when the "ever navigation"
 * preference is true, so the change carries over to later instances.
 */
package com.cyvoria.eReader.adapter;

import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.fragment.NavigationViewFragment;

public class NavigationViewFragmentAdapter extends FragmentStatePagerAdapter {
	/**
	 * One page, "-1", unless the constructor switches to the three-page set.
	 */
	protected static String[] CONTENT = new String[] { "-1", };
	private View.OnClickListener listener;

	public NavigationViewFragmentAdapter(FragmentManager fm,
			View.OnClickListener listener) {
		super(fm);
		this.listener = listener;
		
		// The flag defaults to false, which keeps the single page; when it is true the pages
		// become "0", "1" and "3", and the same true value is written back.
		SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences("com.she.eReader.eink", 0);
		boolean hasEver = sp.getBoolean("ever navigation", false);
		if(hasEver){
			sp.edit().putBoolean("ever navigation", true).commit();
			CONTENT = new String[] { "0", "1", "3"};
		}
		
	}

	@Override
	public Fragment getItem(int position) {
		// The modulo keeps the index inside CONTENT even when the pager asks for a position past
		// its length.
		return NavigationViewFragment.newInstance(
				CONTENT[position % CONTENT.length], listener);
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

}
