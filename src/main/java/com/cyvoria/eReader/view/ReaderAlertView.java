package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvoria.eReader.manager.UserPreferencesManager;

/**
 * The reader's first-use tips over the page: where to tap to turn pages (mirrored for books read
 * right to left) and to open the menu. A tap closes it for good on this shelf (the VIP shelf keeps
 * its own flag) and tells readerAletrListen.
 */
public class ReaderAlertView extends FrameLayout {

    public interface readerAletrListen {
        void cancelAlert();
    }

    public ReaderAlertView(Context context, boolean isReverse, boolean isShowTips, final boolean isVipShelf, final readerAletrListen listener) {
        super(context);
        setBackgroundColor(Color.argb(0xB3, 0, 0, 0));
        setClickable(true);
        if (isShowTips) {
            TextView tips = new TextView(context);
            tips.setTextColor(Color.WHITE);
            tips.setTextSize(18);
            tips.setGravity(Gravity.CENTER);
            tips.setText(isReverse ? "點右側：上一頁\n點左側：下一頁\n點中間：開啟選單\n\n點一下關閉"
                    : "點左側：上一頁\n點右側：下一頁\n點中間：開啟選單\n\n點一下關閉");
            addView(tips, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVipShelf) {
                    UserPreferencesManager.getInstance().saveReaderVipAlert(1);
                } else {
                    UserPreferencesManager.getInstance().saveReaderAlert(1);
                }
                if (listener != null) {
                    listener.cancelAlert();
                }
            }
        });
    }
}
