package com.cyvoria.eReader.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * The reader's small pop-up menu: made from a layout at a fixed size, opened above its button and
 * closed by the button's next press.
 */
public class PopupAnimation {

    public static PopupWindow getPopupAnimation(Context context, int layoutId, int width, int height) {
        View content = LayoutInflater.from(context).inflate(layoutId, null);
        PopupWindow popup = new PopupWindow(content, width, height, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(android.R.style.Animation_Dialog);
        return popup;
    }

    /** Opens popup right above anchor, its left edges lined up; closes it when open. */
    public static void showAtLocationByTop(PopupWindow popup, View anchor) {
        if (popup == null || anchor == null) return;
        if (popup.isShowing()) {
            popup.dismiss();
            return;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] - popup.getHeight());
    }
}
