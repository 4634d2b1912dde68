/*
 * Feeds a RecyclerView with audio tracks, optionally framed by one header view at position 0 and
 * one footer view at the last position. getItemCount and getItemViewType work out the row layout
 * from whether mHeaderView and mFooterView are set. Every track lookup subtracts headerCount() to
 * turn an adapter position into a list index. setStatus flips a track's playing flag and sends a
 * payload, so the partial bind repaints only the icon and colours. A full bind also sets the name
 * and length and tags the row with its list index, which the row's click handler passes to
 * OnItemClickListener.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.data.AudioInfo;

import java.util.ArrayList;
import java.util.List;

public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder>
{
    /**
     * View-type codes returned by getItemViewType and received back by onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_NORMAL = 2;

    /**
     * Never null after construction or setData, since both replace a null list with an empty one.
     */
    private List<AudioInfo.TrackInfo> mTrackInfoList;
    private View mHeaderView;
    private View mFooterView;
    /**
     * Lets removeFooterView notify a removal only after setFooterView has run.
     */
    private boolean isFooterExist = false;
    private Context mContext;
    private TrackListAdapter.OnItemClickListener mOnItemClickListener;


    public TrackListAdapter(List<AudioInfo.TrackInfo> trackInfos, TrackListAdapter.OnItemClickListener onItemClickListener)
    {
        mTrackInfoList = trackInfos;
        if (trackInfos == null)
        {
            mTrackInfoList = new ArrayList<>();
        }
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * The second argument is the view type from getItemViewType, not a position. Header and footer
     * reuse the single views supplied to the setters, while every other type inflates a fresh
     * track row.
     */
    public TrackListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position)
    {
        if (mHeaderView != null && position == TYPE_HEADER)
        {
            return new TrackListAdapter.ViewHolder(mHeaderView);
        }
        if (mFooterView != null && position == TYPE_FOOTER)
        {
            return new TrackListAdapter.ViewHolder(mFooterView);
        }
        mContext = viewGroup.getContext();
        View layout = LayoutInflater.from(mContext)
                .inflate(R.layout.item_track_list, viewGroup, false);
        TrackListAdapter.ViewHolder holder = new TrackListAdapter.ViewHolder(layout);
        return holder;
    }
    @Override
    public void onBindViewHolder(TrackListAdapter.ViewHolder viewHolder, int i, List<Object> payloads) {
        if (payloads.isEmpty())
        {
            onBindViewHolder(viewHolder, i);
        }
        else
        {
            if (getItemViewType(i) != TYPE_NORMAL)
            {
                return;
            }
            // With a header present, adapter position 3 maps to list index 2.
            AudioInfo.TrackInfo trackInfo = mTrackInfoList.get(i - headerCount());
            if (trackInfo != null)
            {
                if (trackInfo.isPlaying)
                {
                    viewHolder.mActionIcon.setImageResource(R.drawable.audiolist_pause);
                    viewHolder.mNameTv.setTextColor(Color.parseColor("#74AF3A"));
                    viewHolder.mFileLengthTv.setTextColor(Color.parseColor("#74AF3A"));
                }
                else
                {
                    viewHolder.mActionIcon.setImageResource(R.drawable.audiolist_play);
                    viewHolder.mNameTv.setTextColor(Color.parseColor("#4A4A4A"));
                    viewHolder.mFileLengthTv.setTextColor(Color.parseColor("#4A4A4A"));
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(TrackListAdapter.ViewHolder viewHolder, int position)
    {
        // Header and footer rows hold no text views, so only track rows are bound.
        if (getItemViewType(position) == TYPE_NORMAL)
        {
            int index = position - headerCount();
            viewHolder.mNameTv.setText(mTrackInfoList.get(index).name);
            viewHolder.mFileLengthTv.setText(timeParse(mTrackInfoList.get(index).file_length));
            // The row keeps its list index rather than its adapter position, so a click reports
            // the index without the header offset.
            viewHolder.itemView.setTag(index);
            if (mTrackInfoList.get(index).isPlaying)
            {
                viewHolder.mActionIcon.setImageResource(R.drawable.audiolist_pause);
                viewHolder.mNameTv.setTextColor(Color.parseColor("#74AF3A"));
                viewHolder.mFileLengthTv.setTextColor(Color.parseColor("#74AF3A"));
            }
            else
            {
                viewHolder.mActionIcon.setImageResource(R.drawable.audiolist_play);
                viewHolder.mNameTv.setTextColor(Color.parseColor("#4A4A4A"));
                viewHolder.mFileLengthTv.setTextColor(Color.parseColor("#4A4A4A"));
            }

            return;
        }

    }

    /**
     * position is a list index and is shifted by the header only when notifying; for example,
     * index 0 becomes adapter position 1 when a header is set. Indexes at or beyond the list size
     * are ignored.
     */
    public void setStatus(int position, boolean isPlaying)
    {
        if (mTrackInfoList != null && mTrackInfoList.size() > position)
        {
            mTrackInfoList.get(position).isPlaying = isPlaying;
            notifyItemChanged(position + headerCount(), 1);
        }
    }

    private int headerCount()
    {
        return mHeaderView != null ? 1 : 0;
    }

    public void setData(List<AudioInfo.TrackInfo> trackInfos)
    {
        mTrackInfoList = trackInfos;
        if (mTrackInfoList == null)
        {
            mTrackInfoList = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    public View getHeaderView() { return mHeaderView; }
    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // Position 0 is the header's slot.
        notifyItemInserted(0);
    }
    public View getFooterView() { return mFooterView; }
    public void setFooterView(View footerView) {
        mFooterView = footerView;
        // getItemCount already counts the new footer here, so count minus one is its slot.
        notifyItemInserted(getItemCount() - 1);
        isFooterExist = true;
    }

    public void removeFooterView()
    {
        if (isFooterExist)
        {
            mFooterView = null;
            // With the footer cleared the count has dropped by one, so getItemCount() now equals
            // the footer's former position.
            notifyItemRemoved(getItemCount());
            isFooterExist = false;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(mHeaderView == null && mFooterView == null)
        {
            return TYPE_NORMAL;
        }
        if(mHeaderView != null && position == 0)
        {
            return TYPE_HEADER;
        }
        // Checked after the header case, so with both set and an empty list, position 0 is the
        // header and position 1 the footer.
        if(mFooterView != null && position == getItemCount() - 1)
        {
            return TYPE_FOOTER;
        }
        return TYPE_NORMAL;
    }

    @Override
    public int getItemCount()
    {
        // The header and the footer each add one row to the track count.
        if (mHeaderView == null && mFooterView == null)
        {
            return mTrackInfoList.size();
        }
        if (mHeaderView == null && mFooterView != null)
        {
            return mTrackInfoList.size() + 1;
        }
        if (mHeaderView != null && mFooterView == null)
        {
            return mTrackInfoList.size() + 1;
        }
        return mTrackInfoList.size() + 2;
    }

    /**
     * Splits a count of seconds into zero-padded minutes and seconds; for example, 125 gives 2 and
     * 5, shown as "02:05", and 600 gives "10:00". Minutes are not capped at 59.
     */
    private static String timeParse(long duration)
    {
        String time;
        long minute = duration / 60;
        long second = duration % 60;
        // second is already a whole number, so rounding leaves it unchanged.
        second = Math.round((float)second);
        if(minute < 10){
            time = "0" + minute + ":";
        }else{
            time = minute + ":";
        }
        if(second < 10){
            time += "0" + second;
        }else{
            time += second;
        }
        return time;
    }

    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView mNameTv;
        private TextView mFileLengthTv;
        private ImageView mActionIcon;

        /**
         * One holder class serves all three row types.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            // The header and footer views pass through as they are, with no child lookups and no
            // click listener, so only track rows respond to clicks.
            if(itemView == mHeaderView) return;
            if(itemView == mFooterView) return;

            mNameTv = (TextView) itemView.findViewById(R.id.tv_name);
            mFileLengthTv = (TextView)itemView.findViewById(R.id.tv_file_length);
            mActionIcon = (ImageView) itemView.findViewById(R.id.iv_action_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // The position comes from the tag set while binding and is the track's list index.
            int position = (int)itemView.getTag();
            if(mOnItemClickListener != null)
            {
                TrackListAdapter.this.mOnItemClickListener.onItemClick(position);
            }
        }
    }

}
