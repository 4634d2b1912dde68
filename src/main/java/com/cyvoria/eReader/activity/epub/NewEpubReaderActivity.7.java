package com.cyvoria.eReader.activity.epub;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.fragment.personal.MyDocumentDrawlineFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.MyDocumentDrawlineDialog;
import com.cyvoria.eReader.viewer.epub.EpubZoomInView;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewPageFragment;
import com.cyvoria.eReader.viewer.newepub.NewEPubChapterData;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader screen for EPUB books that keeps the bookmark icon, highlights and note tags in step with
 * the current page.
 */
public class NewEpubReaderActivity extends BaseReaderActivity implements OnFragmentAction {
    private ImageButton bookMarkImg;
    private BookSetting mBookSettingData;
    private EpubZoomInView zoomInView;
    private boolean mIsArticle = false;
    private boolean mIsBookLife = false;
    private String mBookId;
    private String mBookName;
    private String mDirection = "ltr";
    private Handler mHandler;
    protected FrameLayout mContentLayout;
    private int mDeviceWidth = 0;
    private float mDeviceDensity = 0.0f;

    /**
     * Rebuilt on every draw-line load, holding only rows whose chapter maps to a position.
     */
    private ArrayList<SelectionObj> mSelectionList = new ArrayList<SelectionObj>();

    // 目前頁碼
    private int mCurrentPosition = -1;

    // 是否Reader初始化完成
    protected boolean mIsReaderInitFinished = false;
    private boolean mIsOnPause2 = false;

    private List<ImageView> mDrawLineImgViewList = new ArrayList<>();

