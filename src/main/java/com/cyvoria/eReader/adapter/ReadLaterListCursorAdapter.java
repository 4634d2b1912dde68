/*
 * Binds a cursor of saved articles to swipeable list rows that show a title, a source name and a
 * cover image, and lets the user delete a row from its swiped-open back layer. swapCursor caches
 * column positions from each new cursor. newView builds a row and stores its ViewHolder as the
 * view tag, and bindView then reads the cached columns to fill that holder. A delete tap closes
 * the row's swipe through the SwipeListView, then hands the article id and type to the adapter
 * action callback if one is set. A flag tracks event-bus registration so unregistering happens
 * only after registering.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.imageloader.ImageLoader;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.text.DecimalFormat;

public class ReadLaterListCursorAdapter extends BaseAdapter {
    private final String TAG = "ReadLaterListCursorAdapter";
    /**
     * Column positions into the current cursor, refreshed by swapCursor; each holds -1 when the
     * cursor lacks that column.
     */
    int indexTitle;
    int indexPic;
    int indexType;
    int indexSourceName;
    int indexIsReaded;
    int indexArticleId;

    private int itemLayout;
    private BookLogic.BookSelfType type;
    /**
     * Shown when a row has no picture; it is decoded once in the constructor and reused by every
     * row.
     */
    private Bitmap defaulteBmp;
    private static final DecimalFormat READ_FOMAT = new DecimalFormat("###%");

    private SwipeListView swipeListView;

    public ReadLaterListCursorAdapter(Context context, Cursor c, int itemLayout, BookLogic.BookSelfType type, SwipeListView swipeListView) {
        super(context, c);
        this.itemLayout = itemLayout;
        this.type = type;
        this.swipeListView = swipeListView;
        defaulteBmp = BitmapUtil.readBitmap(context, R.drawable.article_def);
    }

    @Override
    public int getCount(){
        // With no cursor yet, the list reports zero rows rather than calling into a null cursor.
        if (this.getCursor() == null) {
            return 0;
        }
        else {
            return this.getCursor().getCount();
        }
    }
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor's row position is captured so the delete listener below closes the matching
        // list row.
        int postion = cursor.getPosition();
        ViewHolder holder = (ViewHolder) view.getTag();
        String name = cursor.getString(indexSourceName);
        String title = cursor.getString(indexTitle);
        String cover = cursor.getString(indexPic);
        String articleId = cursor.getString(indexArticleId);
        int articleType = cursor.getInt(indexType);

        holder.chk.setVisibility(View.INVISIBLE);
        setOpenArticle(holder.item_list_front, articleId, articleType, null);
        holder.name.setText(title);
        holder.author.setText(view.getResources()
                .getString(R.string.book_from) + name);

        // Clearing the image first keeps a recycled row from showing the previous row's cover
        // while the new one is requested.
        holder.cover.setImageBitmap(null);

        // A null or empty picture path falls back to the default bitmap; any other value is handed
        // to loadImage.
        if (cover != null && cover.compareTo("") != 0){
            loadImage(cover, holder.cover);
        }
        else{
            holder.cover.setImageBitmap(defaulteBmp);
        }

        // The listener is set again on every bind because recycled rows would otherwise keep the
        // previous row's position and article id.
        setSwipeDeleteLayoutClick(holder.llDelete, postion, articleId, articleType);

    }

    @Override
    protected void loadImage(String pic, ImageView iv) {
        // Passes a placeholder resource and a two-element bound, the default view width and the
        // maximum cover height, to the shared image loader.
        ImageLoader.getInstance(this.context).DisplayImage(pic, R.drawable.nobook_ipad, iv, new float[]{defaultImageViewWidth, maxCoverHeight});
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // 加载itemLayout为listitem的布局文件
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, null);
        // 创建viewholer对象
        ViewHolder holder = new ViewHolder();
        // 填充view
        holder.cover = (ImageView) view.findViewById(R.id.item_book_img);
        holder.name = (TextView) view.findViewById(R.id.item_list_name);
        holder.author = (TextView) view.findViewById(R.id.item_list_author);
        holder.chk = (CheckBox) view.findViewById(R.id.item_chk);
        holder.llSpace = (LinearLayout) view.findViewById(R.id.llSpace);
        holder.llDelete = (LinearLayout)view.findViewById(R.id.llDelete);
        holder.item_list_cover = (RelativeLayout) view.findViewById(R.id.item_list_cover);
        holder.item_list_base_front = (RelativeLayout) view.findViewById(R.id.item_list_base_front);
        holder.item_list_front = (LinearLayout) view.findViewById(R.id.item_list_front);
        holder.item_list_base_back = (RelativeLayout) view.findViewById(R.id.item_list_base_back);
        // The checkbox takes no input here: it cannot be clicked and starts hidden.
        holder.chk.setClickable(false);
        holder.chk.setVisibility(View.GONE);
        // 这是android中的viewholder模式，通过setTag将datahodler对象和view绑定
        view.setTag(holder);
        return view;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Indexes are looked up before the superclass receives the cursor, so they are ready when
        // rows are bound; a null cursor keeps the old values.
        if (c != null) {
            indexTitle = c.getColumnIndex("title");
            indexPic = c.getColumnIndex("pic");
            indexType = c.getColumnIndex("type");
            indexSourceName = c.getColumnIndex("sourceName");
            indexIsReaded = c.getColumnIndex("isRead");
            indexArticleId = c.getColumnIndex("articleId");
        }
        return super.swapCursor(c);
    }

    @Override
    public void loadBitmapComplete(View paramView, int paramInt1,
                                   int paramInt2) {

    }

    /**
     * click to delete
     * need : delete position
     */
    private void setSwipeDeleteLayoutClick(LinearLayout llDelete, final int position, final String articleId, final int type) {
        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swiped row is returned to its front layer before the host is asked to delete
                // the article.
                closeClickedItem(position);

                LogUtil.i("SwipeDeleteLayoutClick, position :" + position);

                if (onAdapterAction != null) {
                    onAdapterAction.swipeViewDeleteArticle(articleId, type);
                }
            }
        });
    }

    /**
     * close the swiped-open item
     */
    private void closeClickedItem(final int position) {
        if (swipeListView != null) {
            // SwipeListView positions include header rows, so the cursor position is shifted by
            // the header count; with two headers, cursor row 3 closes list position 5.
            swipeListView.closeAnimate(position + swipeListView.getHeaderViewsCount());
        }
    }
    public void setSwipeListView(SwipeListView swipeListView) {
        this.swipeListView = swipeListView;
    }
    @Override
    public void registerOtto() {
        LogUtil.d(TAG, "registerOtto");
        BusProvider.getInstance().register(this);
        isOttoRegistered = true;
    }

    @Override
    public void unRegisterOtto() {
        LogUtil.d(TAG, "unRegisterOtto");
        // The flag stops the bus from being asked to unregister an adapter it never registered,
        // and makes repeated calls harmless.
        if (isOttoRegistered) {
            BusProvider.getInstance().unregister(this);
            isOttoRegistered = false;
        }
    }

    /**
     * Caches the row's child views so bindView avoids repeated findViewById lookups.
     */
    protected class ViewHolder {
        ImageView cover;
        TextView name;
        TextView author;

        CheckBox chk;
        LinearLayout llSpace;
        LinearLayout llDelete;
        RelativeLayout item_list_cover;
        RelativeLayout  item_list_base_front;
        LinearLayout item_list_front;
        RelativeLayout  item_list_base_back;
    }

}
