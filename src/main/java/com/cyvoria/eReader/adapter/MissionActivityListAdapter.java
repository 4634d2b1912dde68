/*
 * Binds rows of a mission-activity cursor to list items and passes taps to a
 * MissionActivityListener. newView inflates the row layout once and stores its child views in a
 * ViewHolder set as the view's tag. bindView runs for each shown row, and again when a recycled
 * view is reused; it reads that tag and the cursor's current row. The row's "end" value sets the
 * colours and a divider, the "awards" string gives an optional points badge, and the numeric
 * "type" picks the MissionFragment.MissionActivityType handed to the listener. A tap needs
 * network, marks the row read in BookDBManager and then calls the listener.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.TimeUtil;
import com.cyvoria.eReader.util.imageloader.ShePicasso;

import java.util.ArrayList;
import java.util.List;

public class MissionActivityListAdapter extends CursorAdapter {

    /**
     * Kept for the network check in the click handler, which runs long after bindView has
     * returned.
     */
    private Context mContext;

    /**
     * Side length in pixels for the mission image: 80dp converted once here, so every bind resizes
     * to the same square.
     */
    private int imgWH;

    /**
     * Gets each row tap; the click handler calls it without a null check, so a listener must be
     * passed in.
     */
    private MissionActivityListener mListener;

    public interface MissionActivityListener {
        void OnMissionActivityClick(MissionFragment.MissionActivityType type, String dataId,
                                    String imagePointer, String points, boolean isEnded);
    }

    public MissionActivityListAdapter(Context context, Cursor c, int flags, MissionActivityListener listener) {
        super(context, c, flags);
        mContext = context;
        mListener = listener;
        imgWH = SystemManager.getInstance().convertDpToPixel(80.0F);
    }

    /**
     * Holds one inflated row's child views so bindView can skip repeated findViewById lookups.
     */
    private class ViewHolder {
        RelativeLayout missionItemLayout;
        ImageView missionImageView;
        TextView missionTitle;
        TextView missionDescription;
        LinearLayout missionAwardsLayout;
        ImageView unreadMark;
        TextView missionAwardPoints;
        TextView endDivider;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_mission_activity_list_adapter, null);

        ViewHolder vh = new ViewHolder();
        vh.missionItemLayout = view.findViewById(R.id.layout_mission_item);
        vh.missionImageView = view.findViewById(R.id.mission_img);
        vh.missionTitle = view.findViewById(R.id.mission_title);
        vh.missionDescription = view.findViewById(R.id.mission_description);
        vh.missionAwardsLayout = view.findViewById(R.id.layout_mission_awards);
        vh.unreadMark = view.findViewById(R.id.iv_unread);
        vh.missionAwardPoints = view.findViewById(R.id.awards_points);
        vh.endDivider = view.findViewById(R.id.tv_end_divider);

        // The holder travels with the view through recycling; bindView returns early if the tag is
        // missing.
        view.setTag(vh);
        return view;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        ViewHolder vh = (ViewHolder) view.getTag();
        if (vh == null) {
            return;
        }

        // Column indices are looked up by name on every bind, so the cursor must expose each of
        // these columns.
        String startTime = cursor.getString(cursor.getColumnIndex("start_time"));
        final int type = cursor.getInt(cursor.getColumnIndex("type"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String imagePointer = cursor.getString(cursor.getColumnIndex("image_pointer"));
        final String awards = cursor.getString(cursor.getColumnIndex("awards"));
        final String dataId = cursor.getString(cursor.getColumnIndex("dataId"));
        final String userId = cursor.getString(cursor.getColumnIndex("userId"));
        String endTime = cursor.getString(cursor.getColumnIndex("end_time"));
        int isRead = cursor.getInt(cursor.getColumnIndex("read"));
        int isEnd = cursor.getInt(cursor.getColumnIndex("end"));

        // An end value of 2 shows the divider; every other value hides it, which also resets a
        // recycled view that had shown it.
        if(isEnd == 2){
            vh.endDivider.setVisibility(View.VISIBLE);
        }else{
            vh.endDivider.setVisibility(View.GONE);
        }
        //vh item color
        if ((isEnd == 1) || (isEnd == 2)) {
            // End values 1 and 2 both count as ended and get muted colours; the else branch
            // restores the active colours so a recycled row does not keep the muted ones.
            vh.missionItemLayout.setBackgroundColor(Color.parseColor("#f8f8f8"));
            vh.missionTitle.setTextColor(Color.parseColor("#999999"));
            vh.missionDescription.setTextColor(Color.parseColor("#999999"));
        } else {
            vh.missionItemLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            vh.missionTitle.setTextColor(Color.parseColor("#363B41"));
            vh.missionDescription.setTextColor(Color.parseColor("#999999"));
        }
        //get points
        boolean hasAward = false;
        // When awards is null or empty these defaults stay, and the points badge is hidden.
        String awardPoints = "";
        if(awards != null && awards.length() > 0) {
            String[] datas = null;
            List<String> payload = new ArrayList<>();
            // Entries are joined by '&' and fields within an entry by '#'. The first entry with
            // more than three fields whose third field is "Points" supplies the points from its
            // fourth field. For example, "x#y#Coupon#9&x#y#Points#50" skips the first entry and
            // yields "50".
            datas = awards.split("&");

            for (int i = 0; i < datas.length; i++){
                if(datas[i] == null)
                    break;
                payload.add(datas[i]);

                String[] slication = datas[i].split("#");

                // The length check keeps slication[3] in range; shorter entries are passed over
                // without error.
                if(slication.length > 3 && slication[2].equals("Points")){
                    awardPoints = slication[3];
                    hasAward = true;
                    break;
                }
            }
        }
        //set awards view
        if(hasAward){
            showAwardLayout(vh);
            vh.missionAwardPoints.setText(awardPoints);
        } else {
            hideAwardLayout(vh);
        }

        vh.missionTitle.setText(name);
        vh.missionDescription.setText(title);

        // A read value of 0 shows the unread mark; any other value hides it.
        if(isRead == 0){
            vh.unreadMark.setVisibility(View.VISIBLE);
        }else{
            vh.unreadMark.setVisibility(View.GONE);
        }

        // RENT is the starting value, so types 2, 4, 6 and 7 and any unlisted value all end as
        // RENT; only 0, 1, 3, 5 and 8 choose another type.
        MissionFragment.MissionActivityType type2 = MissionFragment.MissionActivityType.RENT;

        switch(type){
            case 0:
                type2 = MissionFragment.MissionActivityType.CHECKIN_3;
                break;
            case 1:
                type2 = MissionFragment.MissionActivityType.CHECKIN_7;
                break;
            case 2:
                break;
            case 3:
                type2 = MissionFragment.MissionActivityType.FILL_IN;
                break;
            case 4:
                type2 = MissionFragment.MissionActivityType.RENT;
                break;
            case 5:
                type2 = MissionFragment.MissionActivityType.DOWNLOAD;
                break;
            case 6:
                type2 = MissionFragment.MissionActivityType.RENT;
                break;
            case 7:
                type2 = MissionFragment.MissionActivityType.RENT;
                break;
            case 8:
                type2 = MissionFragment.MissionActivityType.OMIA;
                break;
            default:
                break;
        }

        // The anonymous click listener can only capture effectively final locals, so this bind's
        // values are copied here. Each bind replaces the listener, so a recycled view reports its
        // current row.
        final MissionFragment.MissionActivityType finalType = type2;
        final String point = awardPoints;
        final boolean isExpired = (isEnd == 1) || (isEnd == 2);
        vh.missionItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without network the tap does nothing: the row stays unread and the listener is
                // not called.
                if (!SystemManager.checkNetWorkState(mContext))
                    return;

                // The row is marked read in the database before the listener is told; the unread
                // mark on screen changes only when the row is bound again from a refreshed cursor.
                BookDBManager.getInst().updateMissionActivityIsRead(userId, dataId, true);
                mListener.OnMissionActivityClick(finalType, dataId, imagePointer, point, isExpired);
            }
        });

        // The image pointer is appended to the mission domain exactly as stored.
        String finalImgURL = FeedApiURL.getMissionDomain() + imagePointer;

        // A non-empty URL loads into an imgWH square with transparent fallback and error images,
        // so a null or failed load leaves the view blank instead of showing an earlier row's
        // image.
        if (finalImgURL.length() > 0) {
            Glide.with(context).load(finalImgURL)
                    .fallback(android.R.color.transparent)
                    .error(android.R.color.transparent)
                    .override(imgWH, imgWH)
                    .centerInside()
                    .into(vh.missionImageView);
        } else {
            Glide.with(context).load(android.R.color.transparent)
                    .override(imgWH, imgWH)
                    .centerInside()
                    .into(vh.missionImageView);
        }
    }

    /**
     * The awards row and the description share space: with awards shown the description gets one
     * line, without them two.
     */
    private void showAwardLayout(ViewHolder vh) {
        vh.missionAwardsLayout.setVisibility(View.VISIBLE);
        vh.missionDescription.setMaxLines(1);
    }

    private void hideAwardLayout(ViewHolder vh) {
        vh.missionAwardsLayout.setVisibility(View.GONE);
        vh.missionDescription.setMaxLines(2);
    }

    /**
     * Both helpers compare a TimeUtil timestamp with the current time; a time equal to now counts
     * as already started or ended.
     */
    private boolean isActivityStart(String startTime){
        long nowTime = TimeUtil.getLongTime();
        long startTimestamp = TimeUtil.convertTimeToTimestamp(startTime);
        return startTimestamp <= nowTime;
    }
    private boolean isActivityEnd(String endTime){
        long nowTime = TimeUtil.getLongTime();
        long endTimestamp = TimeUtil.convertTimeToTimestamp(endTime);
        return endTimestamp <= nowTime;
    }

    /**
     * Load image.
     */
    @Deprecated
    protected void loadImage(String url, ImageView imageView, int width, int height) {
        // Skips loading while isBusy is set or the url is null, and prints and swallows any
        // exception. bindView loads through Glide directly, so neither this method nor isBusy
        // affects rows bound there.
        try {
            if (!isBusy) {
                if (url != null) {
                    ShePicasso.getInstance()
                            .load(url)
                            .resize(width, height)
                            .centerInside()
                            .into(imageView);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set through setBusy and read by loadImage.
     */
    protected boolean isBusy;

    @Deprecated
    public void setBusy(boolean busy) {
        // Clearing the flag calls notifyDataSetChanged so visible rows are bound again; setting it
        // triggers nothing.
        isBusy = busy;
        if (!busy) {
            notifyDataSetChanged();
        }
    }
}
