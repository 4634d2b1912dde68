/*
 * Dialog that hosts a BookInfoDescriptionEditDialogLayout for editing a book description, passing
 * the description and edit listener through to it, and sizes its content to a fixed share of the
 * screen.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.cyvoria.eReader.fragment.books.BookInfoDescriptionEditFragment;

/**
 * edit book description dialog
 */
public class BookInfoDescriptionEditDialog extends Dialog {
    private Context mContext;
    private String mDescription;
    private BookInfoDescriptionEditFragment.BookDescriptionEditListener mListener;

    public BookInfoDescriptionEditDialog(Context context, int theme, String description, BookInfoDescriptionEditFragment.BookDescriptionEditListener listener) {
        super(context, theme);
        mContext = context;
        mDescription = description;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set view
        BookInfoDescriptionEditDialogLayout dialogLayout = new BookInfoDescriptionEditDialogLayout(mContext, mDescription, mListener);
        // set width and height
        DisplayMetrics dm = new DisplayMetrics();
        // The context given to the constructor must be an Activity, since its window manager
        // supplies the display size.
        Activity activity = (Activity)mContext;
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // For a 1080 by 1920 pixel display, the content is 972 by 1536 pixels: 90 percent of the
        // width and 80 percent of the height.
        int width = (int)(dm.widthPixels * 0.9);  // Dialog width
        int height = (int)(dm.heightPixels * 0.8);   // Dialog height - max 80%

        // set size of dialog
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

        setContentView(dialogLayout, params);
    }
}
