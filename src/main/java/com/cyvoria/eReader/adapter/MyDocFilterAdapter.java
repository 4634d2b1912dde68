/*
 * Backs a list of option labels for personal documents and highlights the selected row. The
 * constructor flag decides what a tap means: a position mapped to a MyDocType filter, or one
 * mapped to a MyDocOrder sort. In both cases the tapped position becomes the selection and is
 * passed with the mapped value to the listener. The label list starts null, so setFilterListData
 * has to come before getCount or getView.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;

import java.util.ArrayList;
import java.util.List;

public class MyDocFilterAdapter extends android.widget.BaseAdapter {
	/**
	 * A row position, not an id; 0 marks the first row as selected before any tap.
	 */
	private int selectedId = 0;
	private List<String> mFilterList;
	private MyDocFilterListener listener;

	private Context ctx;
	private boolean mIsFilterList;

	public MyDocFilterAdapter(Context context, boolean isFilterList,
			MyDocFilterListener listener) {
		this.ctx = context;
		this.mIsFilterList = isFilterList;
		this.listener = listener;
	}

	/**
	 * Keeps the caller's list reference; the labels must follow the order that getFilterType or
	 * getSortOrder expects.
	 */
	public void setFilterListData(ArrayList<String> list) {
		mFilterList = list;
	}

	public void setSelected(int selectedId) {
		this.selectedId = selectedId;
	}

	@Override
	public int getCount() {
		return mFilterList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public String getItem(int pos) {
		return mFilterList.get(pos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View vi = convertView;
		if (vi == null) {
			vi = LayoutInflater.from(ctx).inflate(
					R.layout.mydoc_filter_child_item, null);
			holder = new ViewHolder();
			holder.chk_ImgV = (ImageView) vi.findViewById(R.id.action_iv);
			holder.filterName_TxV = (TextView) vi.findViewById(R.id.action_tv);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		String str_filterName = mFilterList.get(position);

		holder.filterName_TxV.setText(str_filterName);

		// The selected row gets white text and the check drawable; the others get grey text and a
		// transparent background, which also clears a check left on a recycled view.
		if (selectedId == position) {
			holder.filterName_TxV.setTextColor(Color.parseColor("#ffffff"));
			holder.chk_ImgV.setBackgroundResource(R.drawable.sorting_check_02_phone);

		} else {
			holder.filterName_TxV.setTextColor(Color.parseColor("#afaeae"));
			holder.chk_ImgV.setBackgroundColor(Color.parseColor("#00000000"));
		}

		// The listener is replaced on every bind, so the position it captures always matches the
		// row now shown.
		vi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsFilterList) {
					onFilterClick(position);
				} else {
					onSortClick(position);
				}

			}
		});

		return vi;
	}

	/**
	 * Maps positions 0 to 4 to ALL, NOTE, CUT, TUYA and MARK; any other position, such as 7, gives
	 * ALL.
	 */
	public PersonalLogic.MyDocType getFilterType(int position) {
		PersonalLogic.MyDocType filterType = PersonalLogic.MyDocType.ALL;
		switch (position) {
		case 0:
			filterType = PersonalLogic.MyDocType.ALL;
			break;

		case 1:
			filterType = PersonalLogic.MyDocType.NOTE;
			break;

		case 2:
			filterType = PersonalLogic.MyDocType.CUT;
			break;

		case 3:
			filterType = PersonalLogic.MyDocType.TUYA;
			break;

		case 4:
			filterType = PersonalLogic.MyDocType.MARK;
			break;

		default:
			filterType = PersonalLogic.MyDocType.ALL;
			break;
		}

		return filterType;
	}

	private void onFilterClick(int position) {
		PersonalLogic.MyDocType listFilter = getFilterType(position);

		// The new selection is stored before the callback; the adapter itself does not call
		// notifyDataSetChanged here.
		selectedId = position;
		listener.onMyDocFilterClick(position, listFilter);
	}

	/**
	 * Position 0 gives BY_TIME, 1 gives BY_BOOKID, and any other position keeps the BY_TIME
	 * default.
	 */
	public PersonalLogic.MyDocOrder getSortOrder(int position) {
		PersonalLogic.MyDocOrder sortOrder = PersonalLogic.MyDocOrder.BY_TIME;

		switch (position) {
		case 0:
			sortOrder = PersonalLogic.MyDocOrder.BY_TIME;
			break;

		case 1:
			sortOrder = PersonalLogic.MyDocOrder.BY_BOOKID;
			break;

		default:
			break;
		}

		return sortOrder;
	}

	private void onSortClick(int position) {
		PersonalLogic.MyDocOrder sortOrder = getSortOrder(position);

		selectedId = position;
		listener.onMyDocSortClick(position, sortOrder);
	}

	private class ViewHolder {
		ImageView chk_ImgV;
		TextView filterName_TxV;
	}

	/**
	 * In both callbacks orderID is the tapped row position.
	 */
	public interface MyDocFilterListener {
		void onMyDocFilterClick(int orderID,
				PersonalLogic.MyDocType type);

		void onMyDocSortClick(int orderID,
				PersonalLogic.MyDocOrder type);
	}

}
