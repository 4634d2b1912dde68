/*
 * Hosts a ReaderQuickMenuView for one book, fills its catalog, bookmark, paint and note lists from
 * CursorLoaders, and handles in-place edits of the book's name, author, description and cover. The
 * view calls back into this fragment: getCursorAdapter stops every loader and starts the one for
 * the tapped item, onLoadFinished swaps the delivered cursor into the adapter made for that id,
 * and listOrder restarts a loader under a new sort order. Each edit writes to BookDBManager, then
 * refreshBookInfo reloads mBookInfo, then sendNewBookInfo sends it through SyncNotesLogic; that
 * order matters because the sent fields are read from the reloaded mBookInfo. Selections and link
 * taps are passed to the host's CpQuickMenuListener, which closes the menu.
 */
package com.cyvoria.eReader.fragment.reader;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.CpReaderBookCatalogCursorAdapter;
import com.cyvoria.eReader.adapter.CpReaderBookMarkCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookDrawLineCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookMemoCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookPaintCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.BookInfoDescriptionEditFragment;
import com.cyvoria.eReader.fragment.books.BookInfoDescriptionEditFragment.BookDescriptionEditListener;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.BookInfoDescriptionEditDialog;
import com.cyvoria.eReader.view.ReaderBookInfoView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.ReaderQuickMenuView.QuickMenuItem;
import com.cyvoria.eReader.view.ReaderQuickMenuView.QuickMenuOrder;
import com.cyvoria.eReader.view.ReaderQuickMenuView.SelectedCursorItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CP 電子書閱讀器快捷選單
 *
 */
