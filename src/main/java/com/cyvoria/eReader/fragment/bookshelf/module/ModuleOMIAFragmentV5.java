/*
 * Shows a horizontal home-page row of articles that a local loader reads from the database, and
 * reloads it when a server fetch, a follow change or a refresh event reports new data. init and
 * the refresh event ask the server for fresh data only when more than 180 seconds have passed for
 * the current user; the success event then restarts the loader, and onLoadFinished turns the
 * cursor into priority-sorted OMIAData rows for the adapter. Tapping a row opens the blog reader
 * and sends a download log. The follow button sends an order or delete request whose ticket two
 * broadcast receivers match. Most deferred steps go through postInHandler so they can be
 * cancelled, and the loader is destroyed shortly after a pause and recreated on resume.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.module.ModuleOMIADataAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeShelfToBlogEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticle;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own click listener, loader callback and adapter listener. The host activity must
 * implement OnFragmentAction. The fragment is on the bus from onAttach to onDetach, so its
 * subscriber methods can run before the view or handler exist.
 */
public class ModuleOMIAFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModuleOMIADataAdapter.ModuleOMIAListener {

    private static final String TAG = ModuleOMIAFragmentV5.class.getSimpleName();
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";
    protected OnFragmentAction onFragmentAction;
    private View rootView;
    private ConstraintLayout mainContainer;
    private ImageView imgIcon;
    private TextView txLabel, txMore;
    private RecyclerView recyclerView;

    /**
     * The only loader id this fragment uses; onCreateLoader, onLoadFinished and onLoaderReset act
     * on nothing else.
     */
    private static final int LOADER_ID_GET_OMIA_ARTICLE = 3011;

    private ModuleOMIADataAdapter omiaDataAdapter;
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;//相同的click時間間隔
    /**
     * Tickets from the latest unfollow and follow requests; each receiver reacts only to a
     * broadcast with the matching ticket, so results of other requests are ignored.
     */
    private long orderTicket, deleteTicket;
    /**
     * Created in onCreateView; before that, postInHandler drops any runnable it is given.
     */
    private Handler mHandler;

