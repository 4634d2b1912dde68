package com.cyvoria.eReader;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.HamiBookTaskLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.ImportBookCommentFragment;
import com.cyvoria.eReader.fragment.audio.AudioBookFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBookListFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.common.ModuleCommonFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.limit.ModuleLimitFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.newarrival.ModuleNewArrivalFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.popular.ModulePopularFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.readusual.ModuleReadUsualFullFragmentV5;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.BackgroundService;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.service.OverProcessServiceNotify;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticle;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main activity. It routes back and volume keys to the open overlay or fragment, shows the loading
 * dialog, and opens OMIA and recommend articles from bus events.
 */
public class MainActivityV5 extends FragmentActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {
    private static PlayerManager playerManager;
    /**
     * mHandler is static and shared by every instance. Loading views silently skip when it is
     * null, but the event handlers post to it without a check.
     */
    protected static H mHandler;
    /**
     * Records what opened a new article. In this method only BY_READER_EXTEND is set, at the point
     * where a book fetch is started.
     */
    public enum NEW_ARTICLE_OPEN {
        NONE,
        BY_ARTICLEFRAGMENT,
        BY_READER_EXTEND
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed for as long as mImportBookCommentFragment is non-null. Nothing else is
        // closed and super never sees the key.
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK
                && mImportBookCommentFragment != null) {
            return true;
        } else if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            // With an empty fragment back stack, each back press closes only the first open
            // overlay in this order: header list, download list, shelf category list, edit view,
            // filter view, main page edit menu. The exit dialog comes only when none of them is
            // open.
            if (count == 0) {
                if (header_list!=null && header_list.isShown()) {
                    closeHeaderList(null);
                    return true;
                }
                else if (isDownloadListShown()) {
                    closeDownloadList();
                    return true;
                }
                else if (mShelfCategoryListLayout!=null && mShelfCategoryListLayout.isShown()) {
                    closeShelfCategoryList();
                    return true;
                }
                else if (isEditModeOn()) {
                    closeEditView();
                    return true;
                }
                else if (isFilterModeOn()) {
                    closeFilterView();
                    return true;
                }
                else if (isMainPageEditMenuOn()) {
                    closeMainPageEditMenu();
                    return true;
                }
                /*
                // Display the confirmation message box
                // If the user does not press "OK", nothing will be done.
                // If the user press "OK", this application will be terminated.
                */
                final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
                dialogFragment.setTitle("是否離開程式？ ");
                dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogFragment.dismiss();
                    }
                });
                if (StaticResource.IS_ALLOW_EXIT_APP) {
                    dialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogFragment.dismiss();
                            // reset the last update times of blog/top10/omia
                            UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(SystemManager.getInstance().getCurrentUser(), 0L);
                            UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(SystemManager.getInstance().getCurrentUser(), "top10", 0L);
                            UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(SystemManager.getInstance().getCurrentUser(), "88888888", 0L);
                            if (playerManager != null && playerManager.isRunning()) {
                                String userId = SystemManager.getInstance().getCurrentUser();
                                long currentOffset = playerManager.getCurrentPosition();
                                // -1 from getCurrentPosition is not stored, so the last saved play
                                // time is kept.
                                if (currentOffset != -1) {
                                    UserPreferencesManager.getInstance().setAudioBookLastPlayTime(userId, currentOffset);
                                }
                            }
                            cancelAudioNotification();

                            // The countdown thread is interrupted once and the reference is
                            // dropped, so it is not touched again.
                            if (mExperienceCountDownThread != null) {
                                if (!mExperienceCountDownThread.isInterrupted()) {
                                    mExperienceCountDownThread.interrupt();
                                }
                                mExperienceCountDownThread = null;
                            }

                            Thread closeResourceThread = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Stop all running tasks
                                    HamiBookTaskLogic.getInstance().stopAllTask();
                                }
                            });
                            closeResourceThread.start();
                            try {
                                // join blocks the current thread until stopAllTask returns. The
                                // finally block then stops the service and finishes the activity,
                                // even if the wait was interrupted.
                                closeResourceThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                // Stop the background service
                                Intent i = new Intent(HBApplication.getAppContext(), BackgroundService.class);
                                stopService(i);

                                // restart FCMService for Firebase Cloud Message
                                restartFCMService();

                                // Kill application processes
                                isKillProcessAfterOnDestroy = true;
                                finish();
                            }
                        }
                    });
                    dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
                }
                // At back stack depth 0 the key is always consumed. The dialog is shown only when
                // IS_ALLOW_EXIT_APP is set; otherwise this press has no visible effect.
                return true;
            } else {
                // There is no return in this branch. After one of these steps runs, the key still
                // reaches super.onKeyDown at the end.
                if (isArticleLoadingViewRunning()) {
                    loadingFragment.onBackPressed();
                    MainActivityV5.setRefreshSwipeEnable(true);
                    MainActivityV5.setRefreshEnable(true);
                } else if (isDownloadListShown()) {
                    closeDownloadList();
                } else if (isPushMsgCenterShown()) {
                    closePushMsgCenter();
                }
            }
        } else if(event.getKeyCode() == android.view.KeyEvent.KEYCODE_VOLUME_UP) {
            // A full-screen module fragment takes the volume key before the content fragment is
            // asked. The key is consumed only when one of the listed types matches. Any other
            // fragment, or null, falls through to super, so the normal volume change applies.
            Fragment fullFragment = getCurrentFullFragment();
            if (fullFragment instanceof ModuleCommonFullFragmentV5) {
                ModuleCommonFullFragmentV5 fregment = (ModuleCommonFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModuleFollowedFullFragmentV5) {
                ModuleFollowedFullFragmentV5 fregment = (ModuleFollowedFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModuleNewArrivalFullFragmentV5) {
                ModuleNewArrivalFullFragmentV5 fregment = (ModuleNewArrivalFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModulePopularFullFragmentV5) {
                ModulePopularFullFragmentV5 fregment = (ModulePopularFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModuleReadUsualFullFragmentV5) {
                ModuleReadUsualFullFragmentV5 fregment = (ModuleReadUsualFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModuleLimitFullFragmentV5) {
                ModuleLimitFullFragmentV5 fregment = (ModuleLimitFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModuleBookListFragmentV5) {
                ModuleBookListFragmentV5 fregment = (ModuleBookListFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else {
                Fragment contentFragment = getCurrentContentFragment();
                if (contentFragment instanceof MainPageFragmentV5) {
                    MainPageFragmentV5 fregment = (MainPageFragmentV5) contentFragment;
                    fregment.onVolumeUp();
                    return true;
                } else if (contentFragment instanceof BlogArticleFragment) {
                    BlogArticleFragment fregment = (BlogArticleFragment) contentFragment;
                    fregment.onVolumeUp();
                    return true;
                } else if (contentFragment instanceof AudioBookFragment) {
                    AudioBookFragment fregment = (AudioBookFragment) contentFragment;
                    fregment.onVolumeUp();
                    return true;
                } else if (contentFragment instanceof BookShelfFragment) {
                    BookShelfFragment fregment = (BookShelfFragment) contentFragment;
                    fregment.onVolumeUp();
                    return true;
                }
            }
        } else if(event.getKeyCode() == android.view.KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Same precedence as the volume-up branch: full-screen module first, then the content
            // fragment, otherwise super.
            Fragment fullFragment = getCurrentFullFragment();
            if (fullFragment instanceof ModuleCommonFullFragmentV5) {
                ModuleCommonFullFragmentV5 fregment = (ModuleCommonFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModuleFollowedFullFragmentV5) {
                ModuleFollowedFullFragmentV5 fregment = (ModuleFollowedFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModuleNewArrivalFullFragmentV5) {
                ModuleNewArrivalFullFragmentV5 fregment = (ModuleNewArrivalFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModulePopularFullFragmentV5) {
                ModulePopularFullFragmentV5 fregment = (ModulePopularFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModuleReadUsualFullFragmentV5) {
                ModuleReadUsualFullFragmentV5 fregment = (ModuleReadUsualFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModuleLimitFullFragmentV5) {
                ModuleLimitFullFragmentV5 fregment = (ModuleLimitFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModuleBookListFragmentV5) {
                ModuleBookListFragmentV5 fregment = (ModuleBookListFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else {
                Fragment contentFragment = getCurrentContentFragment();
                if (contentFragment instanceof MainPageFragmentV5) {
                    MainPageFragmentV5 fregment = (MainPageFragmentV5) contentFragment;
                    fregment.onVolumeDown();
                    return true;
                } else if (contentFragment instanceof BlogArticleFragment) {
                    BlogArticleFragment fregment = (BlogArticleFragment) contentFragment;
                    fregment.onVolumeDown();
                    return true;
                } else if (contentFragment instanceof AudioBookFragment) {
                    AudioBookFragment fregment = (AudioBookFragment) contentFragment;
                    fregment.onVolumeDown();
                    return true;
                } else if (contentFragment instanceof BookShelfFragment) {
                    BookShelfFragment fregment = (BookShelfFragment) contentFragment;
                    fregment.onVolumeDown();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected FrameLayout header_list;
    public static String CombineIdforFeed;
    public static String CombineIdforOpen;
    public static NEW_ARTICLE_OPEN newArticleOpenBy;

    private ArticleLoadingFragment loadingFragment;
    private Thread mExperienceCountDownThread;
    private ImportBookCommentFragment mImportBookCommentFragment;
    protected ProgressDialog mLoadingDialog;
    protected String mSelectedArticleId;
    protected FrameLayout mShelfCategoryListLayout;
    public String ga_recommend_category;
    public String ga_recommend_action;
    public String ga_recommend_label;
    public String ga_recommend_book_opened;
    private boolean isKillProcessAfterOnDestroy;

    public void showLoadingView(final boolean pCancalable) {
        // The dialog is built once and then reused, so pCancalable takes effect only on the call
        // that creates it. Later calls, including the no-argument overload, keep whatever
        // cancelable setting the first call chose. With mHandler null the call does nothing.
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                if (mLoadingDialog == null) {
                    mLoadingDialog = new ProgressDialog(MainActivityV5.this);
                    mLoadingDialog.setMessage(getString(R.string.tips_dialog_loading));
                    mLoadingDialog.setCancelable(pCancalable);
                }
                mLoadingDialog.show();
            }
        });
        }
    }

    public void showLoadingView() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mLoadingDialog == null) {
                        mLoadingDialog = new ProgressDialog(MainActivityV5.this);
                        mLoadingDialog.setMessage(getString(R.string.tips_dialog_loading));
                        mLoadingDialog.setCancelable(false);
                    }
                    mLoadingDialog.show();
                }
            });
        }
    }

    public void closeLoadingView() {
        if (mHandler != null) {
            // isShowing is read on the calling thread before the dismiss is posted. A show that is
            // still waiting in the handler queue does not count as showing here, so no dismiss is
            // posted for it.
            if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.dismiss();
                    }
                });
            }
        }
    }

    @Subscribe
    public void onNotifyGetOMIAEventArticle(final RequestEventGetOMIAEventArticle event) {
        // Only SUCCESS events with event id 1, 2 or 3 are acted on; any other id is ignored. Each
        // id gets its own single-thread executor. shutdown() lets the submitted task finish and
        // then ends that thread.
        if (event.type == RequestEventGetOMIAEventArticle.EventType.SUCCESS) {
            if (event.extraParam.getEventId() == 1) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(() -> {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String articleId = event.extraParam.getPair().first;
                    String articleType = event.extraParam.getPair().second;

                    String url = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, articleId, articleType);

                    String isVIP = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
                    String sessionKey = UserPreferencesManager.getInstance().getSessionId();

                    // Appends the query with "&" if the URL already has one, else with "?". For
                    // example, "page?id=7" becomes "page?id=7&sessionKey=K&order=true" for a paid
                    // user, and "page" becomes "page?sessionKey=K&order=false" for an unpaid one.
                    String urlParam = url.contains("?") ? "&sessionKey=" + sessionKey + "&order=" + isVIP : "?sessionKey=" + sessionKey + "&order=" + isVIP;

                    // The URL lookup runs on the executor thread. Opening the reader is posted
                    // back to mHandler.
                    mHandler.post(() -> {
                        // For id 1 the empty check runs on the main thread after the parameters
                        // are already built. Ids 2 and 3 check null and empty before building
                        // anything.
                        if (url.length() > 0) {
                            _openBlogReader(articleType, articleId, url + urlParam, BlogArticleFragment.ArticleIntent.OMIA);
                        }
                    });
                });
                executor.shutdown();
            } else if (event.extraParam.getEventId() == 2) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(() -> {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String articleId = event.extraParam.getPair().first;
                    String articleType = event.extraParam.getPair().second;

                    String url = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, articleId, articleType);
                    // A do/while(false) runs exactly once. break jumps past the post, so nothing
                    // is opened for a null or empty URL.
                    do {
                        if ((url == null) || (url.length() <= 0)) {
                            break;
                        }

                        String isVIP = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
                        String sessionKey = UserPreferencesManager.getInstance().getSessionId();

                        String urlParam = url.contains("?") ? "&sessionKey=" + sessionKey + "&order=" + isVIP : "?sessionKey=" + sessionKey + "&order=" + isVIP;
                        mHandler.post(() -> _openBlogReader(articleType, articleId, url + urlParam, BlogArticleFragment.ArticleIntent.OMIA));
                    } while (false);
                });
                executor.shutdown();
            } else if (event.extraParam.getEventId() == 3) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(() -> {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String articleId = event.extraParam.getPair().first;
                    String articleType = event.extraParam.getPair().second;

                    String url = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, articleId, articleType);
                    do {
                        if ((url == null) || (url.length() <= 0)) {
                            break;
                        }

                        String isVIP = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
                        String sessionKey = UserPreferencesManager.getInstance().getSessionId();

                        String urlParam = url.contains("?") ? "&sessionKey=" + sessionKey + "&order=" + isVIP : "?sessionKey=" + sessionKey + "&order=" + isVIP;
                        mHandler.post(() -> _openBlogReader(articleType, articleId, url + urlParam, BlogArticleFragment.ArticleIntent.OMIA));
                    } while (false);
                });
                executor.shutdown();
            }
        }
    }

    @Subscribe
    public void onNotifyReceiveOverProcessService(OverProcessServiceNotify event) {
        if (event != null) {
            // Only recommend-article open requests are handled, matched by the Recommend_Article
            // ordinal. All other notifications are ignored.
            if (event.processType == OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE
                    && event.articleType == BookLogic.BookSelfType.Recommend_Article.ordinal()) {
                final String userId = event.userId;
                final String articleId = event.articleId;
                final String bookId = event.bookId;
                // Collection state and mSelectedArticleId are taken on the posting thread, before
                // the runnable runs. Everything that follows is done on mHandler's thread.
                final boolean isVipCollected = CollectArticleLogic.getInstance().isCollectArticleExist(userId, articleId, 1);
                mSelectedArticleId = articleId;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception in the open or collect flow is printed and dropped, not
                        // thrown onto the handler's thread.
                        try{
                        boolean isVipFree = CollectArticleLogic.getInstance().isVIPFree(getActivity(),articleId);
                        // Articles that are not VIP-free get no action at all.
                        if(isVipFree){

                            // An already collected article is logged as opened and goes straight
                            // to the reader, with no loading view and no book fetch.
                            if(isVipCollected){
                                ga_recommend_action = getString(R.string.action_open);
                                ga_recommend_label = getString(R.string.label_recommend)+"_"+articleId;
                                HBApplication.setFirebaseLogEvent(ga_recommend_category, ga_recommend_action, ga_recommend_label, "");
                                ga_recommend_book_opened = articleId;
                                CollectArticleLogic.getInstance().openArticle(userId, articleId, 1, BookLogic.BookSelfType.From_Reader_Extension_Article, MainActivityV5.this, false);
                            } else {
                                // show loading view
                                showArticleLoadingView(articleId, userId, bookId, true, BookLogic.BookSelfType.From_Reader_Extension_Article);
                                // if book is not exist, start to get the book
                                boolean isBookExist = BookDBManager.getInst().isBookIdExist(bookId);
                                Boolean isStructureExist = false;
                                if(isBookExist){
                                    String bookDetailDescription = BookDBManager.getInst().getBookDetailDescription(bookId);
                                    String bookDetailLastModifiedTime = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);

                                    // The structure check runs only if both the description and
                                    // the modified time are non-null and non-empty. Otherwise
                                    // isStructureExist stays false and the book is fetched again.
                                    if(!(bookDetailDescription==null||bookDetailLastModifiedTime==null)){
                                        if(!("".equals(bookDetailDescription) || "".equals(bookDetailLastModifiedTime))){
                                            isStructureExist = BookLogic.getInstance().isHaveBookStructure(userId, bookId);

                                        }

                                    }


                                }

                                // A missing book or structure triggers a single-book fetch. The
                                // pending article is recorded in CombineIdforFeed as
                                // articleId_bookId, for example "A12_B34", and newArticleOpenBy is
                                // set to BY_READER_EXTEND.
                                if(!isBookExist || !isStructureExist) {
                                    CombineIdforFeed = articleId + "_" + bookId;
                                    newArticleOpenBy = NEW_ARTICLE_OPEN.BY_READER_EXTEND;

                                    List<String> bookIdList = new ArrayList<String>();
                                    bookIdList.add(bookId);
                                    SyncDataLogic.getInstance().getSingleBookV5(articleId, bookIdList);
                                } else {
                                    // The flag only ever goes from false to true here; it is never
                                    // reset in this method.
                                    if(UserPreferencesManager.getInstance().getCollectAcimationPlayed() != true) {
                                        UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);
                                    }
                                    // No fetch is pending on this path, so both combine ids are
                                    // cleared before collecting starts.
                                    CombineIdforFeed = "";
                                    CombineIdforOpen = "";
                                    // Start collect this vip article
                                    if (!CollectArticleLogic.getInstance().isArticleCollecting(userId, articleId, 1)) {
                                        CollectArticleLogic.getInstance().startCollectVIPArticle(userId, articleId, BookLogic.BookSelfType.From_Reader_Extension_Article);
                                    }
                                }
                            }
                        }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

}
