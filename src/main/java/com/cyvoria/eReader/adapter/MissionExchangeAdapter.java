/*
 * Binds rows of a mission-exchange cursor into list items that show an icon, a title and a point
 * count, and reports taps to a listener. swapCursor caches the column positions of each new
 * cursor, and bindView reads every row through those cached positions into a fresh DoExchangeData
 * that the row's click handler captures. The positions are set only in swapCursor, so a cursor has
 * to pass through it before its rows are bound. Taps are ignored while SystemManager reports no
 * network.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.util.imageloader.ShePicasso;

public class MissionExchangeAdapter extends CursorAdapter {

	/**
	 * Receives the bound row's data when its item container is tapped and the network check
	 * passes.
	 */
	public interface MissionExchangeListener {
		public void OnMissionExchangeClick(DoExchangeData exdata);
	}

	/**
	 * Value holder for one exchange row; bindView fills it field by field through the no-argument
	 * constructor.
	 */
	public class DoExchangeData {
		public int pointId;
		public String mainTitle;
		public String subTitle;
		public String imageURL;
		public int points;
		public String pkgId;
		public String name;
		public String subName;
		public int days;

		public DoExchangeData() {
		}

		public DoExchangeData(int pointId, String mainTitle, String subTitle,
				String imageURL, int points, String pkgId, String name,
				String subName, int days) {
			this.pointId = pointId;
			this.mainTitle = mainTitle;
			this.subTitle = subTitle;
			this.imageURL = imageURL;
			this.points = points;
			this.pkgId = pkgId;
			this.name = name;
			this.subName = subName;
			this.days = days;
		}

		/**
		 * Builds a new instance with every field copied; the String fields end up shared with the
		 * source object.
		 */
		@Override
		public DoExchangeData clone() {
			return new DoExchangeData(this.pointId, this.mainTitle,
					this.subTitle, this.imageURL, this.points, this.pkgId,
					this.name, this.subName, this.days);
		}

	}

	private Context mContext;
	private MissionExchangeListener mListener;
	/**
	 * Column positions in the current cursor, set by swapCursor; Cursor.getColumnIndex gives -1
	 * for a column the cursor lacks.
	 */
	int indexPointId;
	int indexMaintitle;
	int indexSubtitle;
	int indexImage;
	int indexPoint;
	int indexPkgId;
	int indexName;
	int indexSubName;
	int indexDays;

	/**
	 * Edge length in pixels of the square icon, taken from 80dp once at construction and used as
	 * both width and height in the Glide override.
	 */
	private int imgWH = 0;

	public MissionExchangeAdapter(Context context, Cursor c, int flags,
			MissionExchangeListener listener) {

		super(context, c, flags);
		mContext = context;
		mListener = listener;
		imgWH = SystemManager.getInstance().convertDpToPixel(80);

	}

	/**
	 * Read only by loadImage, which skips loading while it is true.
	 */
	protected boolean isBusy = false;

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_mission_exchange_list_adapter, null);

		ViewHolder vh = new ViewHolder();
		vh.ivIcon = (ImageView) view.findViewById(R.id.mission_img);

		vh.tvTitle = (TextView) view.findViewById(R.id.mission_title);
		vh.tvPoints = (TextView) view.findViewById(R.id.tx_points);
		vh.container = (RelativeLayout) view
				.findViewById(R.id.layout_mission_item);

		view.setTag(vh);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		int position = c.getPosition();

		// The holder is attached in newView; a view without one is left as it is.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			return;
		}

		// A new object per bind means each click listener keeps the data of the row it was bound
		// for, even after the view is recycled for another row.
		final DoExchangeData doExchangeData = new DoExchangeData();
		doExchangeData.pointId = c.getInt(indexPointId);
		doExchangeData.mainTitle = c.getString(indexMaintitle);
		doExchangeData.subTitle = c.getString(indexSubtitle);
		doExchangeData.imageURL = c.getString(indexImage);
		doExchangeData.points = c.getInt(indexPoint);
		doExchangeData.pkgId = c.getString(indexPkgId);
		doExchangeData.name = c.getString(indexName);
		doExchangeData.subName = c.getString(indexSubName);
		doExchangeData.days = c.getInt(indexDays);

		// The icon address is the mission domain followed by the stored image path.
		String imageURL = FeedApiURL.getMissionDomain() + doExchangeData.imageURL;
		
		// Glide shows the circle drawable when the model is null or the load fails; centerInside
		// inside the imgWH square keeps the image's aspect ratio.
		if (imageURL.length() > 0) {
			Glide.with(context).load(imageURL)
                    .fallback(R.drawable.mission_item_circle_imgbk)
                    .error(R.drawable.mission_item_circle_imgbk)
					.override(imgWH, imgWH).centerInside().into(holder.ivIcon);
		} else {
			Glide.with(context).load(R.drawable.mission_item_circle_imgbk)
					.override(imgWH, imgWH).centerInside().into(holder.ivIcon);
		}

		// Appending "" hands setText a String, so the point count is shown as text instead of
		// being treated as a resource id by setText(int).
		holder.tvPoints.setText(doExchangeData.points + "");
		holder.tvTitle.setText(doExchangeData.name + "");
		holder.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The listener gets the DoExchangeData captured for this row at bind time.
				if (!SystemManager.checkNetWorkState(mContext)) {
					return;
				}

				mListener.OnMissionExchangeClick(doExchangeData);
			}
		});

	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Looking the positions up once per cursor spares a name lookup per row. They are set
		// before super.swapCursor, which notifies observers and can bind rows right away; a null
		// cursor keeps the previous positions.
		if (newCursor != null) {
			indexPointId = newCursor.getColumnIndex("dataId");
			indexMaintitle = newCursor.getColumnIndex("main_title");
			indexSubtitle = newCursor.getColumnIndex("sub_title");
			indexImage = newCursor.getColumnIndex("icon_image");
			indexPoint = newCursor.getColumnIndex("point");
			indexName = newCursor.getColumnIndex("name");
			indexSubName = newCursor.getColumnIndex("subname");
			indexPkgId = newCursor.getColumnIndex("pkg_id");
			indexDays = newCursor.getColumnIndex("days");
		}
		return super.swapCursor(newCursor);
	}

	/**
	 * Caches the child views found in newView so bindView need not search for them again.
	 */
	private class ViewHolder {
		ImageView ivIcon;
		TextView tvPoints;
		TextView tvTitle;

		RelativeLayout container;
	}

	/**
	 * Loads through ShePicasso only when not busy and the URL is non-null; any exception is
	 * printed and swallowed, leaving the view as it was.
	 */
	@Deprecated
	protected void loadImage(String imageUrl, ImageView imageView,
			int requestWidth, int requestHeight) {
		try {
			if (!isBusy && imageUrl != null) {
				ShePicasso.getInstance().load(imageUrl)
						.resize(requestWidth, requestHeight).centerInside()
						.into(imageView);
				imageView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clearing the busy flag refreshes the list so rows are bound again.
	 */
	@Deprecated
	public void setBusy(boolean busy) {
		isBusy = busy;
		if (!busy) {
			notifyDataSetChanged();
		}
	}

}
