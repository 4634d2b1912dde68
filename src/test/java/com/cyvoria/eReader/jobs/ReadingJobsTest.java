package com.cyvoria.eReader.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.BlogTTSPlayer;
import com.cyvoria.eReader.R;

import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.adapter.ReaderBookMemoCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.fragment.personal.ReadingAnalysisFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.viewer.newepub.NewEPubJSClient;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3WebView;
import com.cyvoria.eReader.viewer.ppdf.PPdfGestureFilter;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/** The reading jobs: a book opened from the shelf, the readers, read aloud, sync, articles. */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {
    private static final String USER = "reader@example.com";
    private final Application app = RuntimeEnvironment.getApplication();

    private StandInServer server;
    private String previousHost;
    private String sessionKey;
    private Activity shelf;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(new File("stubs/server/data"));
        previousHost = System.getProperty(ApiURL.HOST_PROPERTY);
        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
        BusProvider.getInstance().register(this);
        CommunicationLogic.getInstance().postFeedLogin(USER, "lamp-2026");
        RequestEventPostLoginDone done = next(RequestEventPostLoginDone.class);
        sessionKey = done.getSessionKey();
        shelf = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UserPreferencesManager.getInstance().saveData(done.getUser_id(), sessionKey, "", "", done.getAccount(),
                UserPreferencesManager.TPAID_SHE);
        CommunicationLogic.getInstance().addRequestToPriorityQueue(RequestType.GET_BOOK_LIST_V5, "u1001", sessionKey, "0", "", "", "0", "shelf");
        next(RequestEventGetBookList.class);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(this);
        if (previousHost == null) {
            System.clearProperty(ApiURL.HOST_PROPERTY);
        } else {
            System.setProperty(ApiURL.HOST_PROPERTY, previousHost);
        }
        UserPreferencesManager.getInstance().clearData();
        server.stop();
    }

    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onLogin(RequestEventPostLoginDone event) {
        events.add(event);
    }

    @Subscribe
    public void onBookList(RequestEventGetBookList event) {
        events.add(event);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            run();
            Thread.sleep(20);
        }
        run();
    }

    private <T> T next(Class<T> type) throws InterruptedException {
        await(() -> events.stream().anyMatch(type::isInstance));
        Object event = events.stream().filter(type::isInstance).findFirst().orElseThrow(AssertionError::new);
        events.remove(event);
        return type.cast(event);
    }

    /** Downloads the whole book from the stand-in, as the shelf's download button does. */
    private void download(String bookId) throws Exception {
        DownloadLogic.getInstance().startDownload(SystemManager.getInstance().getCurrentUser(), bookId, 0);
        await(() -> BookDBManager.getInst().isBookDownloaded("u1001", bookId));
        assertTrue(BookDBManager.getInst().isBookDownloaded("u1001", bookId));
    }

    /** Runs the main looper's next tasks, a bounded number: the spinner's frames never end. */
    static void run() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Starts a reader as the system does, short of running the looper to its end (see run). */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
        T activity = controller.get();
        ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "makeVisible");
        run();
        return controller;
    }

    private int rows(Uri uri, String where, String... args) {
        Cursor c = app.getContentResolver().query(uri, null, where, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private Intent openFromShelf(String bookId, int format) {
        ContentValues values = new ContentValues();
        values.put("format", format);
        app.getContentResolver().update(BookDBProvider.URI_BookDetail, values, "bookId=?", new String[]{bookId});
        assertTrue(BookLogic.getInstance().openBook(bookId, BookLogic.BookSelfType.Local, shelf));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aBookOnTheShelfOpensInTheReaderOfItsFormatOnceItsFilesAreThere() throws Exception {
        assertFalse(BookLogic.getInstance().openBook("B001", BookLogic.BookSelfType.Local, shelf));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        download("B001");
        Intent epub = openFromShelf("B001", 0);
        assertEquals(NewEpubReaderActivity.class.getName(), epub.getComponent().getClassName());
        assertEquals("B001", epub.getStringExtra("bookid"));
        assertEquals(NewEPub3ReaderActivity.class.getName(), openFromShelf("B001", 6).getComponent().getClassName());
        assertEquals(NewPurePdfActivity.class.getName(), openFromShelf("B001", 5).getComponent().getClassName());
    }

    @Test
    public void theEpubReaderListsTheChaptersAndKeepsABookmarkOfThePage() throws Exception {
        download("B001");
        Intent intent = openFromShelf("B001", 0);
        NewEpubReaderActivity reader = open(NewEpubReaderActivity.class, intent).get();
        ViewPager pager = reader.findViewById(R.id.epub_viewPager);
        assertEquals(3, pager.getAdapter().getCount()); // two chapters and the closing page
        reader.findViewById(R.id.epub_reader_bookmark).performClick();
        run();
        assertEquals(1, rows(BookDBProvider.URI_BookMark, "userId=? AND bookId=? AND chapter=1", "u1001", "B001"));
    }

    @Test
    public void theEpubReadersSeekBarGoesToAChapterWhereDecimalsTakeAComma() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            download("B001");
            NewEpubReaderActivity reader = open(NewEpubReaderActivity.class, openFromShelf("B001", 0)).get();
            SeekBar bar = reader.findViewById(R.id.sb_reader_tool_seekbar);
            bar.setProgress(60);
            ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(reader, "mSeekBarChangeListener").onStopTrackingTouch(bar);
            run();
            assertEquals(1, ((ViewPager) reader.findViewById(R.id.epub_viewPager)).getCurrentItem());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Starts a page reader and waits until its pager holds the book's pages. */
    private static <T extends Activity> ViewPager pages(ActivityController<T> controller, int pagerId) throws InterruptedException {
        T reader = controller.get();
        reader.onWindowFocusChanged(true); // the readers open the book once their window has focus
        ViewPager pager = reader.findViewById(pagerId);
        await(() -> pager.getAdapter() != null);
        return pager;
    }

    /** Taps a page turn button, after the pause the readers keep between taps. */
    private static void tap(Activity reader, int buttonId) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        reader.findViewById(buttonId).performClick();
        run();
    }

    @Test
    public void theFixedLayoutReaderShowsThePagesAndTurnsThem() throws Exception {
        download("B005"); // a fixed-layout EPUB3 (format 6) of three pages
        assertTrue(BookShelfLogic.getInstance().openBookOrInfo("B005", null, shelf, BookLogic.BookSelfType.Local, "", "", ""));
        ActivityController<NewEPub3ReaderActivity> controller = open(NewEPub3ReaderActivity.class, shadowOf(app).getNextStartedActivity());
        ViewPager pager = pages(controller, R.id.epub3_previewPager);
        assertEquals(4, pager.getAdapter().getCount()); // three pages and the closing page
        assertEquals(0, pager.getCurrentItem());
        tap(controller.get(), R.id.btn_reader_page_right);
        assertEquals(1, pager.getCurrentItem());
        tap(controller.get(), R.id.btn_reader_page_left);
        assertEquals(0, pager.getCurrentItem());
        // The page's bookmark, the document this reader saves, is kept and listed in My documents.
        controller.get().findViewById(R.id.ll_reader_tool_list_item_bookmark).performClick();
        run();
        assertEquals(1, rows(BookDBProvider.URI_BookMark, "userId=? AND bookId=? AND pageNo=1", "u1001", "B005"));
        assertEquals("B005 BookMark", myDocuments());
    }

    @Test
    public void aMailLinkOnAFixedLayoutPageWritesToTheLinksAddress() throws Exception {
        download("B005");
        assertTrue(BookShelfLogic.getInstance().openBookOrInfo("B005", null, shelf, BookLogic.BookSelfType.Local, "", "", ""));
        ActivityController<NewEPub3ReaderActivity> controller = open(NewEPub3ReaderActivity.class, shadowOf(app).getNextStartedActivity());
        pages(controller, R.id.epub3_previewPager);
        ReflectionHelpers.<NewEPub3WebView.EPub3WebViewListener>getField(controller.get(), "mEPub3WebViewListener").onClickLink("mailto:editor@example.com");
        assertEquals("editor@example.com", shadowOf(app).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aPdfOpensInThePdfReaderAtThePageAskedAndTurnsPages() throws Exception {
        download("B004"); // a PDF (format 5) of three pages read right to left: the pager runs from the last page to the first
        // As the splash screen keeps it: a trial user sees no memo labels.
        UserPreferencesManager.getInstance().setTrialUser("u1001", BookDBManager.getInst().isTrialUser("u1001"));
        assertTrue(BookLogic.getInstance().openBook("B004", -1, 2, BookLogic.BookSelfType.Local, shelf));
        ActivityController<NewPurePdfActivity> controller = open(NewPurePdfActivity.class, shadowOf(app).getNextStartedActivity());
        ViewPager pager = pages(controller, R.id.previewPager);
        assertEquals(4, pager.getAdapter().getCount()); // the closing page and three pages
        assertEquals(2, pager.getCurrentItem()); // page 2
        tap(controller.get(), R.id.btn_reader_page_right);
        assertEquals(3, pager.getCurrentItem()); // page 1
        tap(controller.get(), R.id.btn_reader_page_left);
        assertEquals(2, pager.getCurrentItem());
        // A long press on the drawn page opens the crop box and the tool bar; NOTE keeps the memo.
        NewPurePdfActivity reader = controller.get();
        View overlay = reader.findViewById(R.id.pdf_extend_layout); // sized to the page once it is drawn
        await(() -> !(Boolean) ReflectionHelpers.getField(reader, "isCloseBookExtendInfo") && overlay.getWidth() > 0 && overlay.getHeight() > 0);
        PPdfGestureFilter.GestureListener gestures = ReflectionHelpers.getField(reader, "mListener");
        gestures.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        run();
        PopupWindow toolBar = ReflectionHelpers.getField(reader, "toolBarPopup");
        toolBar.getContentView().findViewById(R.id.noteBtn).performClick();
        run();
        assertEquals(1, rows(BookDBProvider.URI_BookMemo, "userId=? AND bookId=? AND pageNo=2 AND chapter=1", "u1001", "B004"));
        assertEquals("B004 Memo", myDocuments());

        // The memo's note is saved and its editor closes, once.
        saveNote(reader, "Inner harbour");
        assertEquals(1, rows(BookDBProvider.URI_BookMemo, "bookId=? AND note=?", "B004", "Inner harbour"));
        assertNull(reader.getSupportFragmentManager().findFragmentById(R.id.ppdf_popLayout));
        // Its mark opens it; a tap on the note edits it, and back closes the memo.
        ViewGroup marks = reader.findViewById(R.id.commentLabelBar);
        await(() -> marks.getChildCount() > 0);
        marks.getChildAt(0).performClick();
        run();
        // A finger on the note's text, where the memo shows it: the editor opens, the reader stays.
        View window = reader.getWindow().getDecorView(), note = reader.findViewById(R.id.show_memo_view_comment_et);
        int[] at = new int[2];
        note.getLocationInWindow(at);
        float x = at[0] + note.getWidth() / 2f, y = at[1] + note.getHeight() / 2f;
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        run();
        assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.ppdf_popLayout) instanceof MyDocumentNoteFragment);
        assertFalse(reader.isFinishing());
        saveNote(reader, "Outer harbour");
        assertEquals(1, rows(BookDBProvider.URI_BookMemo, "bookId=? AND note=?", "B004", "Outer harbour"));
        reader.findViewById(R.id.show_memo_back_btn).performClick();
        run();
        run();
        assertNull(reader.getSupportFragmentManager().findFragmentById(R.id.ppdf_popLayout));
    }

    /** A popup like the PDF reader's tool bar shows again after it was dismissed, its content the same size. */
    @Test
    public void aQuickPopupShowsAgainAfterItWasDismissed() {
        QuickPopupView popup = new QuickPopupView(shelf, QuickPopupView.QuickOrientation.HORIZONTAL, QuickPopupView.QuickPositionPriority.AUTO_UP, true);
        TextView label = new TextView(shelf);
        label.setText("Note");
        popup.addChildView(label);
        View anchor = shelf.findViewById(android.R.id.content);
        popup.showAt(anchor, QuickPopupView.QuickPosition.CENTER);
        run();
        assertEquals(View.VISIBLE, popup.getContentView().getVisibility());
        popup.dismiss();
        popup.showAt(anchor, QuickPopupView.QuickPosition.CENTER);
        run();
        assertEquals(View.VISIBLE, popup.getContentView().getVisibility());
    }

    /** The reader's memo list marks a memo with a note, also in the row a memo without one showed before. */
    @Test
    public void theMemoListMarksEachMemoThatHasANote() {
        MatrixCursor memos = new MatrixCursor(new String[]{"_id", "lastModifiedTime", "name", "note", "chapter", "pageNo", "fileName", "syncId", "syncStatus"});
        memos.addRow(new Object[]{1, "100", "Inner Harbour", "", 1, 1, "", "", "0"});
        memos.addRow(new Object[]{2, "200", "Outer Harbour", "Outer harbour", 2, 3, "", "", "0"});
        BookInfo book = new BookInfo();
        book.setBook_id("B004");
        ReaderBookMemoCursorAdapter adapter = new ReaderBookMemoCursorAdapter(app, null, 0, book);
        adapter.swapCursor(memos);
        ListView list = new ListView(app);
        View row = adapter.getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.reader_quick_menu_note_noteV).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(1, row, list).findViewById(R.id.reader_quick_menu_note_noteV).getVisibility());
    }

    /** Each stroke drawn on a PDF page is kept on its own, one that a parent cancels too. */
    @Test
    public void eachStrokeDrawnOnAPageIsKeptOnItsOwn() throws Exception {
        com.cyvoria.eReader.view.draw.DrawViewEx pad = new com.cyvoria.eReader.view.draw.DrawViewEx(app);
        pad.init(null, 100, 100);
        int[][] events = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_CANCEL, 40},
                {MotionEvent.ACTION_DOWN, 60}, {MotionEvent.ACTION_MOVE, 90}, {MotionEvent.ACTION_UP, 90}};
        for (int[] e : events) pad.onTouch(pad, MotionEvent.obtain(0, 0, e[0], e[1], e[1], 0));
        assertEquals(2, pad.getSvgInfos().size());
    }

    /** Types the note in the memo's editor and saves it; the editor closes itself 200 ms later. */
    private static void saveNote(NewPurePdfActivity reader, String note) {
        ((EditText) reader.findViewById(R.id.epub_reader_edit_note_et)).setText(note);
        reader.findViewById(R.id.epub_note_save_btn).performClick();
        run();
        run();
    }

    /** The book and type of each entry in My documents, as its list loads them. */
    private static String myDocuments() {
        Cursor c = ((CursorLoader) PersonalLogic.getInstance().getMyDocDataLoader(PersonalLogic.MyDocType.ALL, PersonalLogic.MyDocOrder.BY_TIME)).loadInBackground();
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(out.length() > 0 ? ", " : "").append(c.getString(c.getColumnIndexOrThrow("bookId"))).append(' ').append(c.getString(c.getColumnIndexOrThrow("type")));
        }
        c.close();
        return out.toString();
    }

    @Test
    public void aWholeFilePdfOpensInThePdfReaderToo() throws Exception {
        download("B002"); // format 3: the PDF and its key file as the downloader leaves them
        assertTrue(BookShelfLogic.getInstance().openBookOrInfo("B002", null, shelf, BookLogic.BookSelfType.Local, "", "", ""));
        assertEquals(3, pages(open(NewPurePdfActivity.class, shadowOf(app).getNextStartedActivity()), R.id.previewPager).getAdapter().getCount());
    }

    @Test
    public void theLastReadPlaceGoesToTheServerWhenTheReaderCloses() throws Exception {
        UserPreferencesManager.getInstance().saveLastReadSyncServer(true);
        download("B001");
        ActivityController<NewEpubReaderActivity> controller = open(NewEpubReaderActivity.class, openFromShelf("B001", 0));
        ViewPager pager = controller.get().findViewById(R.id.epub_viewPager);
        pager.setCurrentItem(2, false); // read to the closing page
        run();
        await(() -> rows(BookDBProvider.URI_BookDownloaded, "userId=? AND bookId=? AND isModified=1", "u1001", "B001") == 1);
        // As the system leaves the screen; the controller's own calls would wait for the spinner.
        new Instrumentation().callActivityOnPause(controller.get());
        new Instrumentation().callActivityOnStop(controller.get());
        await(() -> rows(BookDBProvider.URI_BookDownloaded, "userId=? AND bookId=? AND syncId IS NOT NULL AND isModified=0", "u1001", "B001") == 1);
        assertEquals(1, rows(BookDBProvider.URI_BookDownloaded, "userId=? AND bookId=? AND chapter=2 AND syncId IS NOT NULL AND isModified=0", "u1001", "B001"));
    }

    /** The first view of that type under the given one. */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens B001 from the shelf with read aloud on; the page script answers the play button with the first word on the page. */
    private NewEpubReaderActivity openB001ForReadingAloud() throws Exception {
        BookShelfLogic.getInstance().setTTSFunction(true);
        download("B001");
        NewEpubReaderActivity reader = open(NewEpubReaderActivity.class, openFromShelf("B001", 0)).get();
        WebView page = find(reader.getWindow().getDecorView(), WebView.class);
        ((NewEPubJSClient) shadowOf(page).getJavascriptInterface("ePubReader")).returnPageStartWord("Every night");
        run();
        return reader;
    }

    @Test
    public void readAloudSpeaksTheChapterFromTheWordThePageStartsWith() throws Exception {
        openB001ForReadingAloud();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is up
        run();
        assertEquals(Locale.CHINESE, shadowOf(tts).getCurrentLanguage());
        assertEquals("Every night the keeper climbed the stairs to light the lamp", shadowOf(tts).getSpokenTextList().get(0));
    }

    /** Read aloud goes on into the next chapter after a chapter of a single part. */
    @Test
    public void readAloudGoesOnIntoTheNextChapterAfterAOnePartChapter() throws Exception {
        openB001ForReadingAloud();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is up
        run();
        assertEquals(Arrays.asList("Every night the keeper climbed the stairs to light the lamp",
                "Chapter 2: The Storm When the storm came", " the light did not go out"), shadowOf(tts).getSpokenTextList());
    }

    /** An engine that fails to start leaves read aloud silent and unstarted, in the book reader and the blog reader alike. */
    @Test
    public void readAloudStaysIdleWhenTheEngineFailsToStart() throws Exception {
        NewEpubReaderActivity reader = openB001ForReadingAloud();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR); // no usable engine
        run();
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        AtomicInteger started = new AtomicInteger();
        BlogTTSPlayer blog = new BlogTTSPlayer(reader, new BlogTTSPlayer.BlogTTSPlayerListener() {
            public void onPlayStart() { started.incrementAndGet(); }
            public void onPlayStop() { }
            public void onPlayFinish() { }
        }, "Keep the wick short, and the glass clean.");
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        blog.addQueue(); // the blog reader's play button
        assertEquals(0, started.get());
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
    }

    @Test
    public void aVipArticleIsFetchedThenLikedAndUnlikedInTurn() throws Exception {
        // As a link to an article does (MainActivityV5's "openarticle"): the article is asked and kept.
        SyncDataLogic.getInstance().syncSelectionSingleArticle("802");
        await(() -> rows(BookDBProvider.URI_RecommendArticle, "userId='u1001' AND recommendId=? AND bookId='B005' AND title='Winter'", "802") == 1);
        assertEquals(1, rows(BookDBProvider.URI_RecommendArticle, "recommendId=? AND likeCount=0", "802"));
        // Each answer, on its request's thread, writes the server's count and then its mark; a
        // user's second tap comes once the first one's answer is in.
        AtomicInteger answered = new AtomicInteger();
        Thread test = Thread.currentThread();
        app.getContentResolver().registerContentObserver(BookDBProvider.URI_RecommendArticle, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                if (Thread.currentThread() != test) answered.incrementAndGet();
            }
        });
        CollectArticleLogic.getInstance().pressLikeArticle("u1001", "802", 1);
        // The count the server answers (this like alone) replaces the one counted up here.
        await(() -> answered.get() >= 2);
        assertEquals(1, rows(BookDBProvider.URI_RecommendArticle, "recommendId=? AND isLike=1 AND likeCount=1", "802"));
        CollectArticleLogic.getInstance().pressLikeArticle("u1001", "802", 1);
        await(() -> answered.get() >= 4);
        assertEquals(1, rows(BookDBProvider.URI_RecommendArticle, "recommendId=? AND isLike=0 AND likeCount=0", "802"));
    }

    @Test
    public void aVipArticleSavedForLaterDownloadsAndOpensInItsReader() throws Exception {
        SyncDataLogic.getInstance().syncSelectionSingleArticle("802");
        await(() -> rows(BookDBProvider.URI_RecommendArticle, "recommendId=?", "802") == 1);
        SyncDataLogic.getInstance().syncBookInfo("B005", false, true); // as the main screen asks it before saving the article
        await(() -> BookLogic.getInstance().isHaveBookStructure("u1001", "B005"));
        CollectArticleLogic.getInstance().startCollectVIPArticle("u1001", "802", BookLogic.BookSelfType.Recommend_Article);
        // Kept with its book, chapter and title, and downloaded (7, as a book).
        await(() -> rows(BookDBProvider.URI_CollectArticles, "articleId=? AND downloadState=7", "802") == 1);
        assertEquals(1, rows(BookDBProvider.URI_CollectArticles, "articleId=? AND bookId='B005' AND chapter=1 AND title='Winter' AND downloadState=7", "802"));
        CollectArticleLogic.getInstance().openArticle("u1001", "802", 1, BookLogic.BookSelfType.Collect_Article, shelf);
        Intent reader = shadowOf(shelf).getNextStartedActivity();
        assertEquals(NewEPub3ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("B005", reader.getStringExtra("bookid"));
        assertEquals(1, reader.getIntExtra("chapter", -1));
        assertTrue(new File(BookManager.getInstance().getCollectVipArticleDir("u1001", "802")).list().length > 0);
        // The reader finds the saved article's book (its container and package) and shows the chapter's two pages.
        assertEquals(3, pages(open(NewEPub3ReaderActivity.class, reader), R.id.epub3_previewPager).getAdapter().getCount());
        // Its chapter's pages are filed under the book, with the files the reader loads.
        assertTrue(rows(BookDBProvider.URI_ItemDetail, "bookId='B005' AND chapter=1 AND fileName LIKE '%.xhtml'") > 0);
    }

    /** The chapter a reader read is logged under the book's category, and the log goes to pis/reading when the reader closes. */
    @Test
    public void aReadersChapterLogIsKeptAndSentToTheServer() throws Exception {
        download("B001");
        ActivityController<NewEpubReaderActivity> controller = open(NewEpubReaderActivity.class, openFromShelf("B001", 0));
        Thread.sleep(10);
        new Instrumentation().callActivityOnPause(controller.get());
        new Instrumentation().callActivityOnDestroy(controller.get());
        java.util.function.Supplier<Boolean> sent = () -> server.logs("u1001", "pis/reading").stream()
                .anyMatch(log -> log.get("EvtType").getAsInt() == BookLogManager.LOG_TYPE_CHANGE_CHAPTER && "101000".equals(log.get("CatID").getAsString()));
        await(sent::get);
        assertTrue(server.logs("u1001", "pis/reading").toString(), sent.get());
    }

    @Test
    public void aRecommendedArticleOpensInTheEpubReaderAndEndsOnItsLastPage() throws Exception {
        SyncDataLogic.getInstance().syncSelectionSingleArticle("801");
        await(() -> rows(BookDBProvider.URI_RecommendArticle, "recommendId=?", "801") == 1);
        download("B001");
        CollectArticleLogic.getInstance().openArticle("u1001", "801", 1, BookLogic.BookSelfType.Recommend_Article, shelf);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(NewEpubReaderActivity.class.getName(), intent.getComponent().getClassName());
        NewEpubReaderActivity reader = open(NewEpubReaderActivity.class, intent).get();
        ViewPager pager = reader.findViewById(R.id.epub_viewPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        run();
        assertNotNull(find(pager, ArticleReadFinishViewV5.class));
    }

    @Test
    public void theReadingReportSharesFollowTheTimeReadInEachCategory() throws Exception {
        UserPreferencesManager.getInstance().saveLastReadSyncServer(true);
        SyncDataLogic.getInstance().syncBookList(app, true); // with the package's B003
        await(() -> BookDBManager.getInst().isBookIdExist("B003"));
        read("B003", 3000); // Living
        read("B001", 1000); // Fiction
        SyncDataLogic.getInstance().syncLog(); // as a reader does when it closes
        await(() -> seconds("B001") > 0 && seconds("B003") > 0);
        // The shelf's report tab asks for the report and shows the shares of the time read.
        ((FragmentActivity) shelf).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ReadingAnalysisFragment.newInstance()).commitNow();
        TextView first = shelf.findViewById(R.id.pie_number1), second = shelf.findViewById(R.id.pie_number2);
        await(() -> second.getText().length() > 0);
        long living = seconds("B003"), fiction = seconds("B001");
        assertTrue(living > fiction);
        assertEquals(String.format("%.1f", living * 100f / (living + fiction)), first.getText().toString());
        assertEquals(String.format("%.1f", fiction * 100f / (living + fiction)), second.getText().toString());
        // The logs the server keeps are dropped here once its report is in.
        assertEquals(0, rows(BookDBProvider.URI_Log, "bookId='B003'"));
    }

    /** Reads the book's first chapter in the EPUB reader for that long, then goes to the closing page and leaves. */
    private void read(String bookId, long millis) throws Exception {
        download(bookId);
        ActivityController<NewEpubReaderActivity> controller = open(NewEpubReaderActivity.class, openFromShelf(bookId, 0));
        Thread.sleep(millis);
        ((ViewPager) controller.get().findViewById(R.id.epub_viewPager)).setCurrentItem(2, false);
        run();
        await(() -> rows(BookDBProvider.URI_BookDownloaded, "userId=? AND bookId=? AND isModified=1", "u1001", bookId) == 1);
        new Instrumentation().callActivityOnPause(controller.get());
        new Instrumentation().callActivityOnStop(controller.get());
        await(() -> rows(BookDBProvider.URI_BookDownloaded, "userId=? AND bookId=? AND syncId IS NOT NULL", "u1001", bookId) == 1);
    }

    /** The seconds read in the book by the reading logs the server keeps. */
    private long seconds(String bookId) {
        return server.logs("u1001", "pis/reading").stream().filter(log -> log.has("EndTime") && log.has("ProdID") && bookId.equals(log.get("ProdID").getAsString()))
                .mapToLong(log -> (log.get("EndTime").getAsLong() - log.get("Timestamp").getAsLong()) / 1000).sum();
    }

    @Test
    public void aChapterOfTheDetailPageIsDownloadedAsAnArticleAndOpensInThePdfReader() throws Exception {
        SyncDataLogic.getInstance().syncBookInfo("B004", false, true);
        await(() -> BookLogic.getInstance().isHaveBookStructure("u1001", "B004"));
        Intent info = new Intent(app, SeriesBookInfoActivityV5.class).putExtra("bookId", "B004")
                .putExtra("SeriesBookInfoDisplayType", "SINGLE_BOOK").putExtra("BookSelfType", "Local").putExtra("pkgId", "");
        SeriesBookInfoActivityV5 page = Robolectric.buildActivity(SeriesBookInfoActivityV5.class, info).setup().get();
        // As the chapter list does (its chapter id and title): chapter 1 is kept as article B004_1.
        page.openBookChapter(BookLogic.getInstance().getBookInfo("u1001", "B004"), 1, "1", "Inner Harbour", "");
        Intent[] reader = new Intent[1];
        await(() -> (reader[0] = shadowOf(page).getNextStartedActivity()) != null);
        assertEquals(NewPurePdfActivity.class.getName(), reader[0].getComponent().getClassName());
        assertEquals("B004_1", reader[0].getStringExtra("articleID"));
        assertTrue(new File(reader[0].getStringExtra("collectedPath")).list().length > 0);
        // Read as an article, chapter 1 ends on the article's closing page, which names chapter 2.
        ViewPager pager = pages(open(NewPurePdfActivity.class, reader[0]), R.id.previewPager);
        pager.setCurrentItem(0, false); // read right to left: the closing page comes first
        await(() -> find(pager, ArticleReadFinishViewV5.class) != null);
        assertEquals("Outer Harbour", ((TextView) find(pager, ArticleReadFinishViewV5.class).findViewById(R.id.next_chapter_name)).getText().toString());
    }

    @Test
    public void theFixedLayoutReaderMakesEveryPagesThumbnailWhenItRestartsThemWhileOneIsDue() throws Exception {
        download("B005");
        assertTrue(BookShelfLogic.getInstance().openBookOrInfo("B005", null, shelf, BookLogic.BookSelfType.Local, "", "", ""));
        ActivityController<NewEPub3ReaderActivity> controller = open(NewEPub3ReaderActivity.class, shadowOf(app).getNextStartedActivity());
        pages(controller, R.id.epub3_previewPager);
        WebView drawer = (WebView) ((ViewGroup) controller.get().findViewById(R.id.new_epub3_thumbnail_generator_layout)).getChildAt(0);
        tap(controller.get(), R.id.btn_reader_page_right);
        // Page 1 finishes loading in the hidden drawer, and its picture is due after the draw delay; before
        // that, the reader restarts the thumbnails from the page shown (as a touch or a finished download does).
        shadowOf(drawer).performSuccessfulPageLoadClientCallbacks();
        shadowOf(drawer).getWebViewClient().onPageFinished(drawer, null);
        ReflectionHelpers.callInstanceMethod(controller.get(), "startGenerateThumbnail");
        run();
        for (String preview : ReflectionHelpers.<List<String>>getField(controller.get(), "mPreviewList").subList(0, 3)) {
            assertTrue(preview, new File(preview).exists());
        }
    }

    @Test
    public void aSelectionStartsWhereThePageIsTouchedWhereDecimalsTakeAComma() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            download("B001");
            NewEpubReaderActivity reader = open(NewEpubReaderActivity.class, openFromShelf("B001", 0)).get();
            WebView page = find(reader.getWindow().getDecorView(), WebView.class);
            ReflectionHelpers.setField(page, "mCurrentScale", 1f); // the page's zoom, which Robolectric's web view reports as 0
            page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120f, 45f, 0));
            run();
            // The page script takes the point as two numbers.
            assertEquals("javascript: android.selection.startTouch(120.000000, 45.000000);", shadowOf(page).getLastLoadedUrl());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aPdfWhoseChaptersCountFromZeroOpensInThePdfReader() throws Exception {
        download("B004");
        ContentValues first = new ContentValues();
        first.put("chapter", 0);
        app.getContentResolver().update(BookDBProvider.URI_ChapterDetail, first, "bookId=? AND chapter=1", new String[]{"B004"});
        assertTrue(BookLogic.getInstance().openBook("B004", -1, 2, BookLogic.BookSelfType.Local, shelf));
        ActivityController<NewPurePdfActivity> controller = open(NewPurePdfActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals(4, pages(controller, R.id.previewPager).getAdapter().getCount());
        com.cyvoria.eReader.viewer.purepdf.PPdfBook book = ReflectionHelpers.getField(controller.get(), "mBook");
        assertArrayEquals(new int[]{0, 1}, book.getChapterBound(0));
    }

    /** A PDF page's loading view, as the reader's pager makes it, leaves the page in sight while nothing loads. */
    @Test
    public void aPdfPagesIdleLoadingViewIsSeeThrough() {
        com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment page =
                com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment.create(app, "/missing.png", 0, 0, true);
        run();
        View overlay = page.getLoadingView().findViewById(R.id.reader_loading_layout);
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) overlay.getBackground()).getColor());
    }

    @Test
    public void aBookLifeBookReadAcrossIsBookmarkedOnThePageTurnedTo() throws Exception {
        download("B001");
        ContentValues values = new ContentValues();
        values.put("special_reader", "1"); // a BookLife book, as the book list stores it
        app.getContentResolver().update(BookDBProvider.URI_BookDetail, values, "bookId=?", new String[]{"B001"});
        com.cyvoria.eReader.db.book.data.BookSetting setting = BookLogic.getInstance().getBookSetting();
        setting.setBLVertical(false); // read across, as the reader's quick menu saves it
        BookLogic.getInstance().updateBookSetting(setting);
        NewEpubReaderActivity reader = open(NewEpubReaderActivity.class, openFromShelf("B001", 0)).get();
        WebView page = find(reader.getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank"); // the sizing page; the chapter follows
        run();
        // The page script measures the chapter at three pages.
        ((NewEPubJSClient) shadowOf(page).getJavascriptInterface("ePubReader")).onInitContentWidth("360", "1080", "false");
        run();
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 100f, 0)); // a swipe to page 2
        page.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 150f, 100f, 0));
        page.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20f, 100f, 0));
        run();
        reader.findViewById(R.id.epub_reader_bookmark).performClick();
        run();
        // Page 2 of 3 starts a third into the chapter.
        assertEquals(1, rows(BookDBProvider.URI_BookMark, "userId=? AND bookId=? AND chapter=1 AND percentInChapter BETWEEN 33 AND 34", "u1001", "B001"));
    }

    /**
     * A PDF reader opened again allows a held finger the same drift before a long press (6 dp, 12 px
     * at xhdpi): a finger that drifts 15 px, under the 16 px scroll slop, opens no crop box.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void aLongPressAllowsTheSameDriftInEachPdfReaderOpened() throws Exception {
        AtomicInteger longPresses = new AtomicInteger();
        PPdfGestureFilter.GestureListener listener = (PPdfGestureFilter.GestureListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PPdfGestureFilter.GestureListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onLongPress")) longPresses.incrementAndGet();
                    return method.getReturnType() == boolean.class ? false : null;
                });
        new PPdfGestureFilter(app, listener); // the reader opened before
        PPdfGestureFilter gestures = new PPdfGestureFilter(app, listener);
        gestures.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        gestures.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 115, 100, 0));
        Thread.sleep(1500);
        run();
        assertEquals(0, longPresses.get());
    }

    @Test
    public void aMailLinkTheFixedLayoutPageFollowsWritesToTheLinksAddressAndKeepsThePage() throws Exception {
        download("B005");
        assertTrue(BookShelfLogic.getInstance().openBookOrInfo("B005", null, shelf, BookLogic.BookSelfType.Local, "", "", ""));
        ActivityController<NewEPub3ReaderActivity> controller = open(NewEPub3ReaderActivity.class, shadowOf(app).getNextStartedActivity());
        pages(controller, R.id.epub3_previewPager);
        NewEPub3WebView page = ReflectionHelpers.<NewEPub3RenderView>getField(controller.get(), "mRenderView").getWebView();
        String shown = shadowOf(page).getLastLoadedUrl();
        // As the page's own link leads the web view there.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:editor@example.com"));
        assertEquals(shown, shadowOf(page).getLastLoadedUrl());
        assertEquals("editor@example.com", shadowOf(app).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** A fixed-layout page whose file is gone ends its loading and tells the reader, which offers to delete the book. */
    @Test
    public void aFixedLayoutPageWhoseFileIsGoneEndsItsLoadingWithAnError() {
        List<String> told = new CopyOnWriteArrayList<>();
        NewEPub3WebView.EPub3WebViewListener reader = (NewEPub3WebView.EPub3WebViewListener) Proxy.newProxyInstance(
                NewEPub3WebView.EPub3WebViewListener.class.getClassLoader(), new Class<?>[]{NewEPub3WebView.EPub3WebViewListener.class},
                (proxy, method, args) -> {
                    told.add(method.getName());
                    return null;
                });
        NewEPub3RenderView page = new NewEPub3RenderView(shelf);
        page.init(shelf, new android.os.Handler(Looper.getMainLooper()), false, true, false, reader);
        page.loadPage(app.getCacheDir().getPath(), "p2.xhtml", false);
        assertFalse(page.isHtmlLoading());
        assertEquals(List.of("showOpenBookErrorMsg"), told);
    }

    /** A closed fixed-layout reader leaves the download listeners, which would keep it and post to its views. */
    @Test
    public void aClosedFixedLayoutReaderIsToldOfNoMoreDownloads() throws Exception {
        download("B005");
        assertTrue(BookShelfLogic.getInstance().openBookOrInfo("B005", null, shelf, BookLogic.BookSelfType.Local, "", "", ""));
        ActivityController<NewEPub3ReaderActivity> controller = open(NewEPub3ReaderActivity.class, shadowOf(app).getNextStartedActivity());
        Object listener = ReflectionHelpers.getField(controller.get(), "streamingListener");
        List<?> listeners = ReflectionHelpers.getField(DownloadLogic.getInstance(), "mListenerList");
        assertTrue(listeners.contains(listener));
        controller.pause().stop().destroy();
        assertFalse(listeners.contains(listener));
    }

    /** A BookLife book's quick menu closes when the area outside its buttons is tapped. */
    @Test
    public void aBookLifeBooksQuickMenuClosesOnATapOutsideItsButtons() throws Exception {
        download("B001");
        ContentValues values = new ContentValues();
        values.put("special_reader", "1"); // a BookLife book, as the book list stores it
        app.getContentResolver().update(BookDBProvider.URI_BookDetail, values, "bookId=?", new String[]{"B001"});
        NewEpubReaderActivity reader = open(NewEpubReaderActivity.class, openFromShelf("B001", 0)).get();
        reader.findViewById(R.id.ll_reader_tool_list_item_book_info).performClick();
        run();
        assertNotNull(reader.getSupportFragmentManager().findFragmentByTag("quick_menu"));
        reader.findViewById(R.id.quick_menu_toolBar_Layout).performClick();
        run();
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("quick_menu"));
    }

    /** The closing page of an article follows its book, then stops, and each time says which it did. */
    @Test
    public void theArticlesClosingPageFollowsItsBookThenStopsAndSaysWhich() throws Exception {
        SyncDataLogic.getInstance().syncSelectionSingleArticle("801");
        await(() -> rows(BookDBProvider.URI_RecommendArticle, "recommendId=?", "801") == 1);
        download("B001");
        CollectArticleLogic.getInstance().openArticle("u1001", "801", 1, BookLogic.BookSelfType.Recommend_Article, shelf);
        NewEpubReaderActivity reader = open(NewEpubReaderActivity.class, shadowOf(shelf).getNextStartedActivity()).get();
        ViewPager pager = reader.findViewById(R.id.epub_viewPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        run();
        // B001 as a package's book, which the page follows (a bought one leads to the store).
        ContentValues values = new ContentValues();
        values.put("orderType", 1);
        app.getContentResolver().update(BookDBProvider.URI_CloudOrderDetail, values, "userId=? AND bookId=?", new String[]{"u1001", "B001"});
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new com.cyvoria.eReader.data.MissionAuthTokenRequestParam()
                .setUserId("u1001").setSessionKey(sessionKey)); // as the main screen's modules ask for it
        await(() -> UserPreferencesManager.getInstance().getMissionAuthToken("u1001") != null);
        String isbn = BookLogic.getInstance().getBookInfo("u1001", "B001").getBook_ISBN();
        View follow = find(pager, ArticleReadFinishViewV5.class).findViewById(R.id.iv_booklist_item_subscrption);
        org.robolectric.shadows.ShadowToast.reset();
        follow.performClick();
        await(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertTrue(BookLogic.getInstance().checkBooOrder(isbn));
        assertEquals("已將\"The Lighthouse Keeper\"加入追蹤", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        org.robolectric.shadows.ShadowToast.reset();
        follow.performClick();
        await(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertFalse(BookLogic.getInstance().checkBooOrder(isbn));
        assertEquals("已將\"The Lighthouse Keeper\"取消追蹤", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
