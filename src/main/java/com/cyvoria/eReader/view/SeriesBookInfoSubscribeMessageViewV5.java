/*
 * Shows a short message in a popup window that is sized from the screen and placed horizontally
 * centred just above an anchor view. The constructor inflates the layout and fixes the popup size
 * once. show then sets the text and positions the window using that stored size. Both steps cast
 * the context to Activity, so any other context fails with a ClassCastException.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;

public class SeriesBookInfoSubscribeMessageViewV5 extends PopupWindow {
    private Context mContext;
    private View rootLayout;
    LayoutInflater inflater;

    private String message = "";
    private TextView TxMessage;
    private int layout_w;
    private int layout_h;

    /**
     * Width is 60% of the smaller screen edge on a pad and 80% of the screen width otherwise, and
     * height is 21% of that width. For example, a phone 1080 pixels wide gives a popup of 864 by
     * 181 pixels.
     */
    public SeriesBookInfoSubscribeMessageViewV5(Context context) {
        super(context);
        mContext = context;
        this.inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootLayout = inflater.inflate(R.layout.fragment_series_bookinfo_subscribe_msg_v5, null);
        setContentView(rootLayout);
        TxMessage = (TextView) rootLayout.findViewById(R.id.tx_msg);
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (SystemManager.getInstance().isPad()) {
            int smallEdge = Math.min(metrics.widthPixels, metrics.heightPixels);
            this.layout_w = (int) (smallEdge * 0.6f);
        } else {
            this.layout_w = (int) (metrics.widthPixels * 0.8f);
        }
        layout_h = (int) (layout_w * 0.21f);
        this.setWidth(layout_w);
        this.setHeight(layout_h);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        this.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        this.update();
        this.getContentView().setFocusableInTouchMode(true);
        this.getContentView().setFocusable(true);
        this.setAnimationStyle(R.style.AppBaseTheme);
    }

    public void show(View view, String message) {
        if (view == null) {
            return;
        }
        this.message = message;
        TxMessage.setText(message);
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // x centres the popup on the current screen width, e.g. (1080 - 864) / 2 = 108. y puts the
        // popup's bottom edge 10dp above the anchor's top edge on screen. A null anchor returns
        // before the text changes.
        this.showAtLocation(view, Gravity.TOP | Gravity.LEFT, (metrics.widthPixels - layout_w) / 2, location[1] - layout_h - SystemManager.getInstance().convertDpToPixel(10.0F));
    }
}