public class CpReaderQuickMenuFragment extends BaseFragment
        implements ReaderQuickMenuView.CpReaderQuickMenuListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

    //書封面選取
    public static final int BOOK_COVER_PICK = 99;
    /**
     * Loader ids shared by onCreateLoader, onLoadFinished and onLoaderReset; destroyLoader repeats
     * them as the literals 1 to 4, so the two must stay in step.
     */
    private static final int MonitorBookMark = 1;
    private static final int MonitorBookPaint = 2;
    private static final int MonitorBookNote = 3;
    private static final int MonitorBookCatalogCP = 4;
    /**
     * Argument keys read once in onCreateView; the format entry is unboxed to int there, so it
     * must be present.
     */
    public static final String BUNDLE_STR_BOOK_ID = "bookId";
    public static final String BUNDLE_INT_FORMAT = "format";
    public static final String BUNDLE_STR_MEDIA_DIR = "MediaDir";
    public static final String BUNDLE_BOOLEAN_IS_IMPORT_BOOK = "isImportBook";
    public static final String BUNDLE_BOOLEAN_IS_OPEN_EDIT = "isOpenEditModel";
    public static final String BUNDLE_BOOLEAN_IS_OPEN_INFO = "isOpenBookInfo";
    public static final String BUNDLE_BOOLEAN_IS_NAVER_OPEN = "isNeverOpen";
    public static final String BUNDLE_INT_POPUP_ID = "popupId";

    private String mBookId;
    /**
     * Format code that decides which menu items are hidden, which note query runs and which note
     * adapter is built; the code compares it against 0, 2, 3, 5, 6, 7 and 8.
     */
    private int mFormat;
    private String mEpubMediaDir;
    private boolean mIsImportBook = false;
    private boolean mIsOpenBookInfoEditModel = false;
    private boolean mIsDefaultOpenBookInfo = false;
    /**
     * Set from the arguments and cleared by the first sendNewBookInfo call, so the
     * downloaded-warning update runs at most once per fragment instance.
     */
    private boolean mIsNeverOpen = false;
    /**
     * -1 means no container was passed; addFragment then falls back to R.id.popLayout.
     */
    private int mPopupId = -1;

    private ReaderQuickMenuView rootLayout;
    /**
     * Declared as the base CursorAdapter because it holds a memo adapter for formats 5 and 3 and a
     * draw-line adapter for every other format.
     */
    private CursorAdapter noteCursorAdapter;
    private ReaderBookPaintCursorAdapter bookPaintCursorAdapter;
    private CpReaderBookMarkCursorAdapter bookMarkCursorAdapter;
    private CpReaderBookCatalogCursorAdapter catalogCPCursorAdapter;

    /**
     * Read by onCreateLoader when a loader is built, so assigning it alone does not re-sort a
     * list; listOrder restarts the loader for that.
     */
    private QuickMenuOrder listOrder;

    private CpQuickMenuListener mListener;

    /**
     * Replaced by refreshBookInfo after each database write, so it holds the values that
     * sendNewBookInfo reports.
     */
    private BookInfo mBookInfo;

    //pad 編輯書籍資訊簡介對話框
    private Dialog mBookDescriptionEditDialog;

    /**
     * Receives edits from the view's book-info panel; each edit writes the database, reloads the
     * info and then reports only the edited field as changed.
     */
    private ReaderBookInfoView.ReaderBookInfoEditListener mBookInfoEditListener = new ReaderBookInfoView.ReaderBookInfoEditListener() {

        @Override
        public void onEditBookName(String name) {
           // The author is taken from the in-memory mBookInfo, so only the name changes as long as
           // that copy is current.
           updateBookNameAndAuthor(name, mBookInfo.getBook_author());
                refreshBookInfo();
                sendNewBookInfo(true, false, false, false);
        }

        @Override
        public void onClickEditBookDescription() {
            if (SystemManager.getInstance().isPad()) {
                showEditBookDescriptionFormByPad();
            } else {
                showEditBookDescriptionFormByPhone();
            }
        }

        @Override
        public void onEditBookCover(String filepath) {

                // Only reloads the book info from the database and hands it to the view; no write
                // or send happens on this path.
                refreshBookInfo();
        }

        @Override
        public void onEditBookAuthor(String author) {
            updateBookNameAndAuthor(mBookInfo.getBook_name(), author);
                refreshBookInfo();
                sendNewBookInfo(false, true, false, false);
        }

        @Override
        public boolean isOpenEditModel() {
            // Lets the view ask whether editing is allowed, as set by BUNDLE_BOOLEAN_IS_OPEN_EDIT.
            return mIsOpenBookInfoEditModel;
        }
    };

    /**
     * Shared by the phone fragment and the pad dialog, so saving and going back behave the same on
     * both; closeBookDescriptionEditForm picks how to close.
     */
    private BookDescriptionEditListener mEditListener = new BookDescriptionEditListener() {

        @Override
        public void onClickSave(String description) {
                // The form is closed only after the update has been written and sent.
                updateBookDescription(description);
                refreshBookInfo();
                sendNewBookInfo(false, false, true, false);
                closeBookDescriptionEditForm();
        }

        @Override
        public void onClickBack() {
            closeBookDescriptionEditForm();
        }
    };

    /**
     * Returns true when the authority is the media documents provider, the URI string ends in bmp,
     * jpg, gif or png, or it contains a MediaStore image content URI. For example a content URI
     * under the external images table matches the last-but-one test. The suffix tests are
     * case-sensitive, so a name ending in JPG passes only if another test matches.
     */
    public static boolean isImageDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority())
                || uri.toString().endsWith("bmp")
                || uri.toString().endsWith("jpg")
                || uri.toString().endsWith("gif")
                || uri.toString().endsWith("png")
                || uri.toString().contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
                || uri.toString().contains(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //不然會後面的會穿透為模糊的
        rootLayout = new ReaderQuickMenuView(getActivity());
        // Returning true marks every touch as handled by this layout.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        rootLayout.setReaderQuickMenuListener(this);

        String userId = SystemManager.getInstance().getCurrentUser();
        Bundle arguments = getArguments();
        // getArguments() must be non-null here; the book id and media directory may be null, while
        // the booleans and popup id fall back to their defaults.
        mBookId = (String) arguments.get(BUNDLE_STR_BOOK_ID);
        mFormat = (Integer) arguments.get(BUNDLE_INT_FORMAT);
        mEpubMediaDir = (String) arguments.get(BUNDLE_STR_MEDIA_DIR);
        mIsImportBook = arguments.getBoolean(BUNDLE_BOOLEAN_IS_IMPORT_BOOK, false);
        mIsOpenBookInfoEditModel = arguments.getBoolean(BUNDLE_BOOLEAN_IS_OPEN_EDIT, false);
        mIsDefaultOpenBookInfo = arguments.getBoolean(BUNDLE_BOOLEAN_IS_OPEN_INFO, false);
        mIsNeverOpen = arguments.getBoolean(BUNDLE_BOOLEAN_IS_NAVER_OPEN, false);
        mPopupId = arguments.getInt(BUNDLE_INT_POPUP_ID, -1);


        rootLayout.setBookInfoEditModelListener(mBookInfoEditListener);


        // Loads the book once at creation; later changes reach the view through refreshBookInfo.
        mBookInfo = getBookInfo(userId, mBookId);
        rootLayout.setBookInfo(mBookInfo, mIsDefaultOpenBookInfo);

        findView();
        init();

        return rootLayout;
    }

    private void findView() {


    }


    private BookInfo getBookInfo(String userId, String bookId) {
        return BookLogic.getInstance().getBookInfo(userId, bookId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Frees the bitmaps held by the view when the fragment's view goes away.
        rootLayout.releaseBmp();
    }

    /**
     * Resets the list order to by-chapter and trims the menu by format: 5 cuts notes; 3 and 2 hide
     * the category item and cut notes; 0 and 7 hide paint; 6 and 8 hide paint and notes. Any other
     * format keeps every item.
     */
    private void init() {
        listOrder = QuickMenuOrder.BY_CHAPTER;

        //依書籍格式調整選單項目
        if (mFormat == 5) {
            rootLayout.setNoteToCut();

        }
        else if (mFormat == 3 || mFormat == 2) {
            rootLayout.hideCategoryItem();
            rootLayout.setNoteToCut();
        }
        else if(mFormat == 0 || mFormat == 7){
            rootLayout.hidePaintItem();

        }
        else if(mFormat == 6){
            rootLayout.hidePaintItem();
            rootLayout.hideNoteItem();
        }
        else if(mFormat == 8){
            rootLayout.hidePaintItem();
            rootLayout.hideNoteItem();
        }
    }


    /**
     * Builds the loader for an id using the current listOrder; an unknown id leaves the result
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursor = null;

        switch (id) {
            case MonitorBookMark:
                if (listOrder == QuickMenuOrder.BY_CHAPTER) {
                    cursor = BookLogic.getInstance().getMonitorBookMarkCursorLoaderByChapter(getActivity(), mBookId);
                } else {
                    cursor = BookLogic.getInstance().getMonitorBookMarkCursorLoaderByTime(getActivity(), mBookId);
                }
                break;
            case MonitorBookPaint:
                if (listOrder == QuickMenuOrder.BY_CHAPTER) {
                    cursor = BookLogic.getInstance().getMonitorBookPaintCursorLoaderByChapter(getActivity(), mBookId);
                } else {
                    cursor = BookLogic.getInstance().getMonitorBookPaintCursorLoaderByTime(getActivity(), mBookId);
                }
                break;
            case MonitorBookNote:
                // Must match the format test in getCursorAdapter so the memo or draw-line cursor
                // reaches the adapter built to show it.
                if (mFormat == 5 || mFormat == 3) {
                    if (listOrder == QuickMenuOrder.BY_CHAPTER) {
                        cursor = BookLogic.getInstance().getMonitorBookMemoCursorLoaderByChapter(getActivity(), mBookId);
                    } else {
                        cursor = BookLogic.getInstance().getMonitorBookMemoCursorLoaderByTime(getActivity(), mBookId);
                    }
                } else {
                    if (listOrder == QuickMenuOrder.BY_CHAPTER) {
                        cursor = BookLogic.getInstance().getMonitorBookDrawLineCursorLoaderByChapter(getActivity(), mBookId);
                    } else {
                        cursor = BookLogic.getInstance().getMonitorBookDrawLineCursorLoaderByTime(getActivity(), mBookId);
                    }
                }
                break;
            case MonitorBookCatalogCP:
                cursor = BookLogic.getInstance().getCPCatalogListCursorLoader(getActivity(), mBookId, true);
                break;
        }

        if (cursor != null) {
            // Limits re-delivery after data changes to at most once per second.
            cursor.setUpdateThrottle(1000);
        }

        return cursor;
    }

    /**
     * Swaps the cursor into the adapter that getCursorAdapter created for the same id. The no-data
     * flag is one value for the whole view, so the last loader to finish sets it; because
     * getCursorAdapter stops the other loaders first, normally only the shown list reports.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (data != null) {
            switch (loader.getId()) {
                case MonitorBookMark:
                    bookMarkCursorAdapter.swapCursor(data);
                    break;
                case MonitorBookPaint:
                    bookPaintCursorAdapter.swapCursor(data);
                    break;
                case MonitorBookNote:
                    noteCursorAdapter.swapCursor(data);
                    break;
                case MonitorBookCatalogCP:
                    catalogCPCursorAdapter.swapCursor(data);
                    break;
            }

            if (data.getCount() > 0) {
                rootLayout.setIsNodata(false);
            } else {
                rootLayout.setIsNodata(true);
            }
        } else {
            rootLayout.setIsNodata(true);
        }
    }

    /**
     * Each adapter may not exist yet, since it is only created when its item is first opened,
     * hence the null checks.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case MonitorBookMark:
                if (bookMarkCursorAdapter != null) {
                    bookMarkCursorAdapter.swapCursor(null);
                }
                break;
            case MonitorBookPaint:
                if (bookPaintCursorAdapter != null) {
                    bookPaintCursorAdapter.swapCursor(null);
                }
                break;
            case MonitorBookNote:
                if (noteCursorAdapter != null) {
                    noteCursorAdapter.swapCursor(null);
                }
                break;
            case MonitorBookCatalogCP:
                if (catalogCPCursorAdapter != null) {
                    catalogCPCursorAdapter.swapCursor(null);
                }
                break;
        }
    }

    /**
     * Stops all four loaders, then builds a fresh adapter with no cursor and starts its loader;
     * the cursor arrives later in onLoadFinished. The catalog is offered only for format 8; for
     * other formats and for any unhandled item the result is null.
     */
    @Override
    public CursorAdapter getCursorAdapter(View view, QuickMenuItem item) {

        // Destroying first makes initLoader run onCreateLoader again with the current order,
        // instead of reusing an existing loader for that id.
        LoaderManager.getInstance(this).destroyLoader(MonitorBookCatalogCP);
        LoaderManager.getInstance(this).destroyLoader(MonitorBookMark);
        LoaderManager.getInstance(this).destroyLoader(MonitorBookPaint);
        LoaderManager.getInstance(this).destroyLoader(MonitorBookNote);

        if (item == QuickMenuItem.CATALOG) {
            if(mFormat == 8){
                catalogCPCursorAdapter = new CpReaderBookCatalogCursorAdapter(getActivity(), null, 4);
                LoaderManager.getInstance(this).initLoader(MonitorBookCatalogCP, null, this);

                return catalogCPCursorAdapter;
            }
        } else if (item == QuickMenuItem.MARK) {
            bookMarkCursorAdapter = new CpReaderBookMarkCursorAdapter(
                    getActivity(), null, 1, mBookInfo);
            bookMarkCursorAdapter.setEpubMediaDir(mEpubMediaDir);
            LoaderManager.getInstance(this).initLoader(MonitorBookMark, null, this);
            return bookMarkCursorAdapter;
        } else if (item == QuickMenuItem.PAINT) {
            bookPaintCursorAdapter = new ReaderBookPaintCursorAdapter(
                    getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, mBookInfo);
            LoaderManager.getInstance(this).initLoader(MonitorBookPaint, null, this);
            return bookPaintCursorAdapter;
        } else if (item == QuickMenuItem.NOTE) {
            if (mFormat == 5 || mFormat == 3) {
                noteCursorAdapter = new ReaderBookMemoCursorAdapter(
                        getActivity(), null, 3, mBookInfo);
            } else {
                noteCursorAdapter = new ReaderBookDrawLineCursorAdapter(getActivity(), null,
                        3);
            }
            LoaderManager.getInstance(this).initLoader(MonitorBookNote, null, this);
            return noteCursorAdapter;
        }

        return null;
    }

    /**
     * Applies to the bookmark, paint and note lists only; the catalog has no order branch.
     * destroyLoader followed by initLoader forces a new query because initLoader alone would
     * return the existing loader.
     */
    @Override
    public void listOrder(View view, QuickMenuItem item, QuickMenuOrder order) {
        listOrder = order;

        if (item == QuickMenuItem.MARK) {
            LoaderManager.getInstance(this).destroyLoader(MonitorBookMark);
            LoaderManager.getInstance(this).initLoader(MonitorBookMark, null, this);
        } else if (item == QuickMenuItem.PAINT) {
            LoaderManager.getInstance(this).destroyLoader(MonitorBookPaint);
            LoaderManager.getInstance(this).initLoader(MonitorBookPaint, null, this);
        } else if (item == QuickMenuItem.NOTE) {
            LoaderManager.getInstance(this).destroyLoader(MonitorBookNote);
            LoaderManager.getInstance(this).initLoader(MonitorBookNote, null, this);
        }
    }

    public void setQuickMenuListener(CpQuickMenuListener listener) {
        this.mListener = listener;
    }

    @Override
    public void openLink(String link) {
        // The menu is closed before the link is handed on.
        mListener.closeQuickMenu();
        mListener.openLink(link);
    }

    /**
     * For a recommended book opened by a trial user in formats 0, 7, 6 or 5, the chapter is
     * checked first; if checkTrialBookChapterDialog returns false the menu stays open and nothing
     * is forwarded. Every other case closes the menu and forwards the selection.
     */
    @Override
    public void selected(View view, QuickMenuItem item, SelectedCursorItem cursorItem) {

        boolean isDismiss = true;
        int chapter = cursorItem.chapter;
        int pageNo = cursorItem.pageNo;

        if (mBookInfo.getIsRecommend() &&
                PersonalLogic.getInstance().isTrialUser()) {

            if ((mFormat == 0)
                    || (mFormat == 7)) {

                isDismiss = BookLogic.getInstance()
                        .checkTrialBookChapterDialog(getActivity(), mBookId, chapter);

            } else if ((mFormat == 6)
                    || (mFormat == 5)) {

                isDismiss = BookLogic.getInstance()
                        .checkTrialBookChapterDialog(getActivity(), mBookId, chapter);
            }
        }

        if (isDismiss) {
            if (mListener != null) {
                mListener.closeQuickMenu();
                mListener.selected(item, cursorItem);
            }
        }
    }

    @Override
    public String getNowChapter(View view) {
        // Falls back to an empty string when no host listener is attached.
        if (mListener != null) {
            return mListener.getNowChapter();
        }

        return "";
    }

    @Override
    public void closeQuickMenu(View view) {
        if (mListener != null) {
            mListener.closeQuickMenu();
        }
    }

    /**
     * Stops all four list loaders by their literal ids.
     */
    public void destroyLoader() {
        LoaderManager.getInstance(this).destroyLoader(1);
        LoaderManager.getInstance(this).destroyLoader(2);
        LoaderManager.getInstance(this).destroyLoader(3);
        LoaderManager.getInstance(this).destroyLoader(4);
    }

    /**
     * Reads the image's orientation, decodes it, scales it to at most 384 pixels wide, rotates it,
     * and writes a PNG under cover with a timestamp name. It then deletes every other file in that
     * folder, stores the file URL, reloads the info and sends it with only the cover flag set.
     * Decode failure returns early, and the finally block still closes the stream and recycles the
     * bitmaps.
     */
    public void updateBookCover(Context ctx, String bookStoragePath, Uri targetUri) {

        Bitmap orig = null;
        Bitmap resizeBmp = null;
        FileOutputStream os = null;

        //刪除舊檔案
        String coverFolder = bookStoragePath + "/cover";
        // A timestamp name differs from the files already there, which lets the cleanup loop keep
        // only the new file.
        String coverFileName = System.currentTimeMillis() + ".png";
        // Older cover files are deleted only after the new cover has been written, so if decoding
        // or writing fails below, the existing cover file stays in place.
        File bookCoverDirectory = new File(coverFolder);
        if (!bookCoverDirectory.exists()) {
            // If the folder cannot be made, opening the output stream throws
            // FileNotFoundException, which the catch below prints.
            bookCoverDirectory.mkdirs();
        }

        // -1 means no orientation was found; only a positive angle is applied, so 0 and a missing
        // value both skip rotation.
        int rotateDeg = -1;
        ContentResolver cr = ctx.getContentResolver();

        try {
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            Cursor cur = ctx.getContentResolver().query(targetUri, orientationColumn, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                rotateDeg = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
            }
            if (cur != null) {
                cur.close();
            }

            // read bitmap
            InputStream is = cr.openInputStream(targetUri);
            try {
                orig = BitmapFactory.decodeStream(is);
            } finally {
                FileUtil.safeClose(is);
            }
            if (orig == null) {
                return;
            }

            //set scale size
            int nWidth = orig.getWidth();
            int nHeight = orig.getHeight();
            int maxWidth = 384;
            float scaleSize = 0;

            // Example: a 1536-pixel-wide image gives 384/1536 = 0.25, so it becomes 384 wide; a
            // 200-pixel-wide image gives 1.92, which is capped to 1.0 below so small images are
            // never enlarged.
            scaleSize = (float) maxWidth / nWidth;

            // create scale factor
            Matrix matrix = new Matrix();
            scaleSize = scaleSize > 1.0f ? 1.0f : scaleSize;
            matrix.postScale(scaleSize, scaleSize);

            // Rotating Bitmap
            if (rotateDeg > 0) {
                matrix.postRotate(rotateDeg);
            }

            // Scales and rotates in one pass with filtering; for a 90 or 270 degree angle the
            // width and height of the result swap.
            resizeBmp = Bitmap.createBitmap(orig, 0, 0, nWidth, nHeight, matrix, true);

            //create bookcover png and save
            File bookCoverPath = new File(coverFolder, coverFileName);
            os = new FileOutputStream(bookCoverPath);
            // PNG is lossless, so Android ignores the quality value of 85 for this format.
            resizeBmp.compress(Bitmap.CompressFormat.PNG, 85, os);
            os.flush();

            File[] oldCovers = bookCoverDirectory.listFiles();
            if (oldCovers != null) {
                for (File oldCover : oldCovers) {
                    if (!oldCover.getName().equals(coverFileName)) {
                        oldCover.delete();
                    }
                }
            }

            //update db
            updateBookDetailCoverURL("file://" + coverFolder + "/" + coverFileName);

            //更新 book info
            refreshBookInfo();

            //每次告訴pis
            sendNewBookInfo(false, false, false, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        } catch (SecurityException exception) {
            exception.printStackTrace();
        } finally {
            FileUtil.safeClose(os);
            if (orig != null) {
                orig.recycle();
            }
            if (resizeBmp != null) {
                resizeBmp.recycle();
            }
        }
    }

    private void sendCoverToPIS(String coverPhoto) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(coverPhoto);
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileUtil.safeClose(inputStream);
    }

    private void updateBookDetailCoverURL(String url) {
        BookDBManager.getInst().updateBookDetailCoverURL(mBookId, url);
    }

    private void updateBookNameAndAuthor(String bookName, String author) {
        // Writes name and author together, which is why each single-field edit passes the other
        // field's current value.
        BookDBManager.getInst().updateBookDetailBookNameAndAuthor(mBookId, bookName, author);
    }

    private void updateBookDescription(String bookDescription) {
        // The current time in milliseconds is stored as a string alongside the new description.
        BookDBManager.getInst().updateBookDetailDescription(mBookId, bookDescription,
                String.valueOf(System.currentTimeMillis()));
    }

    /**
     * If the book has no source id, posts the full name, author, description, cover and
     * publication date. Otherwise puts an update keyed by the source id with only the flagged
     * fields plus a non-empty publication date. Example: an author edit on a book with a source
     * sends id, format, size, source id, author and, if set, the date.
     */
    private void sendNewBookInfo(boolean isBookNameEdit, boolean isAuthorEdit, boolean isDescriptionEdit, boolean iseditCover) {

        // Runs once on the first edit of a book not yet opened, marking its download warning and
        // clearing the flag.
        if (mIsNeverOpen) {
            String userId = SystemManager.getInstance().getCurrentUser();
            BookDBManager.getInst().updateBookDownloadedIsWarning(userId, mBookId, true);
            mIsNeverOpen = false;
        }

        String bookSource = getBookSource();

        BookInfoForPostPisData info = new BookInfoForPostPisData(mBookInfo.getBook_id(),
                mBookInfo.getFormat(), mBookInfo.getFileSize());

        if (bookSource == null || bookSource.equals("")) {
            info.setBookName(mBookInfo.getBook_name());
            info.setAuthor(mBookInfo.getBook_author());
            info.setDescription(mBookInfo.getDescription());
            info.setCoverPath(mBookInfo.getBook_cover());
            info.setPublicationDate(mBookInfo.getBook_publistTime());
            SyncNotesLogic.getInstance().pisPostBookInfo(info);

        } else {
            info.setBookInfoId(bookSource);

            if (isBookNameEdit) {
                info.setBookName(mBookInfo.getBook_name());
            }
            if (isAuthorEdit) {
                info.setAuthor(mBookInfo.getBook_author());
            }
            if (isDescriptionEdit) {
                info.setDescription(mBookInfo.getDescription());
            }
            if (iseditCover) {
                info.setCoverPath(mBookInfo.getBook_cover());
            }
            if (mBookInfo.getBook_publistTime() != null && !mBookInfo.getBook_publistTime().equals("")) {
                info.setPublicationDate(mBookInfo.getBook_publistTime());
            }

            SyncNotesLogic.getInstance().pisPutBookInfo(info);
        }

    }

    private String getBookSource() {
        return BookDBManager.getInst().getBookDetailBookSource(mBookId);
    }

    /**
     * Re-reads the book for the current user and pushes it to the view; edit paths call it after
     * their database write.
     */
    private void refreshBookInfo() {
        String userId = SystemManager.getInstance().getCurrentUser();

        mBookInfo = getBookInfo(userId, mBookId);
        rootLayout.refreshBookInfo(mBookInfo);
    }

    private void showEditBookDescriptionFormByPhone() {
        // The four animations cover enter, exit and the matching back-stack pop, as addFragment
        // applies them when four are given.
        addFragment(new BookInfoDescriptionEditFragment(mBookInfo.getDescription(), mEditListener),
                R.anim.bottom_in, R.anim.fragment_out,
                R.anim.fragment_out, R.anim.bottom_out);
    }

    private void showEditBookDescriptionFormByPad() {
        mBookDescriptionEditDialog = new BookInfoDescriptionEditDialog(getActivity(),
                R.style.MydocumentDialog, mBookInfo.getDescription(), mEditListener);

        mBookDescriptionEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // This second call replaces the mode set just above, so the window resizes for the
        // keyboard and keeps it hidden when shown.
        mBookDescriptionEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mBookDescriptionEditDialog.show();
    }

    /**
     * Uses the same isPad test as the opening path. On a phone it pops the back stack entry that
     * addFragment pushed for the description fragment.
     */
    private void closeBookDescriptionEditForm() {
        if (SystemManager.getInstance().isPad()) {
            if (mBookDescriptionEditDialog != null) {
                mBookDescriptionEditDialog.dismiss();
            }
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Adds the fragment into mPopupId, falling back to R.id.popLayout when it is -1. Two or four
     * animation ids are applied; any other count adds without animation.
     * executePendingTransactions makes the add happen before this method returns.
     */
    @Override
    public void addFragment(Fragment f, int... anim) {
        if (mPopupId == -1) {
            mPopupId = R.id.popLayout;
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        switch (anim.length) {
            case 2:
                ft.setCustomAnimations(anim[0], anim[1]);
                break;
            case 4:
                ft.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
                break;
        }

        ft.add(mPopupId, f);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        getActivity().getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void login() {

    }

    /**
     * Contract the hosting screen implements: close the menu, act on a picked list row or link,
     * and report the current chapter text.
     */
    public interface CpQuickMenuListener {
        void closeQuickMenu();

        void selected(QuickMenuItem item, SelectedCursorItem cursorItem);

        void openLink(String url);

        String getNowChapter();
    }

}
