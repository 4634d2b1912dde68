/*
 * Gives cursor-backed bookshelf adapters shared behaviour, while subclasses bind rows and
 * implement registerOtto and unRegisterOtto. This class provides cover loading, touch and click
 * wiring, and dp/px conversion. Cover size limits are fixed once per process in a static block,
 * based on the device class. Image loading honours a busy flag, and clearing that flag refreshes
 * the list so that deferred loads run. Book and article click handlers are attached only when the
 * adapter is not editable, and they report to the OnAdapterAction set by the owner.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.imageAssist.ImageLoadingListener;
import com.cyvoria.eReader.util.imageloader.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseAdapter extends CursorAdapter {

    protected Context context;
    protected OnAdapterAction onAdapterAction;
    protected Map<String,Integer> chkTypes;

    protected boolean isOttoRegistered = false;
    protected boolean isBusy = false;
    /**
     * setOpenBookOrInfo and setOpenArticle read editable when they attach a listener, while
     * setSeriesClick's handler reads it at tap time.
     */
    protected boolean editable = false;

    private Bitmap defaultBg;


    protected static int defaultImageViewWidth;
    protected static int maxCoverHeight;

    static {
        // Runs once when the class loads, so HBApplication's context must already be available. On
        // a phone at density 2.0, the width is dip2px(90) = (int) 180.5 = 180 px and the height is
        // dip2px(120) = 240 px.
        if (BookShelfLogic.getInstance().isPad()) {
            if (BookShelfLogic.getInstance().isPad768()) {
                defaultImageViewWidth = dip2px(HBApplication.getAppContext(), 120 + 30);
                maxCoverHeight = dip2px(HBApplication.getAppContext(), 140 + 60);
            } else {
                defaultImageViewWidth = dip2px(HBApplication.getAppContext(), 74 + 30);
                maxCoverHeight = dip2px(HBApplication.getAppContext(), 150 + 30);
            }
        } else {
            defaultImageViewWidth = dip2px(HBApplication.getAppContext(), 60 + 30);
            maxCoverHeight = dip2px(HBApplication.getAppContext(), 90 + 30);
        }
    }

    public BaseAdapter(Context context, Cursor c) {
        // Flags of 0 mean CursorAdapter neither requeries automatically nor registers a content
        // observer on the cursor.
        super(context, c, 0);
        this.context = context;
        this.chkTypes = new HashMap<String, Integer>();

        // The default cover bitmap is decoded once per adapter and shown on untagged views before
        // their real cover arrives.
        defaultBg = BitmapUtil.readBitmap(context, R.drawable.nobook_ipad);
    }

    public void setOnAdapterAction(OnAdapterAction onAdapterAction) {
        this.onAdapterAction = onAdapterAction;
    }

    public abstract void registerOtto();

    public abstract void unRegisterOtto();

    public void loadBitmapComplete(View v, int width, int height) {
    }

    public void loadBitmapSize(View v, int width, int height) {
    }

    protected void loadImage(final String coverUrl, final ImageView img) {
        // A view without a tag first shows the default bitmap. While busy, that is all it gets
        // until setBusy(false) causes a rebind.
        if (img.getTag() == null)
            img.setImageBitmap(defaultBg);
        if (!isBusy) loadImage(coverUrl, img, null);
    }

    protected void loadImage(final String coverUrl, final ImageView img, ImageLoadingListener imageLoadingListener) {
        // Untagged views get nobook_ipad as the placeholder and tagged views get 0; both pass the
        // shared cover size.
        if (img.getTag() == null)
            ImageLoader.getInstance(context).DisplayImage(coverUrl, R.drawable.nobook_ipad, img, new float[]{defaultImageViewWidth, maxCoverHeight});
        else
            ImageLoader.getInstance(context).DisplayImage(coverUrl, 0, img, new float[]{defaultImageViewWidth, maxCoverHeight});
    }


    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setBusy(boolean isBusy) {
        this.isBusy = isBusy;
        // Only the switch to not busy refreshes the list, so views are rebound and the loads that
        // loadImage skipped now happen.
        if (!isBusy)
            notifyDataSetChanged();
    }

    protected void setClickEffect(View targetView, final ImageView imgViewEffect) {
        targetView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The filter is cleared on every event and reapplied only on down and move, so up
                // and cancel leave the image unshaded. Returning false leaves the event
                // unconsumed, so click listeners on the view still fire.
                imgViewEffect.clearColorFilter();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        imgViewEffect.setColorFilter(new PorterDuffColorFilter(0x4c000000, PorterDuff.Mode.DARKEN));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }

                imgViewEffect.invalidate();
                return false;
            }

        });
    }

    protected void setOpenBookOrInfo(View targetView, boolean isOrdered, final int order, final int series, final String bookId, final AdapterExtraData adapterExtraData) {
        // In edit mode no listener is set here, so whatever listener the view already had stays
        // attached.
        if (!editable) {
            targetView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ((series & 1) == 1 && order == 0) {
                        onAdapterAction.openBookOrInfo(v, bookId, adapterExtraData);
                    } else {
                        onAdapterAction.openBookOrInfo(v, bookId, adapterExtraData);
                    }
                }

            });
        }
    }

    protected void setOpenArticle(View targetView, final String articleId, final int order, final AdapterExtraData adapterExtraData) {
        if (!editable) {
            targetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdapterAction.openArticleOrInfo(v, articleId, order, adapterExtraData);
                }

            });
        }
    }

    protected void setSeriesClick(View targetView, final View convertView, final View popupParent, final View popupView, View arrowView, final String bookId, final OnBookAction.COVER_TYPE coverType, final int totalBooks, final int position, final AdapterExtraData adapterExtraData) {
        PopupWindow.OnDismissListener odl = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        };

        targetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the book and article handlers, this one is attached in edit mode too, and
                // it passes the editable value current at tap time.
                if (onAdapterAction != null)
                    onAdapterAction.showSeriesBook(convertView, popupParent, popupView, bookId, coverType, odl, editable, totalBooks, position, adapterExtraData);
            }
        });

    }

    /**
     * Groups a row's position with its book name view and loading image view.
     */
    public class coverViewObj {
        public int position;
        public TextView bookNameTextView;
        public ImageView bookLoadingImgView;

        public coverViewObj(int position, TextView bookNameTextView, ImageView bookLoadingImgView) {
            this.position = position;
            this.bookNameTextView = bookNameTextView;
            this.bookLoadingImgView = bookLoadingImgView;
        }
    }


    protected static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for positive input: 90 dp at
        // density 2.625 gives 236.25 + 0.5, which truncates to 236.
        return (int) (dpValue * scale + 0.5f);
    }

    protected static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds the same way: 236 px at density 2.625 gives 89.9 + 0.5, which truncates to 90.
        return (int) (pxValue / scale + 0.5);
    }

}
