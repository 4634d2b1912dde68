/*
 * Base for bookshelf module screens built around a RecyclerView: subclasses supply the layout,
 * recycler id, click label, and the init and loader hooks, while this class inflates the view,
 * creates a main-thread MyHandler and a single-thread executor, and wires the back button. Between
 * onStart and onStop it listens for order and delete broadcasts and reloads when one matches its
 * stored ticket and succeeded. Book taps end in showBookInfoPage, which opens either the series
 * info activity or the regular book/info flow. MyHandler delays that opening while the main page's
 * API lock is held, retrying every 100 ms for up to 5 s.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ModuleBaseFragment extends BaseFragment implements View.OnClickListener {

    protected View rootView;
    protected RecyclerView mRecyclerView;
    private LinearLayout btGoBack;

    protected ExecutorService executor;
    protected MyHandler mHandler;
    protected OnFragmentAction onFragmentAction;
    /**
     * What code for the deferred book-open message that MyHandler re-posts while the main page is
     * locked.
     */
    protected static final int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 7777;
    /**
     * elapsedRealtime of the last click that passed the debounce in allowClick.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    /**
     * Compared with the ticket in incoming delete broadcasts; only a broadcast carrying this same
     * ticket and SUCCEED reloads the list.
     */
    protected long deleteTicket;
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The extras must hold a serialized "event" and a long "ticket"; getExtras() is
            // dereferenced without a check.
            RequestEvent.DeleteOrderBookNotification notifyType = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            if (deleteTicket == ticket && notifyType == RequestEvent.DeleteOrderBookNotification.SUCCEED) {

                restartLoader();

                Activity activity = getActivity();
                // The toast is shown only when hosted by MainActivityV5; the reload happens
                // regardless of host.
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                }
            }
        }
    };
    /**
     * Matched against order broadcasts the same way deleteTicket is matched against delete
     * broadcasts.
     */
    protected long orderTicket;
    private final BroadcastReceiver orderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            RequestEvent.OrderBookNotification notifyType = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            if (orderTicket == ticket && notifyType == RequestEvent.OrderBookNotification.SUCCEED) {

                restartLoader();

                Activity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                }
            }
        }
    };

    abstract protected int getFragmentLayout();

    abstract protected int getRecyclerViewId();

    /**
     * Default header title; onCreateView applies it only if the layout has a title view.
     */
    protected String getModuleName() {
        return "";
    }


    /**
     * Passed as the tracking tag to showBookInfoPage; defaults to the click-log label.
     */
    protected String getGaCategoryTag() {
        return getClickEventMainItem();
    }
    abstract protected String getClickEventMainItem();
    abstract protected void init();
    abstract protected void initLoader();
    abstract protected void restartLoader();


    /**
     * Debounce example: with startTime 1000, a click at 1300 (300 < 500) is rejected and startTime
     * stays 1000; a click at 1600 passes, sets startTime to 1600 and then returns false only if
     * the main page lock is held. A click refused by the lock still resets the debounce window.
     */
    protected boolean allowClick() {
        long endTime = SystemClock.elapsedRealtime();
        Fragment contentFragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
        boolean allowClick = true;
        if (contentFragment instanceof MainPageFragmentV5) {
            allowClick = !((MainPageFragmentV5) contentFragment).apiTimeLock.isLocked();
        }

        if (endTime - startTime < PREVENT_DUPLICATE_CLICK_TIME)
            return false;

        startTime = endTime;
        return allowClick;
    }


    /**
     * Holds the fragment weakly so delayed retry messages do not keep a destroyed fragment alive.
     */
    public static class MyHandler extends Handler {

        private final WeakReference<ModuleBaseFragment> fragmentRef;

        public MyHandler(Looper looper, ModuleBaseFragment fragment) {

            super(looper);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY:

                    // Wall-clock time, so the "time" extra must also come from
                    // System.currentTimeMillis for the 5 s window to mean anything.
                    long now = System.currentTimeMillis();
                    Bundle bundle = msg.getData();
                    long orgTime = bundle.getLong("time");
                    String catId = bundle.getString("categoryId");
                    String bookId = bundle.getString("bookId");
                    String isbn = bundle.getString("isbn");
                    boolean is18X = bundle.getBoolean("is18X");
                    boolean isMultipleBook = bundle.getBoolean("isMultipleBook");
                    boolean isGeneralBook = bundle.getBoolean("isGeneralBook");
                    boolean isSeriesBook = bundle.getBoolean("isSeriesBook");

                    AdapterExtraData adapterExtraData = new AdapterExtraData(isbn, is18X, isMultipleBook, isGeneralBook, isSeriesBook);

                    // Messages are dropped if the fragment is gone or detached, or if the current
                    // content screen is not MainPageFragmentV5.
                    if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                        Fragment contentFragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
                        if (contentFragment instanceof MainPageFragmentV5) {
                            // Within 5 s of the original tap: open now if the lock is free,
                            // otherwise re-post the same data 100 ms later. The original time is
                            // kept, so a lock held for 2 s costs about 20 retries before opening.
                            if (now - orgTime < 5000) {
                                if (!((MainPageFragmentV5) contentFragment).apiTimeLock.isLocked()) {
                                    BookLogManager.getInstance().saveLogNewHomeClickEvent(fragmentRef.get().getClickEventMainItem(), "book", bookId);
                                    if (fragmentRef.get() != null) {
                                        fragmentRef.get().showBookInfoPage(bookId, catId, adapterExtraData, fragmentRef.get().getGaCategoryTag());
                                    }
                                } else {
                                    // A fresh Message and Bundle are built because the handled
                                    // message is recycled after handleMessage returns.
                                    Message message = new Message();
                                    message.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                                    Bundle bundle1 = new Bundle();
                                    bundle1.putLong("time", orgTime);
                                    bundle1.putString("categoryId", catId);
                                    bundle1.putString("bookId", bookId);
                                    bundle1.putString("isbn", adapterExtraData.isbn);
                                    bundle1.putBoolean("is18X", adapterExtraData.is18X);
                                    bundle1.putBoolean("isMultipleBook", adapterExtraData.isMultipleBook);
                                    bundle1.putBoolean("isGeneralBook", adapterExtraData.isGeneralBook);
                                    bundle1.putBoolean("isSeriesBook", adapterExtraData.isSeriesBook);
                                    message.setData(bundle1);

                                    sendMessageDelayed(message, 100);
                                }
                            } else {
                                // After the 5 s window the lock is forcibly released and the book
                                // opened anyway, so a stuck lock cannot block the tap forever.
                                HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
                                BookLogManager.getInstance().saveLogNewHomeClickEvent(fragmentRef.get().getClickEventMainItem(), "book", bookId);
                                if (fragmentRef.get() != null) {
                                    fragmentRef.get().showBookInfoPage(bookId, catId, adapterExtraData, fragmentRef.get().getGaCategoryTag());
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    protected void showBookInfoPage(String id, String catId, AdapterExtraData holder, String ga_tag) {

        // The package comes from a static field shared with ModuleFullBaseFragment, not from this
        // fragment.
        String pkgId = ModuleFullBaseFragment.packageId;

        // Series or multi-volume books open the series info activity unless the package is a trial
        // package; trial packages and single books go through openBookOrInfo.
        if ((holder.isSeriesBook || holder.isMultipleBook) && !BookShelfLogic.isTrialPkg(pkgId)) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", holder.isbn);
            String currentCatId = catId;
            // Only on this path is a subscription category replaced by "-1"; the other branch
            // passes catId unchanged.
            if (BookDBManager.isSubscribeCategory(catId)) {
                currentCatId = "-1";
            }
            bundle.putString("categoryId", currentCatId);
            bundle.putString("pkgId", pkgId);
            bundle.putBoolean("is_18X", holder.is18X);
            // Buy packages open as the Buy shelf and every other package as Cloud, in both
            // branches.
            BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
            if (BookShelfLogic.isBuyPkg(pkgId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
            }
            bundle.putString("BookSelfType", bookSelfType.toString());

            bundle.putString("ga_tag_category", ga_tag);

            bundle.putString("bookId", id);

            intent.putExtras(bundle);
            intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
            requireActivity().startActivity(intent);

        } else {
            BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
            if (BookShelfLogic.isBuyPkg(pkgId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
            }

            BookShelfLogic.getInstance().openBookOrInfo(id, onFragmentAction, getActivity(), bookSelfType, holder.isMultipleBook, pkgId, catId, ga_tag);
        }
    }

    protected void onScrollUp() {

    }
    protected void onScrollDown() {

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

        BusProvider.getInstance().register(this);
    }
    @Override
    public void onDetach() {

        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout may lack btGoBack or the header title; both are null-checked before use.
        rootView = inflater.inflate(getFragmentLayout(), container, false);
        mRecyclerView = rootView.findViewById(getRecyclerViewId());
        btGoBack = rootView.findViewById(R.id.btGoBack);

        TextView moduleName = rootView.findViewById(R.id.fragment_header_title);
        if (moduleName != null) {
            moduleName.setText(getModuleName());
        }

        // Handler and executor are recreated on every view creation, and onDestroyView shuts the
        // executor down, so each view lifetime gets its own executor.
        mHandler = new MyHandler(Looper.getMainLooper(), ModuleBaseFragment.this);
        executor = Executors.newSingleThreadExecutor();

        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        init();
    }
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        executor.shutdown();
    }
    /**
     * Receivers and the back-button listener are active only between onStart and onStop, so
     * broadcasts arriving while stopped trigger no reload.
     */
    @Override
    public void onStart() {

        super.onStart();

        // delete receiver
        IntentFilter deleteComingIntentFilter = new IntentFilter();
        deleteComingIntentFilter.addAction(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteComingIntentFilter);

        // order receiver
        IntentFilter orderComingIntentFilter = new IntentFilter();
        orderComingIntentFilter.addAction(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderComingIntentFilter);

        setupListener(true);
    }

    @Override
    public void onStop() {

        super.onStop();

        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);

        setupListener(false);
    }

    @Override
    public void onClick(View v) {

        // The back button honours the main page lock but not the allowClick debounce.
        if (v.getId() == R.id.btGoBack) {
            boolean allowClick = true;
            Fragment contentFragment = HBApplication.getInstance().getMainActivity().getCurrentContentFragment();
            if(contentFragment instanceof MainPageFragmentV5){
                allowClick = !((MainPageFragmentV5) contentFragment).apiTimeLock.isLocked();
            }
            FragmentActivity activity = getActivity();

            if (activity != null && allowClick) {
                activity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Passing false detaches the listener in onStop so the back button does nothing while stopped.
     */
    private void setupListener(boolean isNeedToSet) {

        if (btGoBack != null) {
            btGoBack.setOnClickListener(isNeedToSet ? this : null);
        }
    }
}
