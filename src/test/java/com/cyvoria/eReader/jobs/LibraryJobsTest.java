package com.cyvoria.eReader.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.activity.BlogArticleReaderActivity;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ApiURL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * The library jobs on the shelf footer tab of MainActivityV5: downloaded books with their
 * categories, download history, imported books, my notes, the reading report, the download list and
 * the storage page. Local books are put in the database as the downloader and the import leave them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest extends JobsTestBase {
    private static final String USER = "u1001";

    private static ContentValues values(Object... keyValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            v.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return v;
    }

    /** Runs the main looper while the loaders' background queries finish. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /** A book the user downloaded: its detail, its order, its downloaded row and its category. */
    private static void downloadedBook(String bookId, String name, String categoryId, long downloadTime) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        cr.insert(BookDBProvider.URI_BookDetail, values("bookId", bookId, "bookName", name, "format", "0", "categoryId", categoryId, "ISBNId", bookId));
        cr.insert(BookDBProvider.URI_CloudOrderDetail, values("userId", USER, "bookId", bookId, "orderType", "0", "packageId", "PKG_1", "available", "1"));
        cr.insert(BookDBProvider.URI_BookDownloaded, values("userId", USER, "bookId", bookId, "isDownloaded", "1", "isBookReady", "1",
                "downloadState", "0", "downloadType", "0", "downloadTime", downloadTime, "categoryId", categoryId, "format", "0"));
        cr.insert(BookDBProvider.URI_CustomCategories, values("userId", USER, "customCategoryId", categoryId, "name", "Cat" + categoryId,
                "packageId", "PKG_1", "rank", categoryId, "categorySourceType", "1"));
    }

    /** The main screen after a tap on the shelf footer tab, signed in. */
    private static MainActivityV5 shelf() throws InterruptedException {
        if (!PersonalLogic.getInstance().isLogin()) {
            UserPreferencesManager.getInstance().saveData(USER, "key-1", "", "", "reader@example.com", UserPreferencesManager.TPAID_SHE);
        }
        MainActivityV5 activity = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        idle();
        activity.findViewById(R.id.main_footer_tab3_layout).performClick();
        idle();
        return activity;
    }

    private static String text(MainActivityV5 activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static int rows(android.net.Uri uri, String where, String... args) {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The downloaded shelf lists the user's books by category, sorts them and deletes the one chosen in edit mode. */
    @Test
    public void downloadedShelfFiltersByCategorySortsAndDeletes() throws Exception {
        downloadedBook("B1", "Lamp Book", "11", 1000);
        downloadedBook("B2", "River Book", "12", 2000);
        MainActivityV5 activity = shelf();
        await(() -> text(activity, R.id.tx_bookshelf_book_count).contains("2"));
        assertTrue(text(activity, R.id.tx_bookshelf_book_count), text(activity, R.id.tx_bookshelf_book_count).contains("2"));
        java.util.List<String> names = new java.util.ArrayList<>();
        for (com.cyvoria.eReader.data.BookShelfTabItem item : ((com.cyvoria.eReader.view.ShelfCategoryListLayoutV5) activity.findViewById(R.id.category_list_layout)).getItems()) {
            names.add(item.typeName);
        }
        assertEquals(java.util.Arrays.asList("全部", "Cat11", "Cat12"), names);

        com.cyvoria.eReader.util.events.BusProvider.getInstance().post(new com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent(
                com.cyvoria.eReader.fragment.ShelfCategoryListFragment.CATEGORY_TYPE.BOOK_SHELF, "12"));
        await(() -> text(activity, R.id.tx_bookshelf_book_count).contains("1"));
        assertTrue(text(activity, R.id.tx_bookshelf_book_count), text(activity, R.id.tx_bookshelf_book_count).contains("1"));
        com.cyvoria.eReader.util.events.BusProvider.getInstance().post(new com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent(
                com.cyvoria.eReader.fragment.ShelfCategoryListFragment.CATEGORY_TYPE.BOOK_SHELF, "-1"));
        idle();

        // Sorted by name, "Lamp Book" comes first although it was downloaded first; it is chosen and deleted.
        BookShelfFragment shelf = (BookShelfFragment) activity.getSupportFragmentManager().findFragmentByTag("replace_content_frame");
        shelf.onNotifyDownloadSortTypeChange(com.cyvoria.eReader.business.logic.BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE.BOOK_NAME);
        idle();
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.rvBook);
        list.getChildAt(0).performLongClick();
        idle();
        Thread.sleep(1100); // the edit bar takes no click in its first second
        assertTrue(activity.findViewById(R.id.tx_bookshelf_delete).isEnabled());
        activity.findViewById(R.id.tx_bookshelf_delete).performClick();
        for (int i = 0; i < 50 && rows(BookDBProvider.URI_BookDownloaded, "userId = ?", USER) > 1; i++) {
            idle();
            Thread.sleep(100);
        }
        assertEquals(0, rows(BookDBProvider.URI_BookDownloaded, "bookId = ?", "B1"));
        assertEquals(1, rows(BookDBProvider.URI_BookDownloaded, "bookId = ?", "B2"));
        // A second after the delete its progress dialog gives way to the "deleted" tip, shown for
        // two seconds of the looper's clock: awaited without moving that clock.
        await(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5));
    }

    /** Once the last downloaded book is deleted, the shelf's toolbar counts zero books. */
    @Test
    public void deletingTheLastDownloadedBookLeavesTheCountAtZero() throws Exception {
        downloadedBook("B1", "Lamp Book", "11", 1000);
        MainActivityV5 activity = shelf();
        await(() -> text(activity, R.id.tx_bookshelf_book_count).contains("1"));
        ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.rvBook)).getChildAt(0).performLongClick();
        idle();
        Thread.sleep(1100); // the edit bar takes no click in its first second
        activity.findViewById(R.id.tx_bookshelf_delete).performClick();
        for (int i = 0; i < 50 && rows(BookDBProvider.URI_BookDownloaded, "userId = ?", USER) > 0; i++) {
            idle();
        }
        idle();
        assertTrue(text(activity, R.id.tx_bookshelf_book_count), text(activity, R.id.tx_bookshelf_book_count).contains("0"));
    }

    /** Books downloaded from the server come on the shelf's category strip under their own categories, which filter them. */
    @Test
    public void downloadedBooksShowAndFilterByTheirOwnCategories() throws Exception {
        login("reader@example.com", "lamp-2026");
        SyncDataLogic.getInstance().syncBookList(RuntimeEnvironment.getApplication(), true);
        await(() -> BookDBManager.getInst().isBookIdExist("B002") && rows(BookDBProvider.URI_CustomCategories, "customCategoryId = ?", "102000") > 0);
        for (String book : new String[]{"B001", "B002"}) DownloadLogic.getInstance().startDownload(USER, book);
        await(() -> BookDBManager.getInst().isBookDownloaded(USER, "B001") && BookDBManager.getInst().isBookDownloaded(USER, "B002"));
        MainActivityV5 activity = shelf();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (com.cyvoria.eReader.data.BookShelfTabItem item : ((com.cyvoria.eReader.view.ShelfCategoryListLayoutV5) activity.findViewById(R.id.category_list_layout)).getItems()) {
            names.add(item.typeName);
        }
        assertTrue(names.toString(), names.contains("Fiction") && names.contains("Travel"));
        com.cyvoria.eReader.util.events.BusProvider.getInstance().post(new com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent(
                com.cyvoria.eReader.fragment.ShelfCategoryListFragment.CATEGORY_TYPE.BOOK_SHELF, "102000"));
        await(() -> text(activity, R.id.tx_bookshelf_book_count).contains("1"));
        assertTrue(text(activity, R.id.tx_bookshelf_book_count), text(activity, R.id.tx_bookshelf_book_count).contains("1"));
    }

    /** A downloaded book's record comes back from the server on the history shelf, and is hidden from there. */
    @Test
    public void downloadHistoryListsTheServerRecordsAndHidesOne() throws Exception {
        login("reader@example.com", "lamp-2026");
        BlogArticleReaderActivity.sendUserDownloadLog("B001", null, false);
        idle();
        StaticResource.updateDownloadHistory.set(true);
        MainActivityV5 activity = shelf();
        BookShelfFragment shelf = (BookShelfFragment) activity.getSupportFragmentManager().findFragmentByTag("replace_content_frame");
        shelf.onSelectedShelf("1", activity.getString(R.string.bookshelf_type_history));
        for (int i = 0; i < 20 && rows(BookDBProvider.URI_DownloadHistory, null) == 0; i++) {
            idle();
        }
        idle();
        assertTrue(text(activity, R.id.tx_bookshelf_book_count), text(activity, R.id.tx_bookshelf_book_count).contains("1"));
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.rvBook);
        assertEquals(View.VISIBLE, list.getVisibility());

        // Tapping the record fetches the book from the server and opens it again.
        list.getChildAt(0).performClick();
        for (int i = 0; i < 10 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            idle();
        }
        android.content.Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesBookInfoActivityV5.class.getName(), page.getComponent().getClassName());
        assertEquals("B001", page.getStringExtra("bookId"));

        // Hidden from the edit bar, the record leaves the server's list and the shelf.
        list.getChildAt(0).performLongClick();
        idle();
        Thread.sleep(1100);
        activity.findViewById(R.id.tx_bookshelf_delete).performClick();
        for (int i = 0; i < 10 && rows(BookDBProvider.URI_DownloadHistory, null) > 0; i++) {
            idle();
        }
        assertEquals(0, rows(BookDBProvider.URI_DownloadHistory, null));
        idle();
        assertTrue(text(activity, R.id.tx_bookshelf_book_count), text(activity, R.id.tx_bookshelf_book_count).contains("0"));
    }

    private static android.net.Uri picked(String name) throws Exception {
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        java.nio.file.Files.copy(new File("stubs/server/data/books", name).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return androidx.core.content.FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.she.eReader.eink.fileprovider", copy);
    }

    /** An EPUB and a PDF the user picks are imported and listed on the import shelf; the PDF opens in the PDF reader. */
    @Test
    public void pickedEpubAndPdfAreImportedOntoTheImportShelf() throws Exception {
        MainActivityV5 activity = shelf();
        activity.performFileSearch();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The document picker hands back content URIs; here the app's own file provider serves the picked copies.
        android.content.Intent picked = new android.content.Intent();
        picked.setClipData(new android.content.ClipData("books", new String[]{"application/*"}, new android.content.ClipData.Item(picked("B001.epub"))));
        picked.getClipData().addItem(new android.content.ClipData.Item(picked("B002.pdf")));
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, picked);
        Thread.sleep(3000);
        BookShelfFragment shelf = (BookShelfFragment) activity.getSupportFragmentManager().findFragmentByTag("replace_content_frame");
        shelf.onSelectedShelf("2", activity.getString(R.string.bookshelf_type_import));
        for (int i = 0; i < 20 && !text(activity, R.id.tx_bookshelf_book_count).contains("2"); i++) {
            idle();
        }
        assertTrue(text(activity, R.id.tx_bookshelf_book_count), text(activity, R.id.tx_bookshelf_book_count).contains("2"));
        java.util.Set<String> shown = new java.util.HashSet<>();
        View pdf = null;
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.rvBook);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.tv_booklist_item_book_name);
                if (name != null && name.length() > 0) shown.add(String.valueOf(name.getText()));
                if (name != null && "B002.pdf".contentEquals(name.getText())) pdf = list.getChildAt(i);
            }
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("The Lighthouse Keeper", "B002.pdf")), shown);
        pdf.performClick();
        assertEquals(com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A picked PDF whose name ends in ".PDF" is imported, as the directory scan imports it. */
    @Test
    public void aPickedPdfWithAnUpperCaseExtensionIsImported() throws Exception {
        MainActivityV5 activity = shelf();
        activity.performFileSearch();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // FileProvider keeps the paths of the first app that used it; this test's app has its own.
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "GUIDE.PDF");
        java.nio.file.Files.copy(new File("stubs/server/data/books/B002.pdf").toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        android.content.Intent picked = new android.content.Intent().setData(androidx.core.content.FileProvider.getUriForFile(
                RuntimeEnvironment.getApplication(), "com.she.eReader.eink.fileprovider", copy));
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, picked);
        for (int i = 0; i < 20 && rows(BookDBProvider.URI_BookDownloaded, "userId = ? AND isDownloaded = 1", USER) == 0; i++) {
            Thread.sleep(250);
        }
        assertEquals(1, rows(BookDBProvider.URI_BookDownloaded, "userId = ? AND isDownloaded = 1 AND format = 5", USER));
    }

    /** The import shelf comes back under one toolbar when the app is restored from its saved state. */
    @Test
    public void importShelfComesBackWhenTheAppIsRestored() throws Exception {
        UserPreferencesManager.getInstance().saveData(USER, "key-1", "", "", "reader@example.com", UserPreferencesManager.TPAID_SHE);
        org.robolectric.android.controller.ActivityController<MainActivityV5> controller = Robolectric.buildActivity(MainActivityV5.class).setup();
        idle();
        controller.get().findViewById(R.id.main_footer_tab3_layout).performClick();
        idle();
        ((BookShelfFragment) controller.get().getSupportFragmentManager().findFragmentByTag("replace_content_frame"))
                .onSelectedShelf("2", controller.get().getString(R.string.bookshelf_type_import));
        idle();
        android.os.Bundle saved = new android.os.Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivityV5.class).setup(saved);
        idle();
        BookShelfFragment shelf = (BookShelfFragment) controller.get().getSupportFragmentManager().findFragmentByTag("replace_content_frame");
        assertEquals(1, shelf.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.cyvoria.eReader.fragment.bookshelf.BookShelfToolBarFragment).count());
        assertTrue(text(controller.get(), R.id.tx_bookshelf_book_count), text(controller.get(), R.id.tx_bookshelf_book_count).contains("0"));
    }

    /** The user's highlights with notes and memos are gathered on the notes shelf, and a tap opens the note. */
    @Test
    public void myDocumentsGatherTheNotesOfAllBooks() throws Exception {
        downloadedBook("B1", "Lamp Book", "11", 1000);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        cr.insert(BookDBProvider.URI_BookDrawLine, values("userId", USER, "bookId", "B1", "chapter", "1", "pageNo", "3",
                "content", "the lamp was lit", "note", "remember this", "color", "1", "lastModifiedTime", "100"));
        cr.insert(BookDBProvider.URI_BookMemo, values("userId", USER, "bookId", "B1", "chapter", "2", "pageNo", "5",
                "note", "a memo", "lastModifiedTime", "200"));
        MainActivityV5 activity = shelf();
        BookShelfFragment shelf = (BookShelfFragment) activity.getSupportFragmentManager().findFragmentByTag("replace_content_frame");
        shelf.onSelectedShelf("3", activity.getString(R.string.bookshelf_type_my_document));
        idle();
        android.widget.ListView list = activity.findViewById(R.id.mydocument_list);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(find(list, "a memo"));
        assertNotNull(find(list, "remember this"));
        ViewGroup row = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        row.getChildAt(1).performClick();
        idle();
        Fragment note = activity.getSupportFragmentManager().findFragmentByTag("add_full_content_frame");
        assertTrue(String.valueOf(note), note instanceof com.cyvoria.eReader.fragment.personal.MyDocumentDrawlineFragment);
        assertNotNull(find(note.getView(), "remember this"));
    }

    /** A note edited from my documents on a drawing or a cut is saved on that drawing or cut. */
    @Test
    public void myDocumentsSaveTheNoteEditedOnADrawingOrACut() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        String paint = cr.insert(BookDBProvider.URI_BookPaint, values("userId", USER, "bookId", "B1", "pageNo", "3", "note", "old")).getLastPathSegment();
        String cut = cr.insert(BookDBProvider.URI_BookCut, values("userId", USER, "bookId", "B1", "pageNo", "4", "note", "old")).getLastPathSegment();
        // as MyDocumentTuyaDialog saves them: the new note, then the row's index
        BookLogic.getInstance().updatePaintNoteByIndex("a drawing note", paint);
        BookLogic.getInstance().updateCutNoteByIndex("a cut note", cut);
        assertEquals(1, rows(BookDBProvider.URI_BookPaint, "_id = ? AND note = ?", paint, "a drawing note"));
        assertEquals(1, rows(BookDBProvider.URI_BookCut, "_id = ? AND note = ?", cut, "a cut note"));
    }

    /** The reading report counts the book read lately by its category. */
    @Test
    public void readingAnalysisShowsTheCategoriesOfTheBooksRead() throws Exception {
        login("reader@example.com", "lamp-2026");
        UserPreferencesManager.getInstance().saveLastReadSyncServer(true); // the settings switch for reading-progress sync
        downloadedBook("B001", "The Lighthouse Keeper", "101000", 1000);
        RuntimeEnvironment.getApplication().getContentResolver().update(BookDBProvider.URI_BookDownloaded,
                values("lastReadTime", System.currentTimeMillis() / 1000, "isModified", "1", "chapter", "1", "pageNo", "2"), "bookId = ?", new String[]{"B001"});
        MainActivityV5 activity = shelf();
        BookShelfFragment shelf = (BookShelfFragment) activity.getSupportFragmentManager().findFragmentByTag("replace_content_frame");
        shelf.onSelectedShelf("4", activity.getString(R.string.bookshelf_type_analysis));
        for (int i = 0; i < 10; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pie_layout1).getVisibility());
        assertEquals("Cat101000", text(activity, R.id.pie_title1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pie_layout2).getVisibility());
    }

    private static int queued(String bookId, int queueState) {
        return rows(BookDBProvider.URI_DownloadQueue, "bookId = ? AND queueState = ?", bookId, String.valueOf(queueState));
    }

    /** Downloads left paused wait on the download list; one is cancelled there, the other queued again. */
    @Test
    public void downloadListCancelsOneBookAndResumesTheOther() throws Exception {
        login("reader@example.com", "lamp-2026");
        com.cyvoria.eReader.business.logic.SyncDataLogic.getInstance().getSingleBookV5("pushbuy", java.util.Arrays.asList("B001", "B002"));
        for (int i = 0; i < 10 && !com.cyvoria.eReader.manager.db.BookDBManager.getInst().isBookIdExist("B002"); i++) {
            idle();
        }
        // Started while the server can't be reached (a closed local port), then paused.
        System.setProperty(ApiURL.HOST_PROPERTY, "http://127.0.0.1:1/");
        com.cyvoria.eReader.business.logic.DownloadLogic downloads = com.cyvoria.eReader.business.logic.DownloadLogic.getInstance();
        downloads.startDownload(USER, "B001");
        downloads.startDownload(USER, "B002");
        idle();
        downloads.pauseAllDownload(USER);
        MainActivityV5 activity = shelf();
        activity.showDownloadList();
        idle();
        android.widget.ListView list = activity.findViewById(R.id.downloadListView);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(find(list, "River Maps"));

        ViewGroup river = (ViewGroup) list.getChildAt(find(list.getChildAt(0), "River Maps") != null ? 0 : 1);
        river.getChildAt(1).performClick(); // 取消
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(find(list, "The Lighthouse Keeper"));
        assertEquals(0, rows(BookDBProvider.URI_BookDownloaded, "bookId = ?", "B002"));
        assertEquals(1, queued("B001", 0));

        // Queued again with the server back, the book is fetched.
        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
        activity.findViewById(R.id.btReDownload).performClick();
        await(() -> com.cyvoria.eReader.manager.db.BookDBManager.getInst().isBookDownloaded(USER, "B001"));
        assertEquals(0, queued("B001", 0));
        assertTrue(com.cyvoria.eReader.manager.db.BookDBManager.getInst().isBookDownloaded(USER, "B001"));
    }

    /** Clicks the button with that text of a dialog on show (a later one may show over it). */
    private static void answer(String button) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) views.add(dialog.getWindow().getDecorView());
        }
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof android.widget.Button && button.contentEquals(((TextView) v).getText())) {
                v.performClick();
                return;
            }
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no button " + button);
    }

    /** The storage page clears the books unread for a month and keeps the others, then clears all and shows nothing used. */
    @Test
    public void storagePageClearsTheBooksUnreadForAMonth() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        downloadedBook("B1", "Lamp Book", "11", now - 40 * 86400);
        downloadedBook("B2", "River Book", "12", now - 40 * 86400);
        RuntimeEnvironment.getApplication().getContentResolver().update(BookDBProvider.URI_BookDownloaded,
                values("lastReadTime", now - 3600), "bookId = ?", new String[]{"B2"});
        // B2 is kept as a trial, under trial/.
        RuntimeEnvironment.getApplication().getContentResolver().insert(BookDBProvider.URI_CloudBookList,
                values("userId", USER, "bookId", "B2", "bookIsTrial", "1"));
        // The books' files: "unread for a month" is the size of B1 alone, the one its clean-up deletes.
        for (String bookId : new String[]{"B1", "B2"}) {
            File dir = new File(com.cyvoria.eReader.manager.BookManager.getInstance().getBookExtractDirPath(bookId, bookId.equals("B2")));
            java.nio.file.Files.write(new File(dir, "book.epub").toPath(), new byte[bookId.equals("B1") ? 3000 : 50000]);
        }
        // What trash/ holds until the next start (a failed article download's files) is not used space.
        File trashed = new File(com.cyvoria.eReader.manager.BookManager.getInstance().getBookTrashDir(), "1700000000000");
        trashed.mkdirs();
        java.nio.file.Files.write(new File(trashed, "article.epub").toPath(), new byte[700]);
        MainActivityV5 activity = shelf();
        activity.findViewById(R.id.main_header_setting_btn).performClick();
        idle();
        activity.findViewById(R.id.rl_memory_management).performClick();
        idle();
        assertTrue(text(activity, R.id.tvPersonalAreaBookCount).endsWith("2"));
        String used = activity.getString(R.string.PersonalAreaUsedSpace);
        assertEquals(used + android.text.format.Formatter.formatFileSize(activity, 53000), text(activity, R.id.tvPersonalAreaUsedSpace));
        assertEquals("約" + android.text.format.Formatter.formatFileSize(activity, 3000), text(activity, R.id.tv_one_month_size));
        assertEquals("約" + android.text.format.Formatter.formatFileSize(activity, 53000), text(activity, R.id.tv_all_size));
        activity.findViewById(R.id.delete_one_month).performClick();
        idle();
        answer("是");
        for (int i = 0; i < 10 && rows(BookDBProvider.URI_BookDownloaded, null) > 1; i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
        assertEquals(0, rows(BookDBProvider.URI_BookDownloaded, "bookId = ?", "B1"));
        assertEquals(1, rows(BookDBProvider.URI_BookDownloaded, "bookId = ?", "B2"));
        assertTrue(text(activity, R.id.tvPersonalAreaBookCount).endsWith("1"));
        assertEquals("約" + android.text.format.Formatter.formatFileSize(activity, 0), text(activity, R.id.tv_one_month_size));
        // 清除全部 (all): with no book left, nothing is used.
        activity.findViewById(R.id.delete_all).performClick();
        idle();
        answer("是");
        await(() -> text(activity, R.id.tvPersonalAreaBookCount).endsWith("0"));
        assertEquals(used + android.text.format.Formatter.formatFileSize(activity, 0), text(activity, R.id.tvPersonalAreaUsedSpace));
    }

    /**
     * A package's book is downloaded whole for its holder, and refused by the rent check once the package
     * lapses; an account without the package gets the book's trial from its page, keeps it past a list sync and reads it.
     */
    @Test
    public void aLapsedPackagesBookIsRefusedWhileAnAccountWithoutItGetsTheTrial() throws Exception {
        listen("APP_UPDATE_STATUS");
        login("reader@example.com", "lamp-2026");
        SyncDataLogic.getInstance().syncBookList(RuntimeEnvironment.getApplication(), true);
        await(() -> BookDBManager.getInst().isBookIdExist("B003"));
        DownloadLogic.getInstance().startDownload(USER, "B003");
        await(() -> BookDBManager.getInst().isBookDownloaded(USER, "B003"));
        assertTrue(BookManager.getInstance().isBookFileExist("B003", false));
        restartServerWith("\"startdate_t\": \"1735689600\", \"enddate_t\": \"1893456000\"", "\"startdate_t\": \"1735689600\", \"enddate_t\": \"1738368000\"");
        login("reader@example.com", "lamp-2026");
        broadcasts.clear();
        SyncDataLogic.getInstance().syncBookList(RuntimeEnvironment.getApplication(), true);
        java.util.function.BooleanSupplier synced = () -> broadcasts.stream().anyMatch(i -> "APP_UPDATE_SUCCESS".equals(i.getStringExtra("appUpdateState")));
        await(synced);
        assertTrue(synced.getAsBoolean());
        android.app.Activity page = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        assertFalse(BookLogic.getInstance().openBook("B003", BookLogic.BookSelfType.Local, page));
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "此書籍已下架"));

        // The home's cover asks the book by its ISBN, then opens its page, whose 下載 gets the trial: its first chapter.
        login("guest.reader@example.com", "river-77");
        SyncDataLogic.getInstance().getBookListByISBNV5("", "9789860000035", "1");
        await(() -> rows(BookDBProvider.URI_CloudBookList, "userId = ? AND bookId = ? AND bookIsTrial = 1", "u1002", "B003") > 0);
        assertTrue(com.cyvoria.eReader.business.logic.BookShelfLogic.getInstance().openBookOrInfo("B003", null, page, BookLogic.BookSelfType.Cloud, false, "", "", ""));
        SeriesBookInfoActivityV5 info = Robolectric.buildActivity(SeriesBookInfoActivityV5.class, shadowOf(page).getNextStartedActivity()).setup().get();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return find(info.findViewById(R.id.rl_download_read), "下載") != null;
        });
        assertEquals("Monthly Garden Notes", String.valueOf(((TextView) info.findViewById(R.id.book_name)).getText()));
        info.findViewById(R.id.rl_download_read).performClick();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return find(info.findViewById(R.id.rl_download_read), "閱讀") != null;
        });
        assertEquals(1, rows(BookDBProvider.URI_BookDownloaded, "userId = ? AND bookId = ? AND downloadState = 7", "u1002", "B003"));
        File trial = new File(BookManager.getInstance().getBookExtractDirPathNoCreate("B003", true), "OEBPS");
        assertTrue(new File(trial, "c1.xhtml").exists() && !new File(trial, "c2.xhtml").exists());

        // Past the next list sync (which lists the guest's own B002), its 閱讀 opens the EPUB reader on the trial's chapter.
        broadcasts.clear();
        SyncDataLogic.getInstance().syncBookList(RuntimeEnvironment.getApplication(), true);
        await(synced);
        assertTrue(synced.getAsBoolean());
        assertEquals(1, rows(BookDBProvider.URI_CloudBookList, "userId = ? AND bookId = ?", "u1002", "B002"));
        info.findViewById(R.id.rl_download_read).performClick();
        android.content.Intent reader = shadowOf(info).getNextStartedActivity();
        assertEquals(com.cyvoria.eReader.activity.epub.NewEpubReaderActivity.class.getName(), reader.getComponent().getClassName());
        com.cyvoria.eReader.activity.epub.NewEpubReaderActivity epub = ReadingJobsTest.open(
                com.cyvoria.eReader.activity.epub.NewEpubReaderActivity.class, reader).get();
        assertFalse(epub.isFinishing());
        // the trial's own files, not the whole book the first account left on the device
        assertEquals(trial.getParent(), org.robolectric.util.ReflectionHelpers.getField(epub, "mWorkingDirectory"));
        androidx.viewpager.widget.ViewPager pager = epub.findViewById(R.id.epub_viewPager);
        assertEquals(2, pager.getAdapter().getCount()); // the one chapter its package file names, and the closing page
        assertEquals(0, pager.getCurrentItem());
        // Its pages load (Robolectric's WebView finishes none by itself) with no error, and reading reaches the trial's end.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.List.of(epub.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) v).getWebViewClient() != null) {
                shadowOf((android.webkit.WebView) v).getWebViewClient().onPageFinished((android.webkit.WebView) v, "about:blank");
            }
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        ReadingJobsTest.run();
        pager.setCurrentItem(1);
        ReadingJobsTest.run();
        Fragment end = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertTrue(end instanceof com.cyvoria.eReader.viewer.newepub.EPubPreviewLastPageFragmentV5 && end.getView().isShown());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && find(d.getWindow().getDecorView(), "書籍格式有誤") != null));
    }
}
