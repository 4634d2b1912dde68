/*
 * Drives the reader's quick menu panel and the book-info editing shown inside it. onCreateView
 * builds a ReaderQuickMenuView, reads the launch arguments and loads the book record, and init
 * hides menu items by format. When the view asks for a list, getCursorAdapter makes a new adapter
 * and starts the loader with the matching id, and onLoadFinished feeds it the cursor. Picks in a
 * list go through a trial-chapter check, then to the host's QuickMenuListener. Edits to name,
 * author, description or cover are written to BookDBManager, mBookInfo is reloaded, and then the
 * change is sent on through SyncNotesLogic.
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
import com.cyvoria.eReader.adapter.ReaderBookCatalogCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookDrawLineCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookMarkCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookMemoCursorAdapter;
import com.cyvoria.eReader.adapter.ReaderBookPaintCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.BookInfoDescriptionEditFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.BookInfoDescriptionEditDialog;
import com.cyvoria.eReader.view.ReaderBookInfoView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReaderQuickMenuFragment extends BaseFragment implements ReaderQuickMenuView.ReaderQuickMenuListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction  {
    /**
     * Argument keys read in onCreateView; the book id and format keys must be present, because the
     * format value is cast to int and unboxed there.
     */
    public static final String BUNDLE_STR_BOOK_ID = "bookId";
    public static final String BUNDLE_INT_FORMAT = "format";
    public static final String BUNDLE_STR_MEDIA_DIR = "MediaDir";
    public static final String BUNDLE_BOOLEAN_IS_IMPORT_BOOK = "isImportBook";
    public static final String BUNDLE_BOOLEAN_IS_BOOK_LIFE = "isBookLife";
    public static final String BUNDLE_BOOLEAN_IS_OPEN_EDIT = "isOpenEditModel";
    public static final String BUNDLE_BOOLEAN_IS_OPEN_INFO = "isOpenBookInfo";
    public static final String BUNDLE_BOOLEAN_IS_NAVER_OPEN = "isNeverOpen";
    public static final String BUNDLE_INT_POPUP_ID = "popupId";

    /**
     * Loader ids, one per list; onCreateLoader, onLoadFinished and onLoaderReset all switch on
     * these same values to pick the query and the adapter.
     */
    private static final int MonitorBookCatalog = 0;
    private static final int MonitorBookMark = 1;
    private static final int MonitorBookPaint = 2;
    private static final int MonitorBookNote = 3;
    private static final int MonitorBookCatalogCP = 4;

    public static final int BOOK_COVER_PICK = 99;


    private ReaderQuickMenuView rootLayout;

    /**
     * Sort order for the mark, paint and note lists; init resets it to BY_CHAPTER, and listOrder
     * changes it before it restarts a loader.
     */
    private ReaderQuickMenuView.QuickMenuOrder listOrder;

    /**
     * Adapters are rebuilt on each getCursorAdapter call, so a field may be null until its menu
     * item has been opened once; onLoaderReset checks for that.
     */
    private ReaderBookCatalogCursorAdapter catalogCursorAdapter;
    private ReaderBookMarkCursorAdapter bookMarkCursorAdapter;
    private ReaderBookPaintCursorAdapter bookPaintCursorAdapter;
    private CursorAdapter noteCursorAdapter;
    private CpReaderBookCatalogCursorAdapter catalogCPCursorAdapter;
    private QuickMenuListener mListener;
    private String mBookId;
    private int mFormat;
    private String mEpubMediaDir;

    private boolean mIsImportBook = false;
    private boolean mIsBookLife = false;
    private boolean mIsOpenBookInfoEditModel = false;
    private boolean mIsDefaultOpenBookInfo = false;
    /**
     * Set from the arguments and cleared by the first sendNewBookInfo call, so the
     * downloaded-warning update in that method happens at most once per fragment.
     */
    private boolean mIsNeverOpen = false;
    private BookInfo mBookInfo;
    private Dialog mBookDescriptionEditDialog;
    /**
     * -1 means no container was passed in; addFragment then falls back to R.id.popLayout.
     */
    private int mPopupId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootLayout = new ReaderQuickMenuView(getActivity());
        // The listener returns true for every event, so taps on the full-screen menu never reach
        // the reader view beneath it.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;// consume all touch events
            }
        });
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setReaderQuickMenuListener(this);
        findView();

        final String userId = SystemManager.getInstance().getCurrentUser();
        Bundle previousParams = getArguments();
        mBookId = (String) previousParams.get(BUNDLE_STR_BOOK_ID);
        // The cast unboxes the stored Integer, so a missing format argument throws here instead of
        // defaulting to a value.
        mFormat = (int) previousParams.get(BUNDLE_INT_FORMAT);
        mEpubMediaDir = (String) previousParams.get(BUNDLE_STR_MEDIA_DIR);
        mIsImportBook = previousParams.getBoolean(BUNDLE_BOOLEAN_IS_IMPORT_BOOK,false);
        mIsBookLife = previousParams.getBoolean(BUNDLE_BOOLEAN_IS_BOOK_LIFE,false);
        mIsOpenBookInfoEditModel = previousParams.getBoolean(BUNDLE_BOOLEAN_IS_OPEN_EDIT,false);
        mIsDefaultOpenBookInfo = previousParams.getBoolean(BUNDLE_BOOLEAN_IS_OPEN_INFO,false);
        mIsNeverOpen = previousParams.getBoolean(BUNDLE_BOOLEAN_IS_NAVER_OPEN,false);
        mPopupId = previousParams.getInt(BUNDLE_INT_POPUP_ID,-1);
        // The edit listener is set before setBookInfo, so the view can already call
        // isOpenEditModel while it lays out the book info.
        rootLayout.setBookInfoEditModelListener(mBookInfoEditListener);

        mBookInfo = getBookInfo(userId,mBookId);
        rootLayout.setBookInfo(mBookInfo,mIsDefaultOpenBookInfo);
        init();
        return rootLayout;
    }



    private BookInfo getBookInfo(final String userId, final String bookId){
        return BookLogic.getInstance().getBookInfo(userId, bookId);
    }

    @Override
    public void login() {

    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Lets the view free the bitmaps it holds once the fragment's view is gone.
        rootLayout.releaseBmp();
    }

    // show or hide menu items depending on the book format
    private void init(){
        // Each new view starts with chapter order, whatever order was chosen in an earlier view.
        listOrder = ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER;
        // Format values pick which items stay visible; format 8 keeps only the catalog, because it
        // also hides paint, note and bookmark.
        if(mFormat == 5){
            rootLayout.setNoteToCut();
        } else if (mFormat == 3 || mFormat == 2) {
            rootLayout.hideCategoryItem();
            rootLayout.setNoteToCut();

        } else if (mFormat == 0 || mFormat == 7) {
            rootLayout.hidePaintItem();

        } else if(mFormat == 6){
            rootLayout.hidePaintItem();
            rootLayout.hideNoteItem();

        } else if(mFormat == 8){
            rootLayout.hidePaintItem();
            rootLayout.hideNoteItem();
            rootLayout.hideBookmarkItem();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for an id outside the five known ones, and the LoaderManager then gets null
        // back.
        CursorLoader loader = null;

        switch (id){
            case MonitorBookCatalog:
                // The last argument is true only when the book is neither imported nor a book-life
                // book.
                loader = BookLogic.getInstance().getMonitorBookCatalogByMaskCursorLoader(getActivity(), mBookId, (mIsImportBook || mIsBookLife) ? false : true);
                break;
            case MonitorBookMark:
                if(listOrder == ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER){
                    loader = BookLogic.getInstance().getMonitorBookMarkCursorLoaderByChapter(getActivity(), mBookId);
                } else {
                    loader = BookLogic.getInstance().getMonitorBookMarkCursorLoaderByTime(getActivity(), mBookId);

                }
                break;
            case MonitorBookPaint:
                if(listOrder == ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER){
                    loader = BookLogic.getInstance().getMonitorBookPaintCursorLoaderByChapter(getActivity(), mBookId);
                } else {
                    loader = BookLogic.getInstance().getMonitorBookPaintCursorLoaderByTime(getActivity(), mBookId);

                }
                break;
            case MonitorBookNote:
                // Formats 5 and 3 list memos in the note tab, and all other formats list drawn
                // lines; getCursorAdapter uses the same test to choose the adapter, so the cursor
                // and the adapter always come from the same branch.
                if(mFormat == 5 || mFormat == 3){
                    if(listOrder == ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER) {
                        loader = BookLogic.getInstance().getMonitorBookMemoCursorLoaderByChapter(getActivity(), mBookId);
                    } else {
                        loader = BookLogic.getInstance().getMonitorBookMemoCursorLoaderByTime(getActivity(), mBookId);
                    }
                } else {
                    if(listOrder == ReaderQuickMenuView.QuickMenuOrder.BY_CHAPTER){
                        loader = BookLogic.getInstance().getMonitorBookDrawLineCursorLoaderByChapter(getActivity(), mBookId);
                    } else {
                        loader = BookLogic.getInstance().getMonitorBookDrawLineCursorLoaderByTime(getActivity(), mBookId);
                    }
                }
                break;
            case MonitorBookCatalogCP:
                loader = BookLogic.getInstance().getCPCatalogListCursorLoader(getActivity(), mBookId,false);
                break;
        }
        if(loader != null){
            // Database changes make the loader reload; the throttle lets this happen at most once
            // per 1000 ms, which keeps the list from reloading on every single write.
            loader.setUpdateThrottle(1 * 1000);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor goes into the adapter for this loader's id; swapCursor leaves the old cursor
        // open, and the loader keeps owning and closing it.
        if(data != null){
            switch (loader.getId()) {
                case MonitorBookCatalog:
                    catalogCursorAdapter.swapCursor(data);
                    break;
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
            // The no-data state follows the most recent load of whichever list is shown; for
            // example, an empty bookmark cursor shows the empty view even if the catalog had rows.
            if(data.getCount() > 0){
                rootLayout.setIsNodata(false);
            } else {
                rootLayout.setIsNodata(true);
            }
        } else {
            rootLayout.setIsNodata(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Each adapter is cleared so it drops its reference to the cursor the loader is about to
        // close.
        switch (loader.getId()) {
            case MonitorBookCatalog:
                if(catalogCursorAdapter != null)
                    catalogCursorAdapter.swapCursor(null);
                break;
            case MonitorBookMark:
                if(bookMarkCursorAdapter != null)
                    bookMarkCursorAdapter.swapCursor(null);
                break;
            case MonitorBookPaint:
                if(bookPaintCursorAdapter != null)
                    bookPaintCursorAdapter.swapCursor(null);
                break;
            case MonitorBookNote:
                if(noteCursorAdapter != null)
                    noteCursorAdapter.swapCursor(null);
                break;
            case MonitorBookCatalogCP:
                if(catalogCPCursorAdapter != null)
                    catalogCPCursorAdapter.swapCursor(null);
                break;
        }

    }

    @Override
    public CursorAdapter getCursorAdapter(View view, ReaderQuickMenuView.QuickMenuItem menuItem) {
        // All five loaders are destroyed first, so only the list now shown keeps a live query.
        // Because its loader is gone too, the initLoader below creates a new one through
        // onCreateLoader, which reads the current listOrder and mFormat.
        LoaderManager.getInstance(this).destroyLoader(MonitorBookCatalog);
        LoaderManager.getInstance(this).destroyLoader(MonitorBookCatalogCP);
        LoaderManager.getInstance(this).destroyLoader(MonitorBookMark);
        LoaderManager.getInstance(this).destroyLoader(MonitorBookPaint);
        LoaderManager.getInstance(this).destroyLoader(MonitorBookNote);
        if(menuItem == ReaderQuickMenuView.QuickMenuItem.CATALOG){
            // For format 8 the catalog comes from the CP loader instead of the regular catalog
            // loader.
            if(mFormat == 8){
                // Each adapter's third constructor argument equals the loader id that feeds it,
                // for example 4 here with MonitorBookCatalogCP.
                catalogCPCursorAdapter = new CpReaderBookCatalogCursorAdapter(getActivity(), null, 4);
                LoaderManager.getInstance(this).initLoader(MonitorBookCatalogCP, null, this);
                return catalogCPCursorAdapter;
            }
            catalogCursorAdapter = new ReaderBookCatalogCursorAdapter(getActivity(), null, 0);
            LoaderManager.getInstance(this).initLoader(MonitorBookCatalog, null, this);
            return catalogCursorAdapter;

        } else if (menuItem == ReaderQuickMenuView.QuickMenuItem.MARK) {
            bookMarkCursorAdapter = new ReaderBookMarkCursorAdapter(getActivity(), null, 1, mBookInfo);
            bookMarkCursorAdapter.setEpubMediaDir(mEpubMediaDir);
            LoaderManager.getInstance(this).initLoader(MonitorBookMark, null, this);
            return bookMarkCursorAdapter;

        } else if (menuItem == ReaderQuickMenuView.QuickMenuItem.PAINT) {
            bookPaintCursorAdapter = new ReaderBookPaintCursorAdapter(getActivity(), null, 2, mBookInfo);
            LoaderManager.getInstance(this).initLoader(MonitorBookPaint, null, this);
            return bookPaintCursorAdapter;

        } else if (menuItem == ReaderQuickMenuView.QuickMenuItem.NOTE) {
            // This matches the format test in onCreateLoader's note case, so a memo cursor always
            // goes to the memo adapter and a draw-line cursor to the draw-line adapter.
            if(mFormat == 5 || mFormat == 3){
                noteCursorAdapter = new ReaderBookMemoCursorAdapter(getActivity(), null, 3, mBookInfo);
            } else {
                noteCursorAdapter = new ReaderBookDrawLineCursorAdapter(getActivity(), null, 3);
            }
            LoaderManager.getInstance(this).initLoader(MonitorBookNote, null, this);
            return noteCursorAdapter;
        }

        // Null for any menu item without a list.
        return null;
    }

    @Override
    public void listOrder(View view, ReaderQuickMenuView.QuickMenuItem menuItem, ReaderQuickMenuView.QuickMenuOrder order) {
        // The new order is stored before the restart, because onCreateLoader reads listOrder to
        // choose the ByChapter or ByTime query.
        listOrder = order;

        if (menuItem == ReaderQuickMenuView.QuickMenuItem.MARK) {
            // initLoader alone would reuse the running loader with its old query, so it is
            // destroyed first to force a new query in the new order. The catalog is not handled
            // here, since its query does not depend on the order.
            LoaderManager.getInstance(this).destroyLoader(MonitorBookMark);
            LoaderManager.getInstance(this).initLoader(MonitorBookMark, null, this);
        } else if (menuItem == ReaderQuickMenuView.QuickMenuItem.PAINT) {
            LoaderManager.getInstance(this).destroyLoader(MonitorBookPaint);
            LoaderManager.getInstance(this).initLoader(MonitorBookPaint, null, this);
        } else if (menuItem == ReaderQuickMenuView.QuickMenuItem.NOTE) {
            LoaderManager.getInstance(this).destroyLoader(MonitorBookNote);
            LoaderManager.getInstance(this).initLoader(MonitorBookNote, null, this);
        }
    }

    public void setQuickMenuListener(QuickMenuListener listener){
        mListener = listener;
    }

    @Override
    public void selected(View view, ReaderQuickMenuView.QuickMenuItem menuItem, ReaderQuickMenuView.SelectedCursorItem cursor) {
        int chapter = cursor.chapter;
        int page = cursor.pageNo;
        // Starts as true, so only recommended books opened by a trial user in formats 0, 7, 6 or 5
        // can be blocked.
        boolean canRead = true;
        // trial users may only open the chapters allowed for recommended books
        if(mBookInfo.getIsRecommend() && PersonalLogic.getInstance().isTrialUser()){
            if(mFormat == 0 || mFormat == 7){
                // checkTrialBookChapterDialog decides whether the picked chapter may be opened;
                // both format branches make the same call.
                canRead = BookLogic.getInstance().checkTrialBookChapterDialog(getActivity(), mBookId, chapter);
            } else if(mFormat == 6 || mFormat == 5){
                canRead = BookLogic.getInstance().checkTrialBookChapterDialog(getActivity(), mBookId, chapter);
            }
        }

        if(canRead){
            // With no listener set, a pick does nothing, even when it passes the trial check.
            if(mListener != null){
                // The menu is closed before the pick is passed on, so the host moves to the new
                // position after the panel is gone.
                mListener.closeQuickMenu();

                mListener.selected(menuItem, cursor);
            }
        }
    }

    @Override
    public int getNowChapter(View view) {
        if(mListener != null){
            return mListener.getNowChapter();
        }
        // Without a host listener, chapter 1 is reported.
        return 1;
    }

    @Override
    public void closeQuickMenu(View view) {
        if(mListener != null){
            mListener.closeQuickMenu();
        }
    }

    /**
     * Lets the host stop all five list queries at once, for example before it removes this
     * fragment.
     */
    public void destroyLoader(){
        LoaderManager.getInstance(this).destroyLoader(MonitorBookCatalog);
        LoaderManager.getInstance(this).destroyLoader(MonitorBookMark);
        LoaderManager.getInstance(this).destroyLoader(MonitorBookPaint);
        LoaderManager.getInstance(this).destroyLoader(MonitorBookNote);
        LoaderManager.getInstance(this).destroyLoader(MonitorBookCatalogCP);
    }


    /**
     * Each book-info edit follows the same order: write to BookDBManager, reload mBookInfo through
     * refreshBookInfo, then call sendNewBookInfo. sendNewBookInfo reads the changed field from
     * mBookInfo, so running it before the reload would send the old value.
     */
    private ReaderBookInfoView.ReaderBookInfoEditListener mBookInfoEditListener = new ReaderBookInfoView.ReaderBookInfoEditListener() {
        @Override
        public void onEditBookCover(String bookCover) {
            // The cover file and its database path have been updated by this point; only the shown
            // info and mBookInfo need reloading.
            refreshBookInfo();
        }
        @Override
        public void onClickEditBookDescription() {
            // Tablets edit the description in a dialog and phones in a stacked fragment;
            // closeBookDescriptionEditForm uses the same isPad test to close whichever one was
            // opened.
            if(SystemManager.getInstance().isPad()){
                showEditBookDescriptionFormByPad();
            } else {
                showEditBookDescriptionFormByPhone();
            }
        }
        @Override
        public void onEditBookName(String bookName) {
            // The author currently stored is passed back unchanged, because the database update
            // sets name and author together.
            updateBookNameAndAuthor(bookName,mBookInfo.getBook_author());
            refreshBookInfo();
            sendNewBookInfo(true,false,false,false);
        }
        @Override
        public void onEditBookAuthor(String author) {
            updateBookNameAndAuthor(mBookInfo.getBook_name(),author);
            refreshBookInfo();
            sendNewBookInfo(false,true,false,false);
        }
        @Override
        public boolean isOpenEditModel() {
            return mIsOpenBookInfoEditModel;
        }
    };
    /**
     * Shared by the phone fragment and the tablet dialog; save and back both end by closing the
     * form.
     */
    private BookInfoDescriptionEditFragment.BookDescriptionEditListener mEditListener = new BookInfoDescriptionEditFragment.BookDescriptionEditListener() {
        @Override
        public void onClickSave(String editedBookDescription) {
            updateBookDescription(editedBookDescription);
            refreshBookInfo();
            sendNewBookInfo(false,false,true,false);
            closeBookDescriptionEditForm();
        }

        @Override
        public void onClickBack() {
            closeBookDescriptionEditForm();
        }
    };


    /**
     * Returns true when the uri's authority is the media documents provider, when the whole uri
     * string ends in bmp, jpg, gif or png, or when it contains either MediaStore image uri. The
     * suffix tests are case-sensitive, so a uri ending in "PNG" passes only through one of the
     * other tests.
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

    /**
     * Earlier cover files in the cover directory are removed only after the new cover has been
     * written and stored. A millisecond timestamp gives each cover a new file name.
     */
    public void updateBookCover(Context context, String rootDir, Uri uri) {

        // Covers live in a "cover" folder under rootDir, which is created on first use.
        String destBookCoverURL = rootDir + "/cover";
        File coverfile = null;
        // A millisecond timestamp as the name, such as "1700000000000.png", so the new file never
        // overwrites the cover now in use before it is stored.
        String filename = System.currentTimeMillis() + ".png";

        File destdir = new File(destBookCoverURL);
        if(!destdir.exists()){
            destdir.mkdirs();
        }

        ContentResolver cr = context.getContentResolver();
        Bitmap b = null;
        Bitmap dst = null;
        int orientation = -1;
        FileOutputStream fos = null;

        try {
            String[] filePathColumn = {MediaStore.Images.ImageColumns.ORIENTATION};
            // Only the orientation column is queried; if the provider returns no row, orientation
            // stays -1 and no rotation is applied.
            Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                orientation = cursor.getInt(columnIndex);
            }
            if (cursor != null) {
                cursor.close();
            }
            InputStream in = cr.openInputStream(uri);
            b = BitmapFactory.decodeStream(in);
            FileUtil.safeClose(in);
            if (b == null) {
                // An image that cannot be decoded ends the method here; the cover folder has been
                // created, but nothing is written or deleted.
                return;
            }
            int w = b.getWidth();
            int h = b.getHeight();

            // scale down to at most 384 px wide, never up
            int SINGLE_DISPLAY_WIDTH = 384;
            // Scaling only shrinks: a 1536 px wide image gives 384/1536 = 0.25 and ends up 384 px
            // wide, while a 200 px image gives 1.92, which is clamped to 1 so it keeps its size.
            // Width and height use the same factor, so the aspect ratio stays the same.
            float scaleWidth = (float) SINGLE_DISPLAY_WIDTH / w;

            Matrix m = new Matrix();
            m.postScale(scaleWidth>1f?1:scaleWidth,scaleWidth>1f?1:scaleWidth);

            if (orientation > 0) {
                // The stored rotation in degrees is applied after the scale, so the saved cover is
                // upright whatever way the photo was taken.
                m.postRotate(orientation);
            }
            dst = Bitmap.createBitmap(b, 0, 0, w, h, m, true);

            coverfile = new File(destBookCoverURL, filename);
            fos = new FileOutputStream(coverfile);
            dst.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            // The new path is stored before the older files are deleted, so the database never
            // points at a deleted file.
            updateBookDetailCoverURL("file://" + destBookCoverURL + "/" + filename);
            File[] oldCovers = destdir.listFiles();
            if (oldCovers != null) {
                for (File old : oldCovers) {
                    // Every file in the cover folder except the one just written is deleted, so
                    // the folder holds one cover afterward.
                    if (!old.equals(coverfile)) {
                        old.delete();
                    }
                }
            }
            refreshBookInfo();
            // Only the cover flag is set, so an existing server record gets just the new cover
            // path.
            sendNewBookInfo(false, false, false, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        } catch (SecurityException ae) {
            ae.printStackTrace();
        } finally {
            // Runs on every exit, the early return included, so the output stream is closed and
            // both bitmaps are recycled even when decoding or writing fails.
            FileUtil.safeClose(fos);
            if (b != null) {
                b.recycle();
            }
            if (dst != null) {
                dst.recycle();
            }
        }

    }

    private void sendCoverToPIS(String savePath){
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(savePath);
            int bytesRead;
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            // Reads the file in 8192-byte chunks into memory, and the bytes are then
            // Base64-encoded as one string.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, bytesRead);
            }
            byte[] result =  byteBuffer.toByteArray();
            String img = Base64.encodeToString(result,Base64.DEFAULT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileUtil.safeClose(inputStream);
    }

    private void updateBookDetailCoverURL(String bookCoverPathURL){
        BookDBManager.getInst().updateBookDetailCoverURL(mBookId, bookCoverPathURL);
    }

    private void updateBookNameAndAuthor(String bookName, String bookAuthor){
        BookDBManager.getInst().updateBookDetailBookNameAndAuthor(mBookId, bookName, bookAuthor);
    }

    private void updateBookDescription(String newDescription){
        // The current millisecond time is stored together with the new description.
        BookDBManager.getInst().updateBookDetailDescription(mBookId,newDescription, String.valueOf(System.currentTimeMillis()));
    }

    private void sendNewBookInfo(boolean isChangeName, boolean isChangeAuthor, boolean isChangeDescription, boolean isChangePath){
        // The first edit of a book flagged as never opened sets its downloaded-warning flag for
        // the current user, and clearing mIsNeverOpen keeps later edits from doing it again.
        if(mIsNeverOpen){
            String user = SystemManager.getInstance().getCurrentUser();
            BookDBManager.getInst().updateBookDownloadedIsWarning(user,mBookId,true);
            mIsNeverOpen = false;
        }
        String bookInfoId = getBookSource();
        BookInfoForPostPisData infoForPostPisData = new BookInfoForPostPisData(mBookInfo.getBook_id(),mBookInfo.getFormat(),mBookInfo.getFileSize());
        // A non-empty book source means a server record already exists, so a put sends only the
        // fields flagged as changed. For example, a rename sends book id, format, file size,
        // source id and name, plus the publication date when one is stored.
        if(bookInfoId != null && !bookInfoId.equals("")){
            infoForPostPisData.setBookInfoId(bookInfoId);
            if(isChangeName){
                infoForPostPisData.setBookName(mBookInfo.getBook_name());
            }
            if(isChangeAuthor){
                infoForPostPisData.setAuthor(mBookInfo.getBook_author());
            }
            if(isChangeDescription){
                infoForPostPisData.setDescription(mBookInfo.getDescription());
            }
            if(isChangePath){
                infoForPostPisData.setCoverPath(mBookInfo.getBook_cover());
            }
            if(mBookInfo.getBook_publistTime() != null && !mBookInfo.getBook_publistTime().equals("")){
                infoForPostPisData.setPublicationDate(mBookInfo.getBook_publistTime());
            }
            SyncNotesLogic.getInstance().pisPutBookInfo(infoForPostPisData);
        } else {
            infoForPostPisData.setBookName(mBookInfo.getBook_name());
            infoForPostPisData.setAuthor(mBookInfo.getBook_author());
            infoForPostPisData.setDescription(mBookInfo.getDescription());
            infoForPostPisData.setCoverPath(mBookInfo.getBook_cover());
            infoForPostPisData.setPublicationDate(mBookInfo.getBook_publistTime());
            SyncNotesLogic.getInstance().pisPostBookInfo(infoForPostPisData );

        }
    }

    private String getBookSource(){
        return BookDBManager.getInst().getBookDetailBookSource(mBookId);
    }

    private void refreshBookInfo(){
        // Reads the record again from BookLogic, so mBookInfo matches what was just written, and
        // the view is redrawn from that copy.
        mBookInfo = getBookInfo(SystemManager.getInstance().getCurrentUser(),mBookId);
        rootLayout.refreshBookInfo(mBookInfo);
    }

    private void showEditBookDescriptionFormByPhone(){
        // Opened with four animations: enter from the bottom, and exit toward the bottom when
        // popped.
        BookInfoDescriptionEditFragment mEditFragment = new BookInfoDescriptionEditFragment(mBookInfo.getDescription(),mEditListener);
        addFragment(mEditFragment, R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.bottom_out);
    }

    private void showEditBookDescriptionFormByPad(){
        mBookDescriptionEditDialog = new BookInfoDescriptionEditDialog(getActivity(), R.style.MydocumentDialog, mBookInfo.getDescription(), mEditListener);
        mBookDescriptionEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Combines resize with always-hidden, so the window resizes for the keyboard but the
        // keyboard does not open when the dialog appears.
        mBookDescriptionEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mBookDescriptionEditDialog.show();
    }

    private void closeBookDescriptionEditForm(){
        if(SystemManager.getInstance().isPad()){
            if(mBookDescriptionEditDialog != null){
                mBookDescriptionEditDialog.dismiss();
            }
        } else {
            // Pops the entry that addFragment placed on the back stack, which removes the phone
            // edit fragment.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void addFragment(Fragment fragment, int... anim) {
        if(mPopupId == -1){
            mPopupId = R.id.popLayout;
        }
        FragmentTransaction transaction = (getActivity().getSupportFragmentManager()).beginTransaction();
        // Four animation ids set enter, exit, pop-enter and pop-exit; two set only enter and exit;
        // any other count uses no animation.
        if (anim != null && anim.length >= 4) {
            transaction.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
        } else if (anim != null && anim.length >= 2) {
            transaction.setCustomAnimations(anim[0], anim[1]);
        }
        transaction.add(mPopupId, fragment);
        transaction.addToBackStack(null);
        // Committed while allowing state loss, so it does not throw after the activity has saved
        // its state; executePendingTransactions then adds the fragment right away instead of
        // later.
        transaction.commitAllowingStateLoss();
        getActivity().getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Implemented by the host reader: it closes the panel, moves to the picked entry and reports
     * the current chapter for the view.
     */
    public interface QuickMenuListener {
        void closeQuickMenu();
        void selected(ReaderQuickMenuView.QuickMenuItem menuItem,  ReaderQuickMenuView.SelectedCursorItem cursor);
        int getNowChapter();
    }
    private void findView(){

    }

}
