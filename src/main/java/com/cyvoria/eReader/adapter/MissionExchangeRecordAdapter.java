/*
 * Shows exchange-record rows from a cursor as an item name and a creation time, plus a points icon
 * and value only while the record type is "0". setRecordType changes which of these two layouts
 * bindView applies; it is read at bind time, so rows bound afterwards pick up the new mode.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;

public class MissionExchangeRecordAdapter extends CursorAdapter {

	protected boolean isBusy = false;
	/**
	 * "0" is the default and the only value that shows the points views; any other string hides
	 * them.
	 */
	private String recordType = "0";

	public MissionExchangeRecordAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_mission_exchange_record_list_adapter, null);

		ViewHolder vh = new ViewHolder();
		vh.txExchangeDate = (TextView) view
				.findViewById(R.id.tx_mission_exchange_date);
		vh.txExchangeContent = (TextView) view
				.findViewById(R.id.tx_mission_exchange_content);
		vh.imgPoints = (ImageView) view.findViewById(R.id.img_mission_points);
		vh.txPoints = (TextView) view.findViewById(R.id.tx_mission_points);

		view.setTag(vh);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		int position = c.getPosition();

		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			return;
		}

		// Column positions are looked up by name on every bind.
		String itemName = c.getString(c.getColumnIndex("item_name"));
		String exchangeDate = c.getString(c.getColumnIndex("created"));

		holder.txExchangeContent.setText(itemName);
		holder.txExchangeDate.setText(exchangeDate);

		// 紅利表
		holder.imgPoints.setVisibility(recordType
				.equals("0") ? View.VISIBLE : View.GONE);
		// Visibility is set in both modes so a recycled view never keeps the points views from an
		// earlier mode.
		holder.txPoints.setVisibility(recordType.equals("0") ? View.VISIBLE
				: View.GONE);

		// The point column is read only in mode "0", so cursors for other record types need not
		// have it.
		if (recordType.equals("0")) {
			String txPoints = c.getString(c.getColumnIndex("point"));
			holder.txPoints.setText(txPoints);
		}
	}

	private class ViewHolder {
		TextView txExchangeDate;
		TextView txExchangeContent;
		ImageView imgPoints;
		TextView txPoints;
	}

	public void setRecordType(String type) {
		recordType = type;
	}

	/**
	 * Stores the flag; clearing it calls notifyDataSetChanged so the list binds its rows again.
	 */
	public void setBusy(boolean busy) {
		isBusy = busy;
		if (!busy) {
			notifyDataSetChanged();
		}
	}

}
