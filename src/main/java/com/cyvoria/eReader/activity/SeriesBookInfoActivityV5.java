/*
 * Hosts the chapter list of a single or subscribed book (SeriesBookInfoFragmentV5) and routes
 * chapter opens through a loading fragment stacked above it. openBookChapter, or an
 * OPEN_RECOMMEND_ARTICLE bus event, records the chapter, shows ArticleLoadingFragment and starts a
 * collect. collectListener then opens the article and pops the loading view, or flags a failure so
 * the user can retry. On every resume the activity also settles state left by a separate process
 * named after the package with a ".reader" suffix. It may kill that process and open a pending
 * book or article, and may bring the last reader activity back. The static mHandler,
 * loadingFragment, pkgId and the ga_* analytics fields are shared across these paths.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseAppCompatActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookChapterData;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.service.OverProcessServiceNotify;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 單、續訂書籍點入各書籍章節頁(V5)
 */
public class SeriesBookInfoActivityV5 extends BaseAppCompatActivity implements OnFragmentAction {
    private static final String TAG = "SeriesBookInfoActivityV5";
    /**
     * Static, but reassigned in every onCreate, so all posts go through the newest instance's
     * handler. It holds the activity only weakly.
     */
    private static H mHandler;
    /**
     * The same tag is used for the main fragment and for everything addFragment adds, so a lookup
     * by this tag can return the loading fragment; callers therefore check instanceof before
     * casting.
     */
    public static final String ADD_CONTENT_TAG = "add_content_frame";

    private SeriesBookInfoFragmentV5 mBookInfoFragment;
    private ResultCodeReciver resultCodeReciver;
    private Toast mToast;

    private ArticleLoadingFragment loadingFragment;
    /**
     * Set in onPause and consumed once in the next onResume, so the book info is refreshed only
     * when returning from another screen, not on the first resume after onCreate.
     */
    private boolean isCoverByOther = false;