    /**
     * Holds every runnable passed to postInHandler so removeHandlerCallbacks can cancel it; the
     * list is cleared only there.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();


    public ModuleOMIAFragmentV5() {
    }


    public static ModuleOMIAFragmentV5 newInstance() {
        ModuleOMIAFragmentV5 fragment = new ModuleOMIAFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_omia));
        return fragment;
    }

    @Override
    public BaseFragment clone() {
        // Builds a fresh instance with the same fragment id instead of copying fields, so no view,
        // loader or ticket state carries over.
        ModuleOMIAFragmentV5 fragment = new ModuleOMIAFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_omia));
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentAction");
        }
        // Registering at attach time means bus events can arrive before onCreateView;
        // postInHandler's null check on mHandler covers that window.
        BusProvider.getInstance().register(this);
    }

    private void setupListener(boolean isSet) {
        if (txMore != null) {
            // Called from onStart and onStop, so the more button reacts only while the fragment is
            // started.
            txMore.setOnClickListener(isSet ? this : null);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_omia_layout, container, false);
        // Bound to the main looper so posted runnables may touch views and the LoaderManager.
        mHandler = new Handler(Looper.getMainLooper());
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        recyclerView = rootView.findViewById(R.id.rvMain);
        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);
        txMore.setVisibility(View.VISIBLE);
        imgIcon.setImageResource(R.drawable.multi_daily);
        txLabel.setText(R.string.mainpage_module_omia);
        // Stays hidden until onLoadFinished receives at least one row; nothing in this class hides
        // it again.
        mainContainer.setVisibility(View.GONE);
    }

    private void init() {
        final String UID = SystemManager.getInstance().getCurrentUser();
        String SID = UserPreferencesManager.getInstance().getSessionId();
        boolean isPaidUser = PersonalLogic.getInstance().isPaidUser(UID);
        ga_category = getString(R.string.category_booklist) + "_" + getString(R.string.mainpage_module_omia);
        ga_action = getString(R.string.action_open);
        long now = System.currentTimeMillis();
        // The timestamp is per user and is written before any response arrives, so a failed
        // request still starts a new window. Example: last fetch at 1,000,000 ms and now 1,100,000
        // ms gives 100,000, which is not over 180,000, so no request is sent and the loader shows
        // only stored rows.
        if (now - UserPreferencesManager.getInstance().getPrefLastTimeGetOmia(UID) > 180000) {
            GetOMIAEventArticleRequestParam omiaEventArticleRequestParam = new GetOMIAEventArticleRequestParam(SID, UID, isPaidUser);
            SyncDataLogic.getInstance().getOMIAEventArticle(omiaEventArticleRequestParam);
            UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(UID, now);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // Starts empty; onLoadFinished and onLoaderReset replace the data later.
        omiaDataAdapter = new ModuleOMIADataAdapter(getContext(), new ArrayList<ModuleOMIADataAdapter.OMIAData>(), this);
        recyclerView.setAdapter(omiaDataAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, getResources().getDrawable(R.drawable.module_list_divider)));
        // The loader runs whether or not a request was sent, so stored rows appear right away.
        initLoader();
    }

    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_OMIA_ARTICLE, null, this);
        // This flag is read by onResume, onPause, removeAllCallbacks and the cancel-loader event
        // to decide whether to destroy or recreate the loader.
        isLoaderExist = true;

    }

    private void restartLoader() {
        // Guards calls from delayed runnables and receivers that may fire after the fragment has
        // been detached.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_GET_OMIA_ARTICLE, null, this);
            isLoaderExist = true;
        }
    }

    private boolean allowClick() {
        // A click within 500 ms of the last accepted time returns false. startTime moves whenever
        // that window has passed, even if the page lock then makes the result false. Example:
        // clicks at 1000, 1300 and 1600 ms give accepted, rejected, accepted, since 1600 − 1000 =
        // 600.
        long clickTime = SystemClock.elapsedRealtime();
        boolean ret = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();
        if (clickTime - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        }
        startTime = clickTime;
        return ret;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txMore:
                // The more button checks only the page lock; it skips allowClick's 500 ms window.
                if (!HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock()) {
                    return;
                }
                BookLogManager.getInstance().saveLogNewHomeClickEvent("日常學", "看更多", "");
                ShePair<String, Integer> last_selected_module = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + last_selected_module.first + "_" + getString(R.string.mainpage_module_header_more), getString(R.string.action_open), getString(R.string.mainpage_module_omia), "");
                // The shelf switch is left to whichever subscriber handles this event, with the
                // OMIA blog type.
                BusProvider.getInstance().post(new NotifyChangeShelfToBlogEvent(NotifyChangeShelfToBlogEvent.BLOG_TYPE.OMIA));
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter ticketFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        // Receivers are live only between onStart and onStop, so follow results that arrive while
        // stopped are not seen here.
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, ticketFilter);

        IntentFilter orderFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderFilter);
        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreates the loader if onPause's delayed step or a cancel event destroyed it.
        if (!isLoaderExist) {
            restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroys the loader only if the fragment is still not resumed 1.5 s later. A pause and
        // resume within 1 s therefore keeps the loader and its data.
        postInHandler(() -> {
            if (isAdded() && !isResumed() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);
            }
        }, 1500);

    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
        setupListener(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null for any id other than the single loader id.
        switch (id) {
            case LOADER_ID_GET_OMIA_ARTICLE:
                String UID = SystemManager.getInstance().getCurrentUser();
                return BookShelfLogic.getInstance().getOMIAModuleLoader(UID);
        }

        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_GET_OMIA_ARTICLE:
                // A null or empty cursor leaves the adapter and the container's visibility
                // unchanged.
                if (recyclerView != null && omiaDataAdapter != null && data != null && data.getCount() > 0) {
                    List<ModuleOMIADataAdapter.OMIAData> list = new ArrayList<>();
                    // The count check above guarantees a first row, so the do-while reads it
                    // before moving on.
                    data.moveToFirst();
                    do {
                        // getColumnIndexOrThrow throws IllegalArgumentException if the loader's
                        // query lacks one of these columns.
                        String BookId = data.getString(data.getColumnIndexOrThrow("book_id"));
                        String ArticleId = data.getString(data.getColumnIndexOrThrow("article_id"));
                        String ArticleTitle = data.getString(data.getColumnIndexOrThrow("article_title"));
                        String ProjectTitle = data.getString(data.getColumnIndexOrThrow("project_title"));
                        String Url = data.getString(data.getColumnIndexOrThrow("url"));
                        String ImageUrl = data.getString(data.getColumnIndexOrThrow("image_url"));
                        String IsSubscription = data.getString(data.getColumnIndexOrThrow("IsSubscription"));
                        String Priority = data.getString(data.getColumnIndexOrThrow("priority"));
                        list.add(new ModuleOMIADataAdapter.OMIAData(BookId, ArticleId, ArticleTitle, ProjectTitle, Url, ImageUrl, IsSubscription, Priority));
                    } while (data.moveToNext());

                    // sortList empties list, so only sortedList is used after this point.
                    List<ModuleOMIADataAdapter.OMIAData> sortedList = sortList(list);
                    omiaDataAdapter.setData(sortedList);
                    mainContainer.setVisibility(View.VISIBLE);
                    // Tells bus subscribers that this module has just become visible.
                    BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                }
                break;
        }
    }

    /**
     * Builds the output by priority, starting at the lowest. Each pass through the list removes
     * the items whose priority equals count, in list order, then count goes up by one, until the
     * input list is empty. Example: input priorities 2, 0, 1, 0 come out in the order 0, 0, 1, 2.
     * The input list is emptied as a side effect.
     */
    private List<ModuleOMIADataAdapter.OMIAData> sortList(List<ModuleOMIADataAdapter.OMIAData> list) {
        ArrayList<ModuleOMIADataAdapter.OMIAData> temp = new ArrayList<>();
        if (list == null || list.size() == 0) return temp;
        // Starting at the lowest priority means negative values are handled and the loop reaches
        // each present value. With priorities 1 and 4, count goes 1, 2, 3, 4, and the passes for 2
        // and 3 remove nothing.
        int count = Collections.min(list, (a, b) -> Integer.compare(a.getPriority(), b.getPriority())).getPriority();
        while (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getPriority() == count) {
                    // i-- makes the next iteration look again at the element that shifted into
                    // slot i. Without it, two adjacent matches such as 0, 0 would leave the second
                    // one for a later pass.
                    temp.add(list.remove(i--));
                }
            }
            count++;
        }

        return temp;


    }


    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_ID_GET_OMIA_ARTICLE:
                if (recyclerView != null && omiaDataAdapter != null) {
                    // The cursor is being released, so the adapter drops the rows built from it.
                    omiaDataAdapter.setData(new ArrayList<>());
                }
                break;
        }
    }

    @Override
    public void onOpenMatrixArticle(String articleId, String packageId, String bookId) {
        // Returns early on a double tap or while the main page is locked.
        if (!allowClick()) return;
        String UID = SystemManager.getInstance().getCurrentUser();
        if (UserPreferencesManager.getInstance().getIsFamily(UID)) {
            // Family accounts must pass the availability check before anything is logged or
            // opened.
            if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) return;
        }
        BookLogManager.getInstance().saveLogNewHomeClickEvent("日常學", "omia", articleId);
        // Opening the reader comes first; the download log below is sent only when a book id is
        // present.
        openReader(articleId, bookId, packageId);

        if (bookId != null && bookId.length() > 0) {
            UID = SystemManager.getInstance().getCurrentUser();
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(UID, bookId);
            // With a book record, its package id is sent and overrides the package list read from
            // the database; with none, sendUserDownloadLog builds the list itself.
            if (bookInfo != null) {
                sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), true);

            } else if (bookInfo == null) {
                sendUserDownloadLog(bookId, null, true);
            } else {
                HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                List<String> bookIds = new ArrayList<>();
                bookIds.add(bookId);
                SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", bookIds);
            }
        }

    }

    @Override
    public void onFollowArticle(String id, String packageId) {
        if (!allowClick()) return;
        // Experience accounts get a toast and send no follow request.
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }
        // The follow record key joins the two ids, for example package "P" and id "A1" give "PA1".
        String bookDBId = packageId + id;
        // True means the article is already followed, so this tap unfollows; the log action is
        // chosen the same way.
        boolean myBook = BookLogic.getInstance().checkBooOrder("2", bookDBId);
        BookLogManager.getInstance().saveLogNewHomeFollowEvent("首頁/日常學", myBook ? "remove_follow_omia" : "add_follow_omia", id);

        UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        // With no mission token the tap is only logged and no request is sent.
        if (missionToken != null) {
            String UID = SystemManager.getInstance().getCurrentUser();
            ShePair<String, Integer> package_pair = BookShelfLogic.getInstance().getDefaultPackage();
            OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(), missionToken.getX_AUTH_TOKEN(), "2", bookDBId, packageId, package_pair.first, UID, "");
            orderBookNotificationParam.setFromWhere(TAG);

            if (myBook) {
                // The unfollow path keeps its ticket in deleteTicket for deleteReceiver, and the
                // follow path keeps it in orderTicket for orderReceiver.
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                    @Override
                    public void onReceivedTicket(long ticket) {
                        deleteTicket = ticket;
                    }
                });
            } else {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam, false, false, 0, new BookLogic.BookNotifyTicketListener() {
                    @Override
                    public void onReceivedTicket(long ticket) {
                        orderTicket = ticket;
                    }
                });
            }
        }

    }

    private void openReader(String articleId, String bookId, String packageId) {
        if (!PersonalLogic.getInstance().isLogin()) {
            // Logged-out users get the login dialog instead of the reader.
            BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
            return;
        }
        if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning())
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        SyncDataLogic.getInstance().openBlogReader(getActivity(), articleId, bookId, packageId, true, BlogArticleFragment.ArticleIntent.OMIA, ga_category);
    }

    @Override
    public void removeAllCallbacks() {
        // Destroys the loader only if it exists, then clears the flag so onResume will recreate
        // it.
        if (isLoaderExist) {
            destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);
            isLoaderExist = false;
        }
        // Passing null skips the message-removal loop and cancels only the tracked runnables.
        removeHandlerCallbacks(null);
        super.removeAllCallbacks();
    }

    private void sendUserDownloadLog(final String bookId, String packageId, boolean isSubscription) {
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }
        String PackageIds;
        String UID = SystemManager.getInstance().getCurrentUser();
        String SID = UserPreferencesManager.getInstance().getSessionId();

        // Builds "&pkgid=" followed by a comma list of non-empty package ids. Rows "A", "", "B"
        // give "&pkgid=A,B". A cursor with no rows, or none at all, gives an empty string.
        Cursor pIds = BookDBManager.getInst().getBookAllPackageIdNotFilter(UID, bookId);
        String pkgid = "";
        if (pIds != null) {
            if (pIds.getCount() > 0) {
                String packageType;
                pIds.moveToFirst();
                pkgid = "&pkgid=";
                for (int j = 0; j < pIds.getCount(); j++) {
                    packageType = pIds.getString(pIds.getColumnIndex("packageId"));
                    if (packageType != null && !"".equals(packageType)) {
                        pkgid += (pkgid.endsWith("=") ? "" : ",") + packageType;
                    }
                    pIds.moveToNext();
                }
                PackageIds = pkgid;
            } else {
                PackageIds = "";
            }
            // Closed in this method because the cursor is created here.
            pIds.close();
        } else {
            PackageIds = "";
        }

        if (packageId != null && packageId.length() > 0) {
            // A given package id replaces the list built above entirely.
            PackageIds = "&pkgid=" + packageId;
        }

        // Stays "&rent=free" when the user has no package rows. Otherwise it becomes "&rent="
        // followed by the ids, with no comma after the last row. Rows "X", "Y" give "&rent=X,Y".
        String rent = "&rent=free";
        Cursor userPkgIds = BookDBManager.getInst().getUserAllPackageOnId(UID);
        if (userPkgIds != null) {
            if (userPkgIds.getCount() > 0) {
                String packageType;
                userPkgIds.moveToFirst();
                rent = "&rent=";
                for (int j = 0; j < userPkgIds.getCount(); j++) {
                    packageType = userPkgIds.getString(userPkgIds.getColumnIndex("packageId"));
                    if (packageType != null && !"".equals(packageType)) {
                        if (j == userPkgIds.getCount() - 1) {
                            rent += packageType;
                        } else {
                            rent += packageType + ",";
                        }
                    }
                    userPkgIds.moveToNext();
                }
            }
            userPkgIds.close();
        }

        int state = 1;
        // Both callers in this class pass true, so state is 3 here.
        if (isSubscription) {
            state = 3;
        }
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(UID, bookId);

        String book_category = "";
        if (bookInfo != null) {
            // book_category stays empty when no book record exists.
            book_category = bookInfo.getBook_category();
        }

        UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(UID, bookId, SID, PackageIds, rent, state, book_category);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(param);
    }

    @Subscribe
    public void onGetOmiaArticleDataDone(RequestEventGetOMIAEventArticle event) {
        if (event.type == RequestEventGetOMIAEventArticle.EventType.SUCCESS) {
            if (mHandler != null) {
                // The loader is restarted rather than reloaded in place, so onLoadFinished
                // receives a cursor that includes the new rows.
                postInHandler(() -> restartLoader());
            }
        } else {
            postInHandler(() -> {
                // retry starts at 5, so the first five failures each send another request and
                // later failures send none. It is decremented on every failure, even once it
                // reaches zero or below.
                if (retry > 0) {
                    String UID = SystemManager.getInstance().getCurrentUser();
                    String SID = UserPreferencesManager.getInstance().getSessionId();
                    boolean isPaid = PersonalLogic.getInstance().isPaidUser(UID);
                    GetOMIAEventArticleRequestParam param = new GetOMIAEventArticleRequestParam(SID, UID, isPaid);
                    SyncDataLogic.getInstance().getOMIAEventArticle(param);
                }
                retry--;
            });

        }
    }


    private int retry = 5;

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        // The cast assumes the host is MainActivityV5; refresh runs only while the new home page
        // is visible.
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> {
                final String UID = SystemManager.getInstance().getCurrentUser();
                String SID = UserPreferencesManager.getInstance().getSessionId();
                boolean isPaidUser = PersonalLogic.getInstance().isPaidUser(UID);
                long now = System.currentTimeMillis();
                // Same per-user 180-second window as init, checked when the runnable runs rather
                // than when the event arrives.
                if (now - UserPreferencesManager.getInstance().getPrefLastTimeGetOmia(UID) > 180000) {
                    GetOMIAEventArticleRequestParam omiaEventArticleRequestParam = new GetOMIAEventArticleRequestParam(SID, UID, isPaidUser);
                    SyncDataLogic.getInstance().getOMIAEventArticle(omiaEventArticleRequestParam);
                    UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(UID, now);
                }
            });

            // The loader restarts 2 s later whether or not a request was sent, so local changes
            // show even inside the throttle window.
            postInHandler(() -> restartLoader(), 2000);
        }
    }

    @Subscribe
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        postInHandler(() -> {
            // Runs on the next pass of the main looper; restartLoader itself skips the restart if
            // the fragment is no longer added.
            restartLoader();
        });
    }


    @Subscribe
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                // Requests sent by onFollowArticle carry TAG and are skipped here. Only delete
                // results from other senders reload the list through this path.
                if (!event.getFromWhere().equalsIgnoreCase(TAG)) {
                    restartLoader();
                }
            });
        }
    }

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the result type and ticket from the broadcast extras; a ticket that differs
            // from deleteTicket is ignored.
            RequestEvent.DeleteOrderBookNotification type = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket == ticket) {
                switch (type) {
                    case SUCCEED:
                        // Only a successful unfollow reloads the list and shows the
                        // cancelled-subscription toast.
                        restartLoader();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    @Subscribe
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                // Requests sent by onFollowArticle carry TAG and are skipped here, just like the
                // delete event above.
                if (!event.getFromWhere().equalsIgnoreCase(TAG)) {
                    restartLoader();
                }
            });
        }
    }

    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification type = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            // Acts only on the ticket stored by the latest follow request, and only on a
            // successful result.
            if (orderTicket == ticket) {
                switch (type) {
                    case SUCCEED:
                        restartLoader();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        // Cancels every tracked runnable, including a pending onPause destroy, before deciding
        // whether to destroy the loader.
        removeHandlerCallbacks(null);
        if (mHandler != null) {
            if (isLoaderExist) {
                // Posted directly instead of through postInHandler, so a later
                // removeHandlerCallbacks cannot cancel this destroy.
                mHandler.post(() -> {
                    destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);
                    isLoaderExist = false;
                });
            }

        }
    }

    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    private void postInHandler(Runnable runnable, long delaymills) {
        if (mHandler != null) {
            // The runnable is stored first, then the same object is posted, so removeCallbacks can
            // find it by reference.
            runnableQueue.add(runnable);
            if (delaymills > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delaymills);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    private void removeHandlerCallbacks(int... i) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null) {
                    // A null token removes every pending post of this runnable, both delayed and
                    // immediate ones.
                    mHandler.removeCallbacks(runnable, null);
                }
            }
            runnableQueue.clear();
        }
        // Any ints given are treated as message codes and removed from the handler as well.
        if (i != null && i.length > 0 && mHandler != null) {
            for (int j : i) {
                if (mHandler != null) {
                    mHandler.removeMessages(j);
                }
            }
        }
    }
}
