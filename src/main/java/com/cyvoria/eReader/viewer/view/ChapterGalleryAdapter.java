package com.cyvoria.eReader.viewer.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;

import java.io.File;
import java.util.List;

/**
 * The chapter strip of the image readers' action bar, over the book's chapter rows: each item is
 * the chapter's thumbnail and name, and the current chapter (or the one tapped first, with touch
 * layout 1) is framed. An item's id is the 1-based page the chapter starts on (for a PDF book) or
 * the chapter number.
 */
public class ChapterGalleryAdapter extends CursorAdapter {

    private final int mTouchLayout;
    private final PPdfBook mBook;
    private final String mWorkingDir;
    private final boolean mIsBookLife;
    private final List<String> mPreviewList;
    private int mChapter = -1;
    private String mChapterId;
    private long mSelectedId = -1;

    public ChapterGalleryAdapter(Context context, Cursor c, int flags, int touchLayout, PPdfBook book) {
        this(context, c, flags, touchLayout, book, null, null, false, null);
    }

    public ChapterGalleryAdapter(Context context, Cursor c, int flags, int touchLayout, String htmlRoot, String workingDir) {
        this(context, c, flags, touchLayout, null, htmlRoot, workingDir, false, null);
    }

    public ChapterGalleryAdapter(Context context, Cursor c, int flags, int touchLayout, String htmlRoot, String workingDir,
                                 boolean isBookLife, List<String> previewList) {
        this(context, c, flags, touchLayout, null, htmlRoot, workingDir, isBookLife, previewList);
    }

    private ChapterGalleryAdapter(Context context, Cursor c, int flags, int touchLayout, PPdfBook book, String htmlRoot,
                                  String workingDir, boolean isBookLife, List<String> previewList) {
        super(context, c, flags);
        mTouchLayout = touchLayout;
        mBook = book;
        mWorkingDir = workingDir;
        mIsBookLife = isBookLife;
        mPreviewList = previewList;
    }

    public int getTouchLayout() {
        return mTouchLayout;
    }

    public void setChapter(int chapter) {
        mChapter = chapter;
        mChapterId = null;
        mSelectedId = -1;
    }

    /** Makes the chapter with this id the current one, and puts the cursor on its row. */
    public void setChapterId(String chapterId) {
        mChapterId = chapterId;
        mSelectedId = -1;
        getSelected();
    }

    /** Marks the item with this id as the selected one. */
    public void setSelected(long itemId) {
        mSelectedId = itemId;
        notifyDataSetChanged();
    }

    /** The position of the current chapter's item, 0 when there is none. */
    public int getSelected() {
        Cursor cursor = getCursor();
        if (cursor == null) return 0;
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor.moveToPosition(i) && isCurrent(cursor)) return i;
        }
        return 0;
    }

    private boolean isCurrent(Cursor cursor) {
        if (mSelectedId >= 0) return itemId(cursor) == mSelectedId;
        if (mChapterId != null) return mChapterId.equals(cursor.getString(cursor.getColumnIndexOrThrow("chapterId")));
        return cursor.getInt(cursor.getColumnIndexOrThrow("chapter")) == mChapter;
    }

    private long itemId(Cursor cursor) {
        int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("chapter"));
        if (mBook != null) {
            int[] bound = mBook.getChapterBound(chapter);
            if (bound != null) return bound[0] + 1;
        }
        return chapter;
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) return 0;
        return itemId(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));
        item.setLayoutParams(new Gallery.LayoutParams((int) (90 * density), ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView thumb = new ImageView(context);
        thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.addView(thumb, new LinearLayout.LayoutParams((int) (80 * density), (int) (110 * density)));
        TextView name = new TextView(context);
        name.setTextColor(Color.WHITE);
        name.setSingleLine(true);
        item.addView(name);
        return item;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        LinearLayout item = (LinearLayout) view;
        ImageView thumb = (ImageView) item.getChildAt(0);
        TextView name = (TextView) item.getChildAt(1);
        name.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        item.setBackgroundColor(isCurrent(cursor) ? Color.rgb(0xFF, 0x8A, 0x00) : Color.TRANSPARENT);

        Object image = thumbnail(cursor);
        if (image != null) {
            Glide.with(context).load(image).placeholder(R.drawable.def_chapter).error(R.drawable.def_chapter).into(thumb);
        } else {
            thumb.setImageResource(R.drawable.def_chapter);
        }
    }

    /** The chapter's picture: the book-life preview, or the chapter image (a URL or a file of the book). */
    private Object thumbnail(Cursor cursor) {
        if (mIsBookLife && mPreviewList != null && cursor.getPosition() < mPreviewList.size()) {
            return mPreviewList.get(cursor.getPosition());
        }
        int pdfImgIndex = cursor.getColumnIndex("pdfImg");
        String pdfImg = pdfImgIndex > -1 ? cursor.getString(pdfImgIndex) : null;
        if (pdfImg != null && pdfImg.length() > 0) {
            return pdfImg.startsWith("http") || mWorkingDir == null ? pdfImg : new File(mWorkingDir, pdfImg);
        }
        return null;
    }
}