    private boolean checkBookMark() {
        if (!isLastPage(mCurrentPosition)) {
            EPubPreviewPageFragment mCurrentFragment = getPreviewPageFragment(mCurrentPosition);
            if (mCurrentFragment != null && mCurrentFragment.isInitFinished()) {
                int position = mCurrentPosition;
                String chapterid = getChapterIdFromPosition(
                        getRealPosition(position, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))));
                double currPercent = 0;
                double nextPercent = 0;
                int currentPage = mCurrentFragment.getCurrentPage();
                // Page 0 leaves currPercent at 0 without calling getPercentInChapter.
                if (currentPage > 0) {
                    currPercent = getPercentInChapter(currentPage, mCurrentFragment.getPageCount());
                }
                // The bookmark range runs from this page to the next one, as chapter percentages.
                // For example, page 3 of 10 checks getPercentInChapter(3, 10) to
                // getPercentInChapter(4, 10). On page 10 of 10 there is no next page, so both ends
                // use page 10.
                currentPage = currentPage + 1;
                if (currentPage > mCurrentFragment.getPageCount()) {
                    if (currentPage - 1 > 0) {
                        nextPercent = getPercentInChapter(currentPage - 1, mCurrentFragment.getPageCount());
                    }
                } else {
                    nextPercent = getPercentInChapter(currentPage, mCurrentFragment.getPageCount());
                }

                // Integer.valueOf throws NumberFormatException if the chapter id is not a decimal
                // number.
                final boolean exist = BookLogic.getInstance().checkBookMarkExistByChapterPercent(mBookId, Integer.valueOf(chapterid), currPercent,
                        nextPercent);

                // Only the icon update is posted. The lookup above runs on the calling thread, and
                // exist is returned at once.
                mHandler.post(new Runnable() {
                    public void run() {
                        if ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                            bookMarkImg.setBackgroundDrawable(exist ? getResources().getDrawable(R.drawable.bookmark2_done)
                                    : getResources().getDrawable(R.drawable.bookmark2_none));
                        } else {
                            bookMarkImg.setBackgroundDrawable(exist ? getResources().getDrawable(R.drawable.bookmark_done)
                                    : getResources().getDrawable(R.drawable.bookmark_none));
                        }
                    }
                });
                return exist;
            }
        }
        // On the last page, or when the page fragment is missing or not initialised, this counts
        // as no bookmark and the icon is left unchanged.
        return false;
    }

    // 點選書籤時
    protected void toggleBookMark() {
        if (!PersonalLogic.getInstance().isLogin()) {
            showToastMsg(getMsg(7));
            return;
        } else if (PersonalLogic.getInstance().isExperience()) {
            showToast(getResources().getString(R.string.experience_toast_no_favorite));
            return;
        } else {

            EPubPreviewPageFragment mCurrentFragment = getPreviewPageFragment(mCurrentPosition);
            if (mCurrentFragment != null && mCurrentFragment.isInitFinished()) {
                double nextPercent = 0;

                String chapterid =
                        getChapterIdFromPosition(getRealPosition(mCurrentPosition, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))));
                double percent = mCurrentFragment.getCurrentPagePercent();

                double currPercent = getPercentInChapter(mCurrentFragment.getCurrentPage(), mCurrentFragment.getPageCount());

                // On the last page of the chapter, both ends of the range are the same page,
                // matching the range checkBookMark queries.
                if (mCurrentFragment.getCurrentPage() + 1 > mCurrentFragment.getPageCount()) {
                    nextPercent = getPercentInChapter(mCurrentFragment.getCurrentPage(), mCurrentFragment.getPageCount());
                } else {
                    nextPercent = getPercentInChapter(mCurrentFragment.getCurrentPage() + 1, mCurrentFragment.getPageCount());
                }

                if (!BookLogic.getInstance().checkBookMarkExistByChapterPercent(mBookId, Integer.valueOf(chapterid), currPercent, nextPercent)) {
                    // The current time in milliseconds names the page snapshot file and is stored
                    // with the bookmark, linking the row to its PNG.
                    String name = System.currentTimeMillis() + "";
                    String path = BookManager.getInstance().getPersonalBookMarkDir() + name;
                    Bitmap bmp = mCurrentFragment.getCurrentPageCatch();
                    if (bmp != null) {
                        try {
                            FileOutputStream fout = new FileOutputStream(path);
                            // PNG is lossless, so the quality value 90 has no effect.
                            bmp.compress(Bitmap.CompressFormat.PNG, 90, fout);
                            fout.close();

                        } catch (IOException e) {
                        }
                        // The bitmap is recycled after writing and must not be used again.
                        if (!bmp.isRecycled()) {
                            bmp.recycle();
                        }
                    }

                    // This runs even when no snapshot was taken, so a bookmark row can exist
                    // without a file.
                    BookLogic.getInstance().insertBookMarkByPercentInChapter(mBookId, Integer.valueOf(chapterid), percent, currPercent, nextPercent, name);
                } else
                // 此頁已有書籤，刪除書籤
                {
                    // File removal runs before the rows are deleted, using the same chapter and
                    // range.
                    BookLogic.getInstance().deleteBookMarkFileByPercent(mBookId, Integer.valueOf(chapterid), currPercent, nextPercent);

                    BookLogic.getInstance().deleteCurrentUserBookmarkByPercentInChapter(mBookId, Integer.valueOf(chapterid), currPercent, nextPercent);
                }

                // Queries the database again so the icon shows the new state.
                checkBookMark();

            }
        }
    }

    // 初始化畫線Loader
    private void initDrawLineLoader() {
        // Loader id 0. initLoader reuses an existing loader with this id instead of starting a new
        // query.
        LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                Loader<Cursor> cursorLoader = BookLogic.getInstance().getDrawLineLoader(getUserId_2(), mBookId);
                return cursorLoader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // Tags are removed only when the row count changes. With an equal count, the old
                // tag views stay until checkDrawlineTag redraws them.
                if (cursor.getCount() != mSelectionList.size()) {
                    cleanDrawlineTag();
                }
                mSelectionList.clear();
                int indexColIndex = cursor.getColumnIndex(BookDrawLineTable._id);
                int chapterColIndex = cursor.getColumnIndex("chapter");
                int percentColIndex = cursor.getColumnIndex("percent");
                int startOffsetColIndex = cursor.getColumnIndex("startOffset");
                int endOffsetColIndex = cursor.getColumnIndex("endOffset");
                int contentColIndex = cursor.getColumnIndex("content");
                int noteColIndex = cursor.getColumnIndex("note");
                int colorColIndex = cursor.getColumnIndex("color");

                if (cursor.moveToFirst()) {
                    do {
                        try {
                            int chapter = cursor.getInt(chapterColIndex);
                            // Rows whose chapter has no position (-1) are skipped. A row that
                            // fails to read is logged and skipped without stopping the loop.
                            int position = getPositionFromChapter(chapter);
                            if (position != -1) {
                                SelectionObj selectObj = new SelectionObj(position);
                                selectObj.setId(cursor.getLong(indexColIndex));
                                selectObj.setChapter(cursor.getInt(chapterColIndex));
                                selectObj.setPercent(cursor.getDouble(percentColIndex));
                                selectObj.setStartOffset(cursor.getInt(startOffsetColIndex));
                                selectObj.setEndOffset(cursor.getInt(endOffsetColIndex));
                                selectObj.setText(cursor.getString(contentColIndex));
                                selectObj.setNote(cursor.getString(noteColIndex));
                                selectObj.setColor(cursor.getString(colorColIndex));
                                mSelectionList.add(selectObj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                    // Highlights are sent to the page only when the cursor has rows and the reader
                    // has finished initialising. An empty result clears mSelectionList without
                    // redrawing the page.
                    if (mIsReaderInitFinished) {
                        restoreHightLight(mCurrentPosition);
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    // 回復畫線
    private void restoreHightLight(int position) {
        // The first call after mIsOnPause2 is set consumes the flag. In vertical mode that call
        // restores nothing.
        if (mIsOnPause2) {
            mIsOnPause2 = false;
            if (isVerticalMode()) {
                return;
            }
        }
        EPubPreviewPageFragment mCurrentFragment = getPreviewPageFragment(position);
        if (mCurrentFragment != null && mCurrentFragment.isInitFinished()) {
            ArrayList<String> arrayList = new ArrayList<String>();
            for (int i = 0; i < mSelectionList.size(); i++) {
                // 判斷畫線是否在此頁
                if (getRealPosition(mSelectionList.get(i).getPosition(), (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) == position) {
                    SelectionObj tmp = mSelectionList.get(i);
                    // An offset of -1 means no text range, so those selections are not sent to the
                    // page.
                    if (tmp.getStartOffset() != -1 && tmp.getEndOffset() != -1) {
                        arrayList.add(tmp.toArrayString());
                    }
                }
            }
            mCurrentFragment.restoryHighLight(arrayList);
        }
    }

    // 建立BookDrawLine物件
    private BookDrawLine parseSelectionObjToDrawLine(SelectionObj selectObj) {
        String userid = getUserId_2();
        BookDrawLine bookDrawLine = new BookDrawLine(userid, mBookId);
        bookDrawLine.setChapter(selectObj.getChapter());
        bookDrawLine.setPercent(selectObj.getPercent());
        bookDrawLine.setPercentInChapter(selectObj.getPercentInChapter());
        bookDrawLine.setStartOffset(selectObj.getStartOffset());
        bookDrawLine.setEndOffset(selectObj.getEndOffset());
        bookDrawLine.setContent(selectObj.getText());
        bookDrawLine.setNote(selectObj.getNote());
        bookDrawLine.setColor(selectObj.getColor());
        return bookDrawLine;
    }
    // 編輯筆記 Dialog

    private void showEditNoteView(int position, SelectionObj mSelectionObj, final boolean isNoteMode) {
        // Note editing is unavailable in vertical mode and when the position has no chapter data.
        if (isVerticalMode()) {
            return;
        }

        NewEPubChapterData mEpubChapterData = getChapterDataFromPosition(position);
        if (mEpubChapterData == null) {
            return;
        }

        final BookDrawLine bookDrawLine = getDrawLineByDBId(mSelectionObj.getId());
        MyDocumentData myDocumentData = new MyDocumentData();
        myDocumentData.setBookid(mBookId);
        myDocumentData.setUserid(getUserId_2());
        myDocumentData.setBookname(mBookName);
        myDocumentData.setChaptername(mEpubChapterData.getChapterTitle());
        myDocumentData.setChapter(String.valueOf(mSelectionObj.getChapter()));
        myDocumentData.setPercent(mSelectionObj.getPercent());
        // The note comes from the database row and is empty if the row is gone. The other fields
        // come from the in-memory selection.
        myDocumentData.setNote(bookDrawLine != null ? bookDrawLine.getNote() : "");
        myDocumentData.setContent(mSelectionObj.getText());
        myDocumentData.setColor(mSelectionObj.getColor());
        myDocumentData.setIndexId(String.valueOf(mSelectionObj.getId()));
        if (SystemManager.getInstance().isPad()) {
            MyDocumentDrawlineDialog.DrawLineEditNoteDialogListener mListener = new MyDocumentDrawlineDialog.DrawLineEditNoteDialogListener() {
                @Override
                public void onSave() {
                    BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onDelete() {
                }
            };
            MyDocumentDrawlineDialog myDocumentNoteDialog = new MyDocumentDrawlineDialog(NewEpubReaderActivity.this, R.style.MydocumentDialog, myDocumentData,
                    isNoteMode, false, mListener);
            myDocumentNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            myDocumentNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            myDocumentNoteDialog.show();
        } else {
            Bundle args = new Bundle();
            args.putString("type", "DrawLineNote");
            args.putString("BookId", mBookId);
            args.putString("getNote", myDocumentData.getNote());
            args.putString("Color", myDocumentData.getColor());
            args.putDouble("Percent", mSelectionObj.getPercent());
            args.putString("UserId", SystemManager.getInstance().getCurrentUser());
            if (isNoteMode) {
                // This fragment gets Chapter and indexId as int and long, while the drawline
                // fragment below gets them as strings. Keep each type with its fragment.
                args.putInt("Chapter", mSelectionObj.getChapter());
                if (myDocumentData.getIndexId() != null) {
                    // indexId was built from the selection's long id, so it parses back.
                    args.putLong("indexId", Long.valueOf(myDocumentData.getIndexId()));
                }
                MyDocumentNoteFragment f = new MyDocumentNoteFragment();
                f.setArguments(args);
                MyDocumentNoteFragment.NoteEditListener mListener = new MyDocumentNoteFragment.NoteEditListener() {
                    @Override
                    public void onSave() {
                        BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
                    }

                    @Override
                    public void onFinish() {
                        // Highlights on this position are applied again after the editor finishes.
                        restoreHightLight(position);
                    }

                    @Override
                    public void onDelete() {
                    }
                };
                f.setEditNoteDialogListener(mListener);
                addFragment(f, R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.bottom_out);
            } else {
                MyDocumentDrawlineFragment f = new MyDocumentDrawlineFragment();
                args.putString("Chapter", String.valueOf(mSelectionObj.getChapter()));
                args.putString("indexId", myDocumentData.getIndexId());
                args.putString("Content", myDocumentData.getContent());
                args.putString("ChapterName", myDocumentData.getChaptername());
                args.putString("getNote", myDocumentData.getNote());
                args.putString("PageNo", myDocumentData.getPageno());
                args.putString("LastModifiedTime", myDocumentData.getLastModifiedTime());
                args.putString("fileName", myDocumentData.getFilename());
                args.putString("bookName", myDocumentData.getBookname());
                args.putBoolean("isOpenBookOrInfo", true);
                f.setArguments(args);
                MyDocumentDrawlineFragment.DrawLineEditNoteListener mListener = new MyDocumentDrawlineFragment.DrawLineEditNoteListener() {
                    @Override
                    public void onSave() {
                        BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
                    }

                    @Override
                    public void onFinish() {
                        restoreHightLight(position);
                    }

                    @Override
                    public void onDelete() {
                    }
                };
                f.setEditNoteDialogListener(mListener);
                addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
            }
        }
    }

    // 依照DB Index取得BookDrawLine
    private BookDrawLine getDrawLineByDBId(long mDrawLineId) {
        BookDrawLine mBookDrawLine = BookLogic.getInstance().getDrawLineByDbId(String.valueOf(mDrawLineId));
        return mBookDrawLine;
    }

    // 更新BookDrawLine
    private long updateDrawLine(BookDrawLine bookDrawLine) {
        long result = BookLogic.getInstance().insertOrUpdateDrawLine(getUserId_2(), mBookId, bookDrawLine.getChapter(), bookDrawLine);
        return result;
    }

    // 刪除BookDrawLine
    private void deleteDrawLine(BookDrawLine bookDrawLine) {
        BookLogic.getInstance().deleteDrawLine(getUserId_2(), mBookId, bookDrawLine.getChapter(), bookDrawLine.getStartOffset(), bookDrawLine.getEndOffset());
    }

    // 顯示換頁時的標籤
    private void checkDrawlineTag(int position) {
        // Old tags are always removed first, so every early return leaves the page with no tags.
        cleanDrawlineTag();
        if (isVerticalMode() || mIsArticle) {
            return;
        }

        if (mSelectionList.size() == 0) {
            return;
        }

        EPubPreviewPageFragment mCurrentFragment = getPreviewPageFragment(position);
        // 如果為null，則離開
        if (mCurrentFragment == null) {
            return;
        }
        ArrayList<Long> indexList = mCurrentFragment.getCurrectPageHighLightID();

        if (indexList.size() == 0) {
            return;
        }
        // Tags are 30dp icons, starting 15dp from the left and spaced 40dp apart, so this is how
        // many fit across once 15dp is kept free on each side. For example, with
        // convertDpToPixel(mDeviceWidth) = 1200 and density 2: (1200 - 60) / 80 = 14.25, truncated
        // to 14.
        final int maxTagCount = (int) ((int) (SystemManager.getInstance().convertDpToPixel(mDeviceWidth) - 30 * mDeviceDensity) / (40 * mDeviceDensity));
        int marginLeft_dp = 15;
        int marginLeft_pixel = (int) (marginLeft_dp * mDeviceDensity);

        int count = 0;
        for (int i = 0; i < mSelectionList.size(); i++) {
            final SelectionObj tmp = mSelectionList.get(i);
            if (tmp != null && indexList.contains(tmp.getId())) {
                count++;
                // 若大於等於maxTagCount，則return
                if (count >= maxTagCount) {
                    return;
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(SystemManager.getInstance().convertDpToPixel(30.0f), SystemManager.getInstance().convertDpToPixel(30.0f));
                layoutParams.setMargins(marginLeft_pixel, 0, 0, 0);
                ImageView img = new ImageView(this);

                // Only highlights with a note get a tag. Colour is matched as the exact stored
                // string, and any other or null colour gets the white tag.
                if (tmp.getNote() != null && !tmp.getNote().equals("")) {
                    if (tmp.getColor() != null && tmp.getColor().equals("rgba(255,222,0,0.3)")) {
                        img.setBackgroundResource(R.drawable.tag_yellow);
                    } else if (tmp.getColor() != null && tmp.getColor().equals("rgba(82,209,246,0.3)")) {
                        img.setBackgroundResource(R.drawable.tag_blue);
                    } else if (tmp.getColor() != null && tmp.getColor().equals("rgba(255,121,249,0.3)")) {
                        img.setBackgroundResource(R.drawable.tag_pink);
                    } else if (tmp.getColor() != null && tmp.getColor().equals("rgba(199,237,108,0.3)")) {
                        img.setBackgroundResource(R.drawable.tag_green);
                    } else {
                        img.setBackgroundResource(R.drawable.tag_white);
                    }

                    img.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View mView) {
                            // 若為登入狀態則顯示，否則提示登入
                            if (PersonalLogic.getInstance().isLogin()) {
                                showEditNoteView(position, tmp, false);
                                BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.MEMO_COLOR_NOTE,
                                        false);
                            } else {
                                showUnLoginToast();
                            }
                        }
                    });
                    mContentLayout.addView(img, layoutParams);
                    mDrawLineImgViewList.add(img);
                    // The margin advances only when a tag is added, so tags stay packed without
                    // gaps.
                    marginLeft_pixel = (int) (marginLeft_pixel + 40 * mDeviceDensity);
                }
            }

        }
    }

    public void showUnLoginToast() {
        showToastMsg(getMsg(7));
    }

    // 清除標籤
    private void cleanDrawlineTag() {
        // After this, hideDrawlineTag and showDrawlineTag have no views to act on until tags are
        // drawn again.
        for (ImageView imageView : mDrawLineImgViewList) {
            mContentLayout.removeView(imageView);
        }
        mDrawLineImgViewList.clear();
    }

    // 隱藏標籤
    private void hideDrawlineTag() {
        // Visibility changes when the posted runnable runs, not when this method returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImageView imageView : mDrawLineImgViewList) {
                    imageView.setVisibility(View.GONE);
                }
            }
        });
    }

    // 顯示標籤
    private void showDrawlineTag() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImageView imageView : mDrawLineImgViewList) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showImgViewer(final String url) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // This is a substring test anywhere in the URL, not an extension check. A URL
                // containing none of these leaves the viewer as it is.
                if (url.contains("jpg") || url.contains("png") || url.contains("gif") || url.contains("jpeg")) {
                    // The viewer becomes visible before GetURLBitmap runs, and the bitmap load
                    // happens inside the posted runnable.
                    zoomInView.setVisibility(View.VISIBLE);
                    Bitmap mBitmap = GetURLBitmap(url);
                    zoomInView.setBitmap(mBitmap);
                }
            }
        });
    }

    private void closeImgViewer() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the bitmap is cleared and visibility is untouched, so isShowImgViewer keeps
                // returning true while the view stays visible.
                if (zoomInView != null) {
                    zoomInView.clearBitmap();
                }
            }
        });
    }

    private boolean isShowImgViewer() {
        return zoomInView != null && zoomInView.getVisibility() == View.VISIBLE;
    }

    // 判斷是否為直式模式
    private boolean isVerticalMode() {
        if (mBookSettingData != null) {
            // Book-life books read their own vertical flag. With no settings loaded, the layout
            // counts as horizontal.
            return mIsBookLife ? mBookSettingData.isBLVertical() : mBookSettingData.isVertical();
        }
        return false;
    }
}
