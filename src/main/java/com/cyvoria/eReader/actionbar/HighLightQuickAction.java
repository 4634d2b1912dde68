package com.cyvoria.eReader.actionbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;

/**
 * The menu over a text selection in the EPUB reader. Its items report fixed positions to
 * OnActionItemClickListener: 0 colour palette, 1 delete, 2 note, 3..6 the highlight colours,
 * 7 search, 8 translation, 9 copy. The palette item swaps the menu for the colour items and keeps
 * it open; every other item closes it.
 */
public class HighLightQuickAction extends PopupWindows {
    public static final int POS_PALETTE = 0;
    public static final int POS_DELETE = 1;
    public static final int POS_NOTE = 2;
    public static final int POS_SEARCH = 7;
    public static final int POS_TRANSLATION = 8;
    public static final int POS_COPY = 9;

    /** The highlight colours of positions 3..6, as the reader stores them. */
    private static final String[] HIGHLIGHT_COLORS = {
            "rgba(82,209,246,0.3)", "rgba(255,222,0,0.3)", "rgba(255,121,249,0.3)", "rgba(199,237,108,0.3)"};
    private static final int[] HIGHLIGHT_CHIPS = {
            Color.rgb(82, 209, 246), Color.rgb(255, 222, 0), Color.rgb(255, 121, 249), Color.rgb(199, 237, 108)};

    private final View mRootView;
    private final ViewGroup mTrack;
    private OnActionItemClickListener mItemClickListener;
    private SelectionObj mSelectionObj;
    private String mBookId;
    private String mChapter;

    public HighLightQuickAction(Context context, int orientation) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        mRootView = inflater.inflate(orientation == QuickAction.HORIZONTAL ? R.layout.popup_horizontal : R.layout.popup_vertical, null);
        // The items sit in one row on a dark strip inside the layout's track.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        ((ViewGroup) mRootView.findViewById(R.id.tracks)).addView(row);
        mTrack = row;
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(mRootView);
    }

    public void setSelectionObj(SelectionObj selectionObj, String bookId, String chapter) {
        mSelectionObj = selectionObj;
        mBookId = bookId;
        mChapter = chapter;
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) listener.onDismiss();
            }
        });
    }

    /**
     * The menu for a selection. A new selection (no highlight yet) has nothing to delete.
     */
    public void addHighLightActionItem(boolean isNewSelection) {
        mTrack.removeAllViews();
        addTextItem("顏色", POS_PALETTE);
        if (!isNewSelection) {
            addTextItem("刪除", POS_DELETE);
        }
        addTextItem("筆記", POS_NOTE);
        addTextItem("搜尋", POS_SEARCH);
        addTextItem("翻譯", POS_TRANSLATION);
        addTextItem("複製", POS_COPY);
    }

    /**
     * Replaces the items by the four highlight colours; the selection's current colour is framed.
     */
    public void addHighLightColorActionItem() {
        mTrack.removeAllViews();
        String current = mSelectionObj != null ? mSelectionObj.getColor() : null;
        int size = dp(32);
        for (int i = 0; i < HIGHLIGHT_COLORS.length; i++) {
            ImageView chip = new ImageView(mContext);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(HIGHLIGHT_CHIPS[i]);
            if (HIGHLIGHT_COLORS[i].equals(current)) {
                shape.setStroke(dp(3), Color.DKGRAY);
            }
            chip.setImageDrawable(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(dp(6), dp(6), dp(6), dp(6));
            chip.setLayoutParams(params);
            addItem(chip, 3 + i);
        }
    }

    private void addTextItem(String title, int pos) {
        TextView item = new TextView(mContext);
        item.setText(title);
        item.setTextColor(Color.WHITE);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(12), dp(10), dp(12), dp(10));
        addItem(item, pos);
    }

    private void addItem(View item, final int pos) {
        item.setFocusable(true);
        item.setClickable(true);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(HighLightQuickAction.this, pos, pos);
                }
                if (pos != POS_PALETTE) {
                    dismiss();
                }
            }
        });
        mTrack.addView(item);
    }

    /**
     * Shows the menu above rect (in anchor's coordinates), or below it when there is no room above.
     */
    public void show(View anchor, Rect rect) {
        preShow();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(rect);
        anchorRect.offset(location[0], location[1]);

        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int rootWidth = mRootView.getMeasuredWidth();
        int rootHeight = mRootView.getMeasuredHeight();
        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();

        int xPos = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2, screenWidth - rootWidth));
        int yPos = anchorRect.top - rootHeight;
        if (yPos < 0) {
            yPos = anchorRect.bottom;
        }
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    private int dp(float value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public interface OnActionItemClickListener {
        void onItemClick(HighLightQuickAction source, int pos, int actionId);
    }
}
