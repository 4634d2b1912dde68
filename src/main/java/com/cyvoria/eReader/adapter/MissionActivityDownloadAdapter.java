/*
 * Lists a mission's downloadable books from a Cursor whose columns are productName, coverImage,
 * productId, userId, dataId and isClicked. newView inflates a row and caches its child views in a
 * ViewHolder tag. bindView reads the current row, shows a downloaded or not-yet-clicked icon and
 * background, and loads the cover from the mission domain. A tap either shows an ended notice when
 * the mission has expired, or reports the click to the listener, records it in the database and
 * switches the row to the downloaded look. setBusy pauses cover loading and rebinds every row once
 * loading resumes.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.imageloader.ShePicasso;

public class MissionActivityDownloadAdapter extends CursorAdapter {
    private int imgW;
    private int imgH;
    protected boolean isBusy;
    private MissionActivityDownloadListener mListener;
    private boolean mIsExpired;
    private boolean mIsOmia;


    public MissionActivityDownloadAdapter(Context context, Cursor c, int flags, boolean mIsExpired, MissionActivityDownloadListener listener, boolean isOmia ) {
        super(context, c, flags);
        mListener = listener;
        this.mIsExpired = mIsExpired;
        mIsOmia = isOmia;
        // Covers are resized to 60 by 80 dp, converted to pixels once here rather than on each
        // bind.
        imgW = SystemManager.getInstance().convertDpToPixel(60F);
        imgH = SystemManager.getInstance().convertDpToPixel(80F);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent drops the root's layout_ attributes from the XML.
        view = inflater.inflate(R.layout.item_mission_activity_download_list_adapter, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.downloadItemLayout = (RelativeLayout) view.findViewById(R.id.layout_download_item);
        viewHolder.bookImageView = (ImageView)view.findViewById(R.id.book_img);
        viewHolder.bookName = (TextView)view.findViewById(R.id.book_name);
        viewHolder.downloadStatus = (ImageView)view.findViewById(R.id.iv_download_status);
        viewHolder.dlIconContainer  = (RelativeLayout)view.findViewById(R.id.dl_icon_cotainer);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder)view.getTag();

        String bookName = cursor.getString(cursor.getColumnIndex("productName"));
        String coverImage = cursor.getString(cursor.getColumnIndex("coverImage"));
        final String bookId = cursor.getString(cursor.getColumnIndex("productId"));
        final String userId = cursor.getString(cursor.getColumnIndex("userId"));
        final String dataId = cursor.getString(cursor.getColumnIndex("dataId"));
        String clickStatus = cursor.getString(cursor.getColumnIndex("isClicked"));
        // Any value other than "0" counts as clicked; a null value in the column throws here.
        final boolean isClicked = !clickStatus.equals("0");

        viewHolder.bookName.setText(bookName);

        if (isClicked){

            // Both branches set the icon and the background, because a reused row would otherwise
            // keep the previous row's look.
            viewHolder.downloadStatus.setImageResource(R.drawable.icon_downloaded56);
            viewHolder.dlIconContainer.setBackgroundColor(Color.WHITE);
        }else {
            if (mIsOmia){
                viewHolder.downloadStatus.setImageResource(R.drawable.icon_watching56);
            }else {
                viewHolder.downloadStatus.setImageResource(R.drawable.icon_undownload56);
            }

            viewHolder.dlIconContainer.setBackgroundColor(Color.parseColor("#36AEEB"));

        }

        loadImage(FeedApiURL.getMissionDomain()+coverImage, viewHolder.bookImageView, imgW, imgH);

        // A new listener is attached on each bind and captures this row's ids, since the cursor
        // moves on to other rows afterwards.
        viewHolder.downloadItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsExpired){
                    Toast.makeText(context, "本活動已結束", Toast.LENGTH_SHORT).show();
                }else {
                    // isClicked is the value read at bind time, so a second tap before the next
                    // rebind still reports the earlier state.
                    mListener.OnDownloadClick(isClicked, SystemManager.getInstance().getCurrentUser(), bookId);
                    // The database is updated and the row is restyled directly; the cursor itself
                    // still holds the old isClicked value until it is reloaded.
                    BookDBManager.getInst().updateMissionDownloadItemIsClicked(userId, dataId, bookId, true);
                    viewHolder.downloadStatus.setImageResource(R.drawable.icon_downloaded56);
                    viewHolder.dlIconContainer.setBackgroundColor(Color.WHITE);
                }

            }
        });
    }

    protected void loadImage(String url, ImageView imageview, int width, int height) {
        try{
            // While busy, no request is made and the ImageView keeps whatever it showed before;
            // setBusy(false) rebinds every row to load the missing covers.
            if (!isBusy) {
                if(url == null) return;
                ShePicasso.getInstance()
                        .load(url)
                        .resize(width, height)
                        .centerInside()
                        .into(imageview);
                imageview.setVisibility(View.VISIBLE);


            }
        }catch(Exception ex){
            // Load errors are printed and ignored, so a bad URL only leaves the cover unchanged.
            ex.printStackTrace();
        }

    }

    public void setBusy(boolean busy) {
        isBusy = busy;
        if (!busy)
            notifyDataSetChanged();
    }


    /**
     * Stored as the row view's tag in newView and read back in bindView.
     */
    private class ViewHolder{
        RelativeLayout downloadItemLayout;
        ImageView bookImageView;
        TextView bookName;
        ImageView downloadStatus;
        RelativeLayout dlIconContainer;
    }


    public interface MissionActivityDownloadListener{
        /**
         * userId receives SystemManager's current user, not the row's userId column.
         */
        void OnDownloadClick(boolean isClicked, String userId, String bookId);
    }
}
