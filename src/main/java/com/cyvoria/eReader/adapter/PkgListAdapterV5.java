/*
 * Lists server packages, showing a title, an optional subtitle and a "new" marker, and
 * highlighting the package whose id matches the current one. setPkgList and setCurrentPkgId
 * replace state without notifying the list, so the caller has to refresh it. findItemPosition
 * matches ids ignoring case, while the highlight uses an exact equals.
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
import com.cyvoria.eReader.server.data.ServerPackage;

import java.util.ArrayList;

public class PkgListAdapterV5 extends android.widget.BaseAdapter {
	private ArrayList<ServerPackage> mPkgList;
	private String mCurrentPkgId;
	private Context ctx;

	public PkgListAdapterV5(Context context, String currentPkgId) {
		// Starts with an empty list so getCount works before setPkgList is called.
		mPkgList = new ArrayList<ServerPackage>();
		ctx = context;
		mCurrentPkgId = currentPkgId;
	}

	public void setCurrentPkgId(String pkgId) {
		mCurrentPkgId = pkgId;
	}

	public void setPkgList(ArrayList<ServerPackage> pkgList) {
		mPkgList = pkgList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View vi = convertView;
		if (vi == null) {
			vi = LayoutInflater.from(ctx).inflate(
					R.layout.pkg_listview_item_v5, null);
			holder = new ViewHolder();
			holder.llmain = (LinearLayout) vi
					.findViewById(R.id.main_container);
			holder.tvName = (TextView) vi.findViewById(R.id.tv_pkg_name);
			holder.tvNewPkg = (TextView) vi.findViewById(R.id.tv_pkg_new);
			holder.tvContents = (TextView) vi.findViewById(R.id.tv_pkg_contents);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// getItem gives null for a position outside the list, and the else branch then clears the
		// row.
		ServerPackage item = (ServerPackage) getItem(position);

		if (item != null) {

			// When mCurrentPkgId is null, equals is false for every item, so no row is
			// highlighted.
			if (item.getPkgid().equals(mCurrentPkgId)) {
				holder.llmain.setBackgroundResource(R.drawable.white_background_with_black_end);
			} else {
				holder.llmain.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}

			// Falls back to the package name only when the main title is null; an empty title is
			// still shown.
			String nameShow = item.getMain_title();

			if (nameShow == null) {
				nameShow = item.getPkg_name();
			}
			
			String contentShow = "";
			
			if(item.getSub_title() != null && item.getSub_title().length() > 0){
				contentShow = item.getSub_title();
			}
			
			holder.tvName.setText(nameShow);
			// The subtitle view is GONE when there is no text, so a recycled row never shows an
			// old subtitle.
			if(contentShow != null && contentShow.length() > 0){
				holder.tvContents.setVisibility(View.VISIBLE);
				holder.tvContents.setText(contentShow);
			}else{
				holder.tvContents.setVisibility(View.GONE);
			}
			
			// INVISIBLE rather than GONE keeps the marker's space in the layout.
			holder.tvNewPkg.setVisibility((item.isNewPackage()) ? View.VISIBLE : View.INVISIBLE);

		} else {
			holder.tvName.setText("");
			holder.tvContents.setVisibility(View.GONE);
			holder.tvNewPkg.setVisibility(View.INVISIBLE);
		}

		return vi;
	}

	@Override
	public int getCount() {
		return mPkgList.size();
	}

	@Override
	public Object getItem(int p1) {
		// Null once p1 is at or past the end; with three packages, p1 = 3 gives null.
		if (mPkgList == null || mPkgList.size() < p1 + 1) {
			return null;
		} else {
			return mPkgList.get(p1);
		}

	}

	@Override
	public long getItemId(int p1) {
		return p1;
	}

	/**
	 * Counts positions while walking the list and returns the first id match. With ids "A" and
	 * "b", the id "B" gives 1; no match, an empty list or a null list gives -1.
	 */
	public int findItemPosition(String pkgId) {
		if (mPkgList != null && mPkgList.size() > 0) {
			int position = -1;
			for (ServerPackage pkg : mPkgList) {
				position++;
				if (pkg.getPkgid().equalsIgnoreCase(pkgId)) {
					return position;
				}
			}

			return -1;
		} else {
			return -1;
		}

	}

	private class ViewHolder {
		public TextView tvName;
		public TextView tvContents;
		public TextView tvNewPkg;
		public LinearLayout llmain;
	}

}
