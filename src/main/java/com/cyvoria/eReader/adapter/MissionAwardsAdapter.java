/*
 * Binds rows of a mission-awards cursor to list items and passes taps to a MissionAwardsListener.
 * swapCursor caches column indices from each new cursor, and bindView reads row values through
 * those cached indices, so a cursor must pass through swapCursor before rows are bound. For each
 * row, the "type" column picks a MissionFragment.MissionAwardsType and a date colour. image_type
 * chooses between a built-in drawable for that type and a remote image. The expiration date is
 * filled into a localized or reply-supplied pattern. A tap needs network, marks the award read for
 * the current user in BookDBManager and then calls the listener.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;

import java.util.Formatter;
import java.util.IllegalFormatException;

public class MissionAwardsAdapter extends CursorAdapter{

    /**
     * Used by the click handler's network check, which runs after bindView has returned.
     */
    private Context mContext;

    /**
     * 80dp converted to pixels once; every icon load is sized to this square.
     */
    private int imgWH;

    /**
     * Called on each row tap without a null check, so a listener must be passed in.
     */
    private MissionAwardsListener mListener;

    public interface MissionAwardsListener {
        void OnMissionAwardsClick(MissionFragment.MissionAwardsType type, String dataId, String image_type, String items_id, String point);
    }

    public MissionAwardsAdapter(Context context, Cursor c, int flags, MissionAwardsListener listener) {
        super(context, c, flags);
        mContext = context;
        mListener = listener;
        imgWH = SystemManager.getInstance().convertDpToPixel(80.0F);
    }

    /**
     * One holder per inflated row, stored as the view's tag in newView so bindView skips
     * findViewById.
     */
    private class ViewHolder {
        RelativeLayout missionItemLayout;
        TextView tvTitle;
        TextView tvDate;
        TextView tvDescription;
        ImageView ivUnRead;
        ImageView ivIcon;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_mission_awards_list_adapter, null);

        ViewHolder vh = new ViewHolder();
        vh.missionItemLayout = view.findViewById(R.id.layout_mission_item);

        vh.tvTitle =  view.findViewById(R.id.mission_title);
        vh.tvDescription  =  view.findViewById(R.id.mission_description);
        vh.tvDate =  view.findViewById(R.id.mission_date);
        vh.ivUnRead = view.findViewById(R.id.iv_unread);
        vh.ivIcon = view.findViewById(R.id.mission_img);

        view.setTag(vh);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        final int position = cursor.getPosition();
        ViewHolder vh = (ViewHolder) view.getTag();
        if (vh == null) {
            return;
        }
        // These indices come from the last non-null swapCursor call; an index is -1 if the cursor
        // lacked that column.
        final String dataId = cursor.getString(indexDataId);
        String name = cursor.getString(indexName);
        String title = cursor.getString(indexTitle);
        final String imageType = cursor.getString(indexImageType);
        final String imagePointer = cursor.getString(indexImagePointer);
        String expiration = cursor.getString(indexExpiration);
        String resouces = cursor.getString(indexResources);
        int isRead = cursor.getInt(indexRead);

        vh.tvTitle.setText(name);
        vh.tvDescription.setText(title);

        // The placeholder is set first so a recycled row never keeps an earlier icon when no load
        // starts below, as with an unknown image_type or while isBusy is set.
        vh.ivIcon.setImageResource(R.drawable.mission_item_circle_imgbk);

        vh.ivUnRead.setVisibility(0 == isRead ? View.VISIBLE : View.GONE);

        Resources resource = context.getResources();
        String dateFormat = resource.getString(R.string.mission_awards_date);
        String color = "#555555";
        MissionFragment.MissionAwardsType type = MissionFragment.MissionAwardsType.POINT;
        // The type arrives as a string; a null or unknown value keeps POINT with the default grey
        // date colour.
        String type1 = cursor.getString(indexResources_type);
        if(type1 != null) {
            switch (type1) {
                case "1":
                    type = MissionFragment.MissionAwardsType.POINT;
                    color = "#555555";
                    break;
                case "2":
                    type = MissionFragment.MissionAwardsType.TRIAL;
                    color = "#555555";
                    break;
                case "3":
                    type = MissionFragment.MissionAwardsType.BOOK_ANY;
                    color = "#555555";
                    break;
                case "4":
                    type = MissionFragment.MissionAwardsType.BOOK_DISCOUNT;
                    color = "#555555";
                    break;
                case "5":
                    type = MissionFragment.MissionAwardsType.GIFT;
                    color = "#FF0000";
                    // For gifts, the expiry line uses the data_reply text instead of the localized
                    // pattern, with the date in its %s; a null reply gives an empty line.
                    dateFormat = cursor.getString(indexResources_data_reply);
                    if (dateFormat == null) dateFormat = "";
                    break;
                case "6":
                    // "6" maps to the same BOOK_DISCOUNT type, and so the same coupon icon, as
                    // "4".
                    type = MissionFragment.MissionAwardsType.BOOK_DISCOUNT;
                    color = "#555555";
                    break;
                case "7":
                    type = MissionFragment.MissionAwardsType.BOOK_SPECIFY;
                    color = "#555555";
                    break;
                default:
                    break;
            }
        }

        // image_type must be non-null here. "0" picks a drawable by award type, "1" and "2" both
        // load the mission domain plus image_pointer, and any other value leaves the placeholder.
        if (imageType.equals("0")) {
            switch(type) {
                case POINT:
                    loadImage(context, R.drawable.pic_gotpoint, vh.ivIcon, imgWH, imgWH);
                    break;
                case TRIAL:
                    loadImage(context, R.drawable.pic_experience, vh.ivIcon, imgWH, imgWH);
                    break;
                case BOOK_ANY:
                    loadImage(context, R.drawable.pic_book, vh.ivIcon, imgWH, imgWH);
                    break;
                case BOOK_SPECIFY:
                case BOOK_DISCOUNT:
                    loadImage(context, R.drawable.pic_coupon, vh.ivIcon, imgWH, imgWH);
                    break;
                case GIFT:
                    loadImage(context, R.drawable.pic_gift, vh.ivIcon, imgWH, imgWH);
                    break;
            }
        } else if (imageType.equals("2")) {
            String imgURL = FeedApiURL.getMissionDomain() + imagePointer;
            loadImage(context, imgURL, vh.ivIcon, imgWH, imgWH);
        } else if (imageType.equals("1")) {
            String imgURL = FeedApiURL.getMissionDomain() + imagePointer;
            loadImage(context, imgURL, vh.ivIcon, imgWH, imgWH);
        }

        // Only the part of expiration before its first space is formatted. For example, "D T" with
        // the pattern "Until %s" gives "Until D". A gift reply with no specifier shows unchanged,
        // because Formatter ignores extra arguments.
        StringBuilder formatDate = new StringBuilder();
        Formatter dateFormatter = new Formatter(formatDate);
        String tempExpiration[] = expiration.split(" ");
        try {
            dateFormatter.format(dateFormat, tempExpiration[0]);
        } catch (IllegalFormatException e) {
            // A '%' that is no valid specifier shows as plain text.
            formatDate.setLength(0);
            formatDate.append(dateFormat);
        }
        // Closing the formatter leaves its text in formatDate, which is read next.
        dateFormatter.close();
        vh.tvDate.setText(formatDate.toString());
        // The date colour follows the award type: red for gifts, grey for the others.
        vh.tvDate.setTextColor(Color.parseColor(color));
        final MissionFragment.MissionAwardsType tempAwardsType = type;
        vh.missionItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SystemManager.checkNetWorkState(mContext))
                    return;

                // The read flag is updated for the signed-in user from SystemManager, not for a
                // user taken from a cursor column.
                final String userId = SystemManager.getInstance().getCurrentUser();
                BookDBManager.getInst().updateMissionAwardsIsRead(userId, dataId, true);

                // The points argument is always empty here; image_pointer is passed as the
                // listener's items_id.
                mListener.OnMissionAwardsClick(tempAwardsType, dataId, imageType, imagePointer, "");
            }
        });
    }

    /**
     * Filled by swapCursor; as int fields they start at 0, so before the first non-null swapCursor
     * every lookup reads column 0.
     */
    int indexDataId, indexImageType, indexImagePointer, indexName, indexTitle;
    int indexExpiration, indexResources, indexRead;
    int indexResources_type, indexResources_limitation, indexResources_type_name;
    int indexResources_points, indexResources_serial_no, indexResources_data_reply, indexResources_reply_status;

    @Override
    public Cursor swapCursor(Cursor c) {
        // A null cursor keeps the old indices and still goes to super; CursorAdapter.changeCursor
        // also runs through this method.
        if (c != null) {
            indexDataId = c.getColumnIndex("dataId");
            indexName = c.getColumnIndex("name");
            indexTitle = c.getColumnIndex("title");
            indexImageType = c.getColumnIndex("image_type");
            indexImagePointer = c.getColumnIndex("image_pointer");
            indexExpiration = c.getColumnIndex("expiration");
            indexResources = c.getColumnIndex("resources");
            indexRead = c.getColumnIndex("read");

            indexResources_type = c.getColumnIndex("type");
            indexResources_limitation = c.getColumnIndex("limitation");
            indexResources_type_name = c.getColumnIndex("type_name");
            indexResources_points = c.getColumnIndex("points");
            indexResources_serial_no = c.getColumnIndex("serial_no");
            indexResources_data_reply = c.getColumnIndex("data_reply");
            indexResources_reply_status = c.getColumnIndex("reply_status");
        }
        return super.swapCursor(c);
    }

    /**
     * Load image.
     */
    protected void loadImage(Context context, String url, ImageView imageView, int width, int height) {
        // Nothing loads while isBusy is set or the url is null, so the placeholder set in bindView
        // stays. The fallback and error images are that same placeholder, so a null model and a
        // failed download look alike.
        try {
            if (!isBusy) {
                if (url != null) {
                    Glide.with(context).load(url)
                            .fallback(R.drawable.mission_item_circle_imgbk)
                            .error(R.drawable.mission_item_circle_imgbk)
                            .override(width, height)
                            .centerInside()
                            .into(imageView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load image.
     */
    protected void loadImage(Context context, int resourceId, ImageView imageView, int width, int height) {
        try {
            if (!isBusy) {
                // A resource id of zero or below counts as no image and leaves the current
                // drawable.
                if (resourceId > 0) {
                    Glide.with(context).load(resourceId)
                            .fallback(R.drawable.mission_item_circle_imgbk)
                            .error(R.drawable.mission_item_circle_imgbk)
                            .override(width, height)
                            .centerInside()
                            .into(imageView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set through setBusy; both loadImage overloads check it before loading.
     */
    protected boolean isBusy;

    @Deprecated
    public void setBusy(boolean busy) {
        // Clearing the flag rebinds visible rows through notifyDataSetChanged, so images skipped
        // while busy load then.
        isBusy = busy;
        if (!busy) {
            notifyDataSetChanged();
        }
    }
}
