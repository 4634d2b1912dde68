/*
 * Binds each row of a banner cursor to an image page. For each position, the cursor is moved to
 * that row and the pic, url, dataId and title columns are read. The picture is loaded with
 * Picasso, scaled to fit inside the view, and a tap passes url, dataId and title to the
 * OnBannerClickListener.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.util.imageloader.ShePicasso;

public class BannerPagerAdapter extends RecyclerView.Adapter<BannerPagerAdapter.ViewHolder> {


    private final Context mContext;
    private Cursor mCursor;
    private OnBannerClickListener mOnBannerClickListener;


    public BannerPagerAdapter(Context context, Cursor cursor, OnBannerClickListener listener) {
        mContext = context;
        mCursor = cursor;
        mOnBannerClickListener = listener;


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_banner_select, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // A null or closed cursor leaves the holder unbound. Any other failure, such as a
            // missing column reported by getColumnIndexOrThrow, is printed and also leaves the
            // holder as it was.
            if (mCursor == null || mCursor.isClosed()) return;
            mCursor.moveToPosition(position);
            holder.itemView.setTag(position);

            // The values are copied out now because the shared cursor will have moved by the time
            // a tap arrives, and the click lambda uses these copies.
            String picUrl = mCursor.getString(mCursor.getColumnIndexOrThrow("pic"));
            String url = mCursor.getString(mCursor.getColumnIndexOrThrow("url"));
            String dataId = mCursor.getString(mCursor.getColumnIndexOrThrow("dataId"));
            String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
            ShePicasso.getInstance()
                    .load(picUrl)
                    .placeholder(R.drawable.cover_white_bg)
                    .fit()
                    .centerInside()
                    .into(holder.mBannerImg);

            holder.mBannerImg.setOnClickListener(v -> {
                mOnBannerClickListener.onBannerClick(
                        url,
                        dataId,
                        title
                );
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // With no cursor there are no pages; otherwise there is one page per cursor row.
        if (mCursor == null) return 0;
        return mCursor.getCount();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mBannerImg;

        public ViewHolder(View itemView) {
            super(itemView);
            mBannerImg = (ImageView) itemView.findViewById(R.id.img);
        }
    }

    public interface OnBannerClickListener {
        void onBannerClick(String bannerLink, String dataId, String title);
    }

}