    public String ga_tag_category = "";
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    public int ga_value = 0;
    /**
     * Set true when an article open is logged in collectListener; the next onResume consumes it
     * and logs a matching close event with the same category and label.
     */
    public boolean ga_book_opened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //增加Oreo固定方向兼容错误适配
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // On API 26 the platform rejects a translucent or floating activity that requests a
            // fixed orientation. Resetting the orientation must happen before super.onCreate so
            // the base class sees it as unspecified.
            if (isTranslucentOrFloating()) {
                boolean result = fixOrientation();
                Log.d("###", "onCreate fixOrientation when Oreo, result = " + result);
            }
        }

        super.onCreate(savedInstanceState);
        // Stays true for the activity's lifetime and is cleared in onDestroy.
        StaticResource.isSeriesBookInfoOpening.set(true);

        mHandler = new H(this);
        resultCodeReciver = new ResultCodeReciver(this);
        resultCodeReciver.registerReceiver();

        Bundle bundle = getIntent().getExtras();
        // After a process or configuration restore, the fragment manager has already recreated the
        // fragment. Reusing it here prevents a second copy being added on top.
        if (savedInstanceState != null) {
            for (Fragment restored : getSupportFragmentManager().getFragments()) {
                if (restored instanceof SeriesBookInfoFragmentV5) {
                    mBookInfoFragment = (SeriesBookInfoFragmentV5) restored;
                }
            }
        }
        if (mBookInfoFragment == null) {
            mBookInfoFragment = new SeriesBookInfoFragmentV5();
            mBookInfoFragment.setArguments(bundle);
        }

        // The layout must be set before the transaction below, because the fragment goes into
        // R.id.main_layout from this layout.
        setContentView(R.layout.activity_series_bookinfo_v5);
        if (!mBookInfoFragment.isAdded()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Clears any restored back stack entries, such as an old loading fragment, so that
            // later back stack counts reflect only overlays added by addFragment.
            getSupportFragmentManager().popBackStackImmediate(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentTransaction.add(R.id.main_layout, mBookInfoFragment, ADD_CONTENT_TAG);
            fragmentTransaction.commit();

            // Runs the add synchronously, so the fragment is attached by the time onCreate
            // returns.
            fragmentManager.executePendingTransactions();
        }

        // Pairs with the check in onDestroy so the bus registration and unregistration each happen
        // once per instance.
        if (!isOTTORegistered) {
            isOTTORegistered = true;
            BusProvider.getInstance().register(this);
        }
    }

    private boolean isOTTORegistered = false;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ga_book_opened) {
            ga_book_opened = false;
            ga_action = getString(R.string.action_close);
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
        }

        // Registered here and unregistered in onPause, so collect callbacks reach this activity
        // only while it is in the foreground.
        CollectArticleLogic.getInstance().registerCollectArticleListener(collectListener);
        if (isCoverByOther) {
            isCoverByOther = false;
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(ADD_CONTENT_TAG);
            if (fragment != null) {
                if (fragment instanceof SeriesBookInfoFragmentV5) {
                    SeriesBookInfoFragmentV5 seriesBookInfoFragment = (SeriesBookInfoFragmentV5) fragment;
                    seriesBookInfoFragment.updateAllBookInfoFromResume();
                }
            }
        }

        // Read now, because the delayed task below uses this snapshot rather than the value at the
        // time it runs.
        final boolean readerOnOffStatus = PersonalLogic.getInstance().getReaderOnOffStatus();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo pAppProcess = null;
        boolean isReaderRun = false;
        // Looks for the reader process by name. Its RunningAppProcessInfo is kept so that its pid
        // can be killed later, and isReaderRun decides whether the reader activity may be
        // restarted.
        if (mActivityManager != null) {
            final List<ActivityManager.RunningAppProcessInfo> procInfos = mActivityManager.getRunningAppProcesses();
            if (procInfos != null) {
                if (procInfos.size() > 0) {
                    final String packageName = getPackageName();
                    for (final ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                        if ((packageName + ".reader").equals(procInfo.processName)) {
                            pAppProcess = procInfo;
                            isReaderRun = true;
                            break;
                        }
                    }
                }
            }
        }

        ActivityManager.RunningAppProcessInfo finalPAppProcess = pAppProcess;
        final boolean finalIsReaderRun = isReaderRun;

        final String readerToOpenBookId = UserPreferencesManager.getInstance().getReaderToOpenBookId();
        final String readerIsOpenCollectedArticleId = UserPreferencesManager.getInstance().getReaderIsOpenCollectedArticleId();
        // With no pending book id and no pending article id, the check waits 300 ms; if either id
        // is present it runs on the next loop pass with 0 ms.
        int delayCheckOpenBook = 0;
        if (readerToOpenBookId == null && readerIsOpenCollectedArticleId == null) {
            delayCheckOpenBook = 300;
        }

        // The process is killed only when it was found running and the on/off status is false. In
        // that case a pending book is opened first, otherwise a pending collected article,
        // otherwise downloads resume. Whatever branch runs, the pending ids and the reader-open
        // flag are cleared afterwards, so each request is acted on at most once.
        new Handler().postDelayed(() -> {
            if (finalPAppProcess != null) {
                if (!readerOnOffStatus) {
                    android.os.Process.killProcess(finalPAppProcess.pid);
                    PersonalLogic.getInstance().updateReaderOnOffStatus(false);
                    if (readerToOpenBookId != null) {
                        BookLogic.getInstance().openBook(readerToOpenBookId, BookLogic.BookSelfType.Reader,
                                SeriesBookInfoActivityV5.this);
                    } else if (readerIsOpenCollectedArticleId != null) {
                        // Sample content is removed only for a logged-in user who is not a trial
                        // user.
                        boolean removeSample = PersonalLogic.getInstance().isLogin()
                                && !PersonalLogic.getInstance().isTrialUser();

                        CollectArticleLogic.getInstance().openCollectedArticleByReader(readerIsOpenCollectedArticleId,
                                SeriesBookInfoActivityV5.this, removeSample);
                    } else {
                        DownloadLogic.getInstance().startDownloadTask();
                        SystemManager.dbgLog(TAG, "onResume startDownloadTask");
                    }
                }
            }
            UserPreferencesManager.getInstance().setReaderIsOpenCollectedArticleInfo(-1, null);
            UserPreferencesManager.getInstance().clearReaderToOpenBookId();

            // If the reader was marked open, streaming of the book it had open is cancelled before
            // the flag is cleared below.
            if (UserPreferencesManager.getInstance().getReaderIsOpen()) {
                String planOnClose_ArticleId = UserPreferencesManager.getInstance().getReaderIsOpenBookId();
                DownloadLogic.getInstance().cancelStreaming(SystemManager.getInstance().getCurrentUser(), planOnClose_ArticleId);
                SystemManager.dbgLog(TAG, "onResume cancelStreaming bookId=" + planOnClose_ArticleId);
            }
            UserPreferencesManager.getInstance().setReaderIsClose();
        }, delayCheckOpenBook);

        // Preferences are read on a background thread, and the result is posted back through
        // mHandler. shutdown right after submit lets the single thread exit once the task ends.
        ExecutorService exs = Executors.newSingleThreadExecutor();
        exs.submit(() -> {
            //检查是否连续open下一章
            boolean isOpenNextChapter = checkOpenNextChapter();
            int readerOpenedType = getReaderOpenedType();
            // The reader screen is restarted only when the reader process was running at resume, a
            // reader type is stored, and the open-next-chapter preference is off. Type 0 starts
            // the EPUB reader, 1 the EPUB3 reader and 2 the PDF reader, after a 400 ms delay.
            mHandler.postDelayed(() -> {
                if (finalIsReaderRun && readerOpenedType != -1) {
                    if (!isOpenNextChapter) {
                        Intent intent = new Intent();
                        switch (readerOpenedType) {
                            case 0:
                                intent.setClass(SeriesBookInfoActivityV5.this, NewEpubReaderActivity.class);
                                break;
                            case 1:
                                intent.setClass(SeriesBookInfoActivityV5.this, NewEPub3ReaderActivity.class);
                                break;
                            case 2:
                                intent.setClass(SeriesBookInfoActivityV5.this, NewPurePdfActivity.class);
                                break;
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        startActivity(intent);
                    }
                }
            }, 400);
        });
        exs.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Marks the screen as covered so the next onResume refreshes the book info, and stops
        // collect callbacks while in the background.
        isCoverByOther = true;
        CollectArticleLogic.getInstance().unRegisterCollectArticleListener(collectListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the opening flag and releases the receiver and bus registrations made in
        // onCreate.
        StaticResource.isSeriesBookInfoOpening.set(false);

        if (resultCodeReciver != null) {
            resultCodeReciver.unregisterReceiver();
        }

        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(this);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack, the first back press only closes the operation tips. Otherwise
        // it tells the list fragment to save its subscription state and then finishes normally.
        // With overlays on the stack, back acts only when the loading view is showing: it notifies
        // that fragment and pops it. Any other overlay ignores back.
        int num = getSupportFragmentManager().getBackStackEntryCount();
        if (num <= 0) {
            if (mBookInfoFragment.isShowOperationTips()) {
                mBookInfoFragment.closeOperationTips();
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag(ADD_CONTENT_TAG);
                if (fragment != null) {
                    if (fragment instanceof SeriesBookInfoFragmentV5) {
                        SeriesBookInfoFragmentV5 seriesBookInfoFragment = (SeriesBookInfoFragmentV5) fragment;
                        seriesBookInfoFragment.setSubscribeBeforeExit();
                    }
                }

                super.onBackPressed();
            }
        } else {
            if (isArticleLoadingViewRunning()) {
                loadingFragment.onBackPressed();
                closeArticleLoadingView();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void clearFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // Requires at least one back stack entry. Popping inclusively from the first entry empties
        // the whole stack.
        FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
        fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /*=== OnFragmentAction ====*/
    @Override
    public void addFragment(Fragment fragment, int... args) {
        // Adds the fragment above the list with its own back stack entry, so
        // closeArticleLoadingView can remove it with a plain popBackStack.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.main_layout, fragment, ADD_CONTENT_TAG);
        fragmentTransaction.addToBackStack(null);
        // Allowing state loss lets this run from handler posts that may arrive after state was
        // saved. The immediate execution makes isAdded true as soon as this returns.
        fragmentTransaction.commitAllowingStateLoss();

        fragmentManager.executePendingTransactions();
    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public void login() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void showToast(String msg) {
        // Shows the message in a TipsDialogFragmentV5 dialog rather than as a Toast.
        TipsDialogFragmentV5 tipsDialog = TipsDialogFragmentV5.newInstance(R.style.KollectDialog);
        tipsDialog.setMsg(msg);
        tipsDialog.show(getSupportFragmentManager(), "");
    }

    public void showArticleLoadingView(final String articleId, final String userId, final String bookId, final boolean articleExist, final BookLogic.BookSelfType bookSelfType) {
        // Posted to the main thread so callers on any thread can use it. A new loading fragment is
        // created only if none is attached, so a repeated call keeps the existing one and its
        // original arguments.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingFragment == null || !loadingFragment.isAdded()) {
                    loadingFragment = new ArticleLoadingFragment();
                    Bundle bundle = new Bundle();
                    // These argument keys are read back in loadingListener to cancel or retry the
                    // same article.
                    bundle.putString("ARTICLE_ID", articleId);
                    bundle.putString("USER_ID", userId);
                    bundle.putString("BOOK_ID", bookId);
                    bundle.putBoolean("ARTICLE_EXIST", articleExist);
                    bundle.putString("ARTICLE_BOOKSELFTYPE", bookSelfType.name());
                    loadingFragment.setArguments(bundle);

                    loadingFragment.setListener(loadingListener);
                    addFragment(loadingFragment);
                }
            }
        });
    }

    public void setArticleLoadingStatus(final boolean isFail) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no loading fragment exists. true switches the fragment to its
                // failed state, and false switches it back to loading.
                if (loadingFragment != null) {
                    loadingFragment.setLoadingStatus(isFail);
                }
            }
        });
    }

    public void closeArticleLoadingView() {
        // Posted, so loadingFragment stays set until this runs; onClickBackBtn relies on that to
        // read its arguments after calling this. The pop removes the top entry, which is the
        // loading fragment added via addFragment.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingFragment != null && loadingFragment.isAdded()) {
                    getSupportFragmentManager().popBackStack();
                    loadingFragment = null;
                }
            }
        });
    }

    public boolean isArticleLoadingViewRunning() {
        return loadingFragment != null && loadingFragment.isAdded();
    }

    /**
     * A static class with a weak reference, so pending posts on the static handler do not keep a
     * destroyed activity alive.
     */
    private static class H extends Handler {
        private final WeakReference<SeriesBookInfoActivityV5> mActivity;

        public H(SeriesBookInfoActivityV5 activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SeriesBookInfoActivityV5 activity = mActivity.get();
        }
    }

    /**
     * Receives collect results while the activity is resumed and reacts on the main thread.
     */
    private CollectArticleLogic.CollectArticleListener collectListener = new CollectArticleLogic.CollectArticleListener() {
        @Override
        public void onCollectArticleFinish(final String articleId, final String bookId, final String userId, final int retCode) {
            // retCode is also returned to the delete call in the else branch as the shelf value.
            final BookLogic.BookSelfType bookSelfType = BookLogic.getInstance().convertLogIdToShelfType(retCode);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If the loading view is still showing, the user is waiting: the article is
                    // opened and the view closed. If not, the user has already left the loading
                    // view, so the just-collected article is removed instead.
                    if (loadingFragment != null && loadingFragment.isAdded()) {
                        // articleId has the form bookId_chapter built in openBookChapter. For
                        // "123_4" the book id is "123" and the chapter is 4. An id without "_" or
                        // with a non-numeric chapter throws here.
                        final int chapterNum = Integer.parseInt(articleId.split("_")[1]);
                        final String bookId = articleId.split("_")[0];
                        ga_action = getString(R.string.action_open);
                        ga_label = getString(R.string.label_chapter) + "_" + bookId + "_" + chapterNum ;
                        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
                        ga_book_opened = true;

                        CollectArticleLogic.getInstance().openArticle(userId, articleId, 1, bookSelfType, SeriesBookInfoActivityV5.this, false);
                        closeArticleLoadingView();

                        // Other downloads are resumed after the article is opened.
                        DownloadLogic.getInstance().startAllDownload(userId);
                    } else {
                        String currentUerId = SystemManager.getInstance().getCurrentUser();
                        CollectArticleLogic.getInstance().removeCollerctArticle(currentUerId, articleId, 1, SeriesBookInfoActivityV5.this, new CollectArticleLogic.DeleteArticlesListener() {

                            @Override
                            public int getBookLogShelf() {
                                return retCode;
                            }

                            @Override
                            public void deleteFail(String articleId, int retCode) {
                            }

                            @Override
                            public void deleteSuccess(String articleId, int retCode) {
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onCollectArticleError(String userId, String bookId, String articleId, DownloadLogic.DownloadErrorType error, int retCode) {
            //collect失敗時顯示重試按鈕
            setArticleLoadingStatus(true);
        }
    };

    /**
     * Handles the two buttons on the loading fragment. Both read the article and user ids back
     * from the arguments set in showArticleLoadingView.
     */
    private ArticleLoadingFragment.ArticleLoadingListener loadingListener = new ArticleLoadingFragment.ArticleLoadingListener() {
        @Override
        public void onClickBackBtn() {
            // The close is posted, so loadingFragment is still non-null for the getArguments call
            // below.
            closeArticleLoadingView();

            String userId;
            Bundle arguments = loadingFragment.getArguments();
            String articleId = arguments.getString("ARTICLE_ID");
            userId = arguments.getString("USER_ID");
            String bookId = arguments.getString("BOOK_ID");

            // Leaving the loading view removes the partly collected article and cancels its book
            // download, then restarts the remaining downloads.
            CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 1, null, null);
            DownloadLogic.getInstance().cancelDownload(userId, bookId);
            DownloadLogic.getInstance().startAllDownload(userId);
        }

        @Override
        public void onClickReloadBtn() {
            // Puts the loading fragment back into its loading state before the retry starts.
            setArticleLoadingStatus(false);

            Bundle arguments = loadingFragment.getArguments();
            final String articleId = arguments.getString("ARTICLE_ID");
            final String userId = arguments.getString("USER_ID");
            final BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Book_Chapter;
            // A retry first deletes the existing entry and collects again only after a successful
            // delete. The shelf type is fixed to Book_Chapter and the package id comes from the
            // last openBookChapter call.
            CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 1, null, new CollectArticleLogic.DeleteArticlesListener() {
                @Override
                public void deleteSuccess(String deletedId, int checkType) {
                    CollectArticleLogic.getInstance().startCollectVIPArticle(userId, deletedId,
                            bookSelfType, pkgId);
                }

                @Override
                public int getBookLogShelf() {
                    return 23;
                }

                @Override
                public void deleteFail(String deletedId, int checkType) {
                }
            });
        }
    };

    /**
     * 開啟書籍章節頁
     *
     * @param bookInfo     書籍資訊
     * @param chapterNum   章節編號
     * @param articleTitle 章節標題
     * @param articleDesc  章節敘述
     */
    public void openBookChapter(final BookInfo bookInfo, final int chapterNum,
                                String articleTitle, String articleDesc, String packageId) {
        // Checks run in order. For order type 1, family accounts must pass checkFamilyAvailable.
        // Experience accounts are stopped for books whose category or ISBN is in the 18x set.
        // Without network, nothing more happens after pkgId is stored.
        String articleId;
        boolean isBookFree = false;
        if (bookInfo.getOrderType() == 1) {
            isBookFree = true;
        }

        String userId = SystemManager.getInstance().getCurrentUser();
        boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
        if (isBookFree && isFamily) {
            if (!PersonalLogic.getInstance().checkFamilyAvailable(this))
                return;
        }

        //增加18x判断
        if (PersonalLogic.getInstance().isExperience() &&
                (BookDBManager.is18xCategoryOrIsbn(bookInfo.getBook_category()) ||
                        BookDBManager.is18xCategoryOrIsbn(bookInfo.getBook_ISBN()))) {
            Toast.makeText(this, "您所使用的帳號類型，不可閱覽下載此分類", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stored before the network check so that later retries and bus-driven opens use the
        // package of the most recent chapter request.
        pkgId = packageId;
        if (SystemManager.checkNetWorkState(this)) {
            UserPreferencesManager.getInstance().getArticleIDWaitForDelete(SystemManager.getInstance().getCurrentUser());
            final String currentUerId = SystemManager.getInstance().getCurrentUser();
            final String bookId = bookInfo.getBook_id();
            // For book "B9" and chapter 3 this gives "B9_3", the format that collectListener
            // splits back apart.
            articleId = bookId + "_" + chapterNum;
            BookChapterData data = new BookChapterData(currentUerId, bookId, bookInfo.getBook_category(),
                    articleId, articleDesc, articleTitle, chapterNum, bookInfo.getOrderTime(),
                    bookInfo.getBook_endTime(), bookInfo.getBook_name(), bookInfo.getBookPackageId());

            // The chapter record is written before the collect starts, and the loading view is
            // shown even if the collect below is skipped.
            CollectArticleLogic.getInstance().insertBookChapterInVIPArticleTable(data);

            boolean articleExist = true;// 不单据章节id判断
            final BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Book_Chapter;
            showArticleLoadingView(articleId, currentUerId, bookId, articleExist, bookSelfType);

            // If this article is already being collected, only a toast is shown, and the cancel on
            // the previous toast keeps toasts from stacking. Otherwise any old copy is deleted,
            // and the download log entry and the new collect start only after that delete
            // succeeds.
            if (CollectArticleLogic.getInstance().isArticleCollecting(currentUerId, articleId, 1)) {
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(this, getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT);
                mToast.show();
            } else {
                CollectArticleLogic.getInstance().removeCollerctArticle(currentUerId, articleId, 1,
                        this, new CollectArticleLogic.DeleteArticlesListener() {
                            @Override
                            public void deleteSuccess(String deletedId, int retCode) {
                                BookLogManager.getInstance().StartLogDownloadBookChapter(bookId, String.valueOf(System.currentTimeMillis()),
                                        23, bookInfo.getOrderId(), bookInfo.getBookPackageId(), String.valueOf(chapterNum));
                                CollectArticleLogic.getInstance().startCollectVIPArticle(currentUerId, deletedId, bookSelfType, packageId);
                            }

                            @Override
                            public int getBookLogShelf() {
                                return 23;
                            }

                            @Override
                            public void deleteFail(String deletedId, int retCode) {
                            }
                        });
            }
        }
    }

    /**
     * Written by openBookChapter and read by the reload handler and the bus handler, so both reuse
     * the last package id.
     */
    private String pkgId = "";
    @Subscribe
    public void receiveOverProcessServiceNotify(OverProcessServiceNotify obj) {
        if (obj != null) {
            OverProcessService.OverProcessType processType = obj.processType;
            if (processType == OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE) {
                int articleType = obj.articleType;
                if (articleType == BookLogic.BookSelfType.Book_Chapter.ordinal()) {
                    final String userId = obj.userId;
                    final String articleId = obj.articleId;
                    final String bookId = obj.bookId;
                    final int chapterNum = Integer.parseInt(articleId.split("_")[1]);
                    final BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (SystemManager.checkNetWorkState(SeriesBookInfoActivityV5.this)) {
                                String currentUerId = SystemManager.getInstance().getCurrentUser();
                                // Unlike openBookChapter, there are no account checks here. The
                                // article id is used as the title and the description is empty.
                                BookChapterData data = new BookChapterData(currentUerId, bookId, bookInfo.getBook_category(),
                                        articleId, "", articleId, chapterNum, bookInfo.getOrderTime(),
                                        bookInfo.getBook_endTime(), bookInfo.getBook_name(), bookInfo.getBookPackageId());

                                CollectArticleLogic.getInstance().insertBookChapterInVIPArticleTable(data);

                                boolean articleExist = true;// 不单据章节id判断
                                final BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Book_Chapter;
                                showArticleLoadingView(articleId, currentUerId, bookId, articleExist, bookSelfType);

                                if (CollectArticleLogic.getInstance().isArticleCollecting(currentUerId, articleId, 1)) {
                                    if (mToast != null) {
                                        mToast.cancel();
                                    }
                                    mToast = Toast.makeText(SeriesBookInfoActivityV5.this,
                                            getString(R.string.slide_menu_bookshelf_collecting), Toast.LENGTH_SHORT);
                                    mToast.show();
                                } else {
                                    // Unlike openBookChapter, the collect starts directly without
                                    // deleting an existing copy first, and it uses the stored
                                    // pkgId.
                                    int shelfType = 23;
                                    BookLogManager.getInstance().StartLogDownloadBookChapter(bookId, String.valueOf(System.currentTimeMillis()),
                                            shelfType, bookInfo.getOrderId(), bookInfo.getBookPackageId(), String.valueOf(chapterNum));
                                    CollectArticleLogic.getInstance().startCollectVIPArticle(currentUerId, articleId, bookSelfType, pkgId);

                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Uses reflection to set the activity's private mActivityInfo orientation to unspecified.
     * Returns true if that worked, and false if any reflective step threw.
     */
    private boolean fixOrientation() {

        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo) field.get(this);
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Reads the framework's internal Window styleable through reflection, resolves it against this
     * activity's theme, and calls the hidden static ActivityInfo.isTranslucentOrFloating. Any
     * failure along the way leaves the result false.
     */
    private boolean isTranslucentOrFloating() {

        boolean isTranslucentOrFloating = false;

        try {

            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);

            final TypedArray ta = obtainStyledAttributes(styleableRes);

            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);

            m.setAccessible(true);

            isTranslucentOrFloating = (boolean) m.invoke(null, ta);

            ta.recycle();

            m.setAccessible(false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isTranslucentOrFloating;

    }

    /**
     * On API 26 with a translucent or floating theme, orientation requests are dropped entirely,
     * matching the reset done in onCreate. On other versions they pass through.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {

            if (isTranslucentOrFloating()) {
                Log.i("###", "avoid calling setRequestedOrientation when Oreo.");
                return;
            }

        }

        super.setRequestedOrientation(requestedOrientation);

    }

    /**
     * Returns true only when the user's openNextChapter preference has data_1 equal to "1",
     * ignoring case. A missing preference or an empty value gives false.
     */
    private boolean checkOpenNextChapter() { //檢查是否連續open下一章
        Preference preference = PersonalLogic.getInstance().getPreferenceByUser("openNextChapter");
        boolean nextChapterOpen = false;
        if (preference != null && preference.data_1 != null && preference.data_1.length() > 0) {
            nextChapterOpen = preference.data_1.equalsIgnoreCase("1");
        }
        return nextChapterOpen;
    }

    /**
     * Returns the stored reader type as a number, 0 to 2 as used in onResume. It returns -1 when
     * the preference or its value is missing or empty, which stops the reader restart.
     */
    private int getReaderOpenedType() { //檢查reader開啟是否為Epub, Pdf or Epub3
        Preference preference = PersonalLogic.getInstance().getPreferenceByUser("readerOpenedType");
        int readerOpenedType = -1;
        if (preference != null && preference.data_1 != null && preference.data_1.length() > 0) {
            readerOpenedType = Integer.parseInt(preference.data_1);
        }
        return readerOpenedType;
    }
}
