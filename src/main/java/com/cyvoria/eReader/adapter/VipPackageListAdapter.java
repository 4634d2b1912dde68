/*
 * Shows a user's rental and package history rows in a ListView, building each row once in
 * createView and refilling it in setView whenever getView reuses it. Each row shows the package
 * name and start date. Depending on whether the end date has passed, it then shows either the end
 * date in a warning colour with a more-info button, or an active label. The button carries the
 * item type as its tag, and onClick sends types "2"/"3" and "4"/"5" to two different info pages
 * through SystemManager.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerUserRentHistory.History;
import com.cyvoria.eReader.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class VipPackageListAdapter extends BaseAdapter implements OnClickListener{
	private List<History> mList;
	
	private Context context;

	/**
	 * Time in milliseconds captured once at construction. Every row's expiry is compared against
	 * this instant, not against the time the row is drawn.
	 */
	private long cur;
	public VipPackageListAdapter(Context context) {
		this.context = context;
		mList = new ArrayList<History>();
		cur = System.currentTimeMillis();
	}
	

	

	/**
	 * The holder is stored as the view's tag so setView can reach the child views without new
	 * lookups. The adapter itself listens to every row's button.
	 */
	protected View createView() {
		View view = LayoutInflater.from(context).inflate(R.layout.vip_detail_list_item_v5, null);
		ViewHolder holder = new ViewHolder();
		holder.tvName = (TextView) view.findViewById(R.id.tvType);
		holder.tvStartTime = (TextView) view.findViewById(R.id.tvStartTime);
		holder.tvEndTime = (TextView) view.findViewById(R.id.tvEndTime);
		holder.btRentInfo = (Button) view.findViewById(R.id.btMore);
		holder.btRentInfo.setOnClickListener(this);
		holder.isRent = (TextView) view.findViewById(R.id.isRent);
		view.setTag(holder);
		return view;
	}


	protected void setView(View view, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.tvName.setText(getItem(position).getPkg_name());
		// The tag holds the item type, which onClick reads back as a String.
		holder.btRentInfo.setTag(getItem(position).getItem_type());
			// Dates arrive in seconds and are multiplied by 1000 before formatting as
			// milliseconds.
			holder.tvStartTime.setText(StringUtil.getStrTime2(getItem(position).getStartdate_t()*1000, "yyyy/MM/dd"));
		holder.isRent.setVisibility(View.GONE);
		// A row counts as ended only when its end date is before cur and is not the fixed end-date
		// value checked here. Ended rows show the date and the button, and the rest show the
		// active label and hide the button.
		if(getItem(position).getEnddate_t() != 1924963199L && cur > getItem(position).getEnddate_t()*1000)
		{
			holder.tvEndTime.setTextColor(Color.parseColor("#ec2312"));
			holder.tvEndTime.setText(StringUtil.getStrTime2(getItem(position).getEnddate_t()*1000, "yyyy/MM/dd"));
			holder.btRentInfo.setVisibility(View.VISIBLE);
		}
		else {
			holder.tvEndTime.setTextColor(Color.parseColor("#5db307"));
			holder.tvEndTime.setText(context.getString(R.string.setting_page_is_rent));
			holder.btRentInfo.setVisibility(View.GONE);
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public History getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = createView();
		}
		setView(convertView, position);
		return convertView;
	}

	/**
	 * Replaces the backing list without sending any change notification.
	 */
	public void setList(List<History> list) {
		this.mList = list;
	}
	
	class ViewHolder {
		TextView tvName;
		TextView tvStartTime;
		TextView tvEndTime;
		TextView isRent;
		Button btRentInfo;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btMore:
			// A missing tag or any type other than the four listed does nothing.
			String type = (String) v.getTag();
			if (null != type)	{
				if(type.equals("2") || type.equals("3"))
				{
					SystemManager.getInstance().gotoRentVipInfo(context, "&utm_source=HamiBook&utm_medium=servicePage&utm_campaign=Monthly&utm_content=subscription");
				}
				else if(type.equals("4") || type.equals("5"))
				{
					SystemManager.getInstance().gotoRentCouponInfo(context, "&utm_source=HamiBook&utm_medium=servicePage&utm_campaign=Monthly&utm_content=subscription");
				}
			}
			break;

		default:
			break;
		}
	}

}
