/*
 * Shows a bottom menu for one item on the new home page, either a book or an audio product, with
 * its name and a follow/unfollow row. newInstance packs the item's ids into arguments; onCreate
 * unpacks them by source type and checks whether the item is already subscribed, which only sets
 * the row's label. Tapping the row re-checks the live subscription state and sends a subscribe or
 * cancel request through BookLogic.buyOrJoinOrSubscribe, then posts
 * NotifyCloseModuleEditMenuEvent. The close icon posts the same event, while the record row is
 * hidden and its click branch is empty. Bus registration follows onAttach/onDetach, and click
 * listeners follow onStart/onStop.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCloseModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.BusProvider;

import java.util.List;

public class ModuleEditMenuFragmentV5 extends BaseFragment implements View.OnClickListener {

    protected OnFragmentAction onFragmentAction;

    private View rooView;
    private ConstraintLayout fullContainer;
    private ConstraintLayout mainContainer;
    private TextView txName;
    private ImageView imgClose;
    private RelativeLayout rlEditFollow;
    private ImageView imgEditFollow;
    private TextView txEditFollow;
    private RelativeLayout rlEditRecord;
    private ImageView imgEditRecord;
    private TextView txEditRecord;

    /**
     * Decides which group of id fields below is filled: the book fields for BOOK, the audio fields
     * otherwise.
     */
    private NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM openMenuFrom;
    // book
    private String bookId;
    private String bookName;
    // audio
    private String categoryId, productId, productName, packageId;
    /**
     * Computed once in onCreate and used only to choose the follow row's label.
     */
    private boolean isSubscription = false;

    /**
     * Hold the latest ticket numbers delivered by the subscribe and cancel callbacks.
     */
    private long orderTicket, deleteTicket;

    /**
     * ids must hold [bookId, bookName] for BOOK and [categoryId, productId, productName,
     * packageId] otherwise; a shorter list throws IndexOutOfBoundsException. The enum is stored by
     * its string form and matched back in onCreate.
     */
    public static ModuleEditMenuFragmentV5 newInstance(NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM openMenuFrom, List<String> ids){
        ModuleEditMenuFragmentV5 fragment = new ModuleEditMenuFragmentV5();
        Bundle args = new Bundle();

        args.putString("from", openMenuFrom.toString());
        if(openMenuFrom == NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK){
            args.putString("bookId", ids.get(0));
            args.putString("bookName", ids.get(1));
        }
        else{
            args.putString("categoryId", ids.get(0));
            args.putString("productId", ids.get(1));
            args.putString("productName", ids.get(2));
            args.putString("packageId", ids.get(3));
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try {
            // Casting here makes a host that does not implement OnFragmentAction fail at attach
            // time, with a message naming the activity.
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentAction");
        }

        // Registering here and unregistering in onDetach ties bus delivery to the attached period.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null){
            String from = args.getString("from");
            // Any value other than BOOK's string form is treated as AUDIO.
            if(from.equalsIgnoreCase(NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK.toString())){
                openMenuFrom = NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK;
                bookId = args.getString("bookId");
                bookName = args.getString("bookName");

                // If no BookInfo exists for the current user, isSubscription stays false and the
                // row offers to add.
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                if (bookInfo != null) {
                    isSubscription = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                }
            }
            else{
                openMenuFrom = NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.AUDIO;
                categoryId = args.getString("categoryId");
                productId = args.getString("productId");
                productName = args.getString("productName");
                packageId = args.getString("packageId");

                // The key is plain concatenation of user, packageId and productId, as onFollowAudio
                // and the audio pages build it. For example, "u1", "p2", "x4" gives "u1p2x4".
                String productSubscriptionKeyId = SystemManager.getInstance().getCurrentUser() + packageId + productId;
                // The "1" here matches the third argument given to OrderBookNotificationParam for
                // audio in onFollowAudio, while books use the one-argument check and "0".
                isSubscription = BookLogic.getInstance().checkBooOrder("1", productSubscriptionKeyId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rooView = inflater.inflate(R.layout.module_edit_menu, container, false);
        return rooView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findView();
        init();
    }

    private void findView(){
        fullContainer = rooView.findViewById(R.id.fullContainer);
        mainContainer = rooView.findViewById(R.id.mainContainer);
        txName = rooView.findViewById(R.id.txName);
        imgClose = rooView.findViewById(R.id.imgClose);
        rlEditFollow = rooView.findViewById(R.id.rlEditFollow);
        imgEditFollow = rooView.findViewById(R.id.imgEditFollow);
        txEditFollow = rooView.findViewById(R.id.txEditFollow);
        rlEditRecord = rooView.findViewById(R.id.rlEditRecord);
        imgEditRecord = rooView.findViewById(R.id.imgEditRecord);
        txEditRecord = rooView.findViewById(R.id.txEditRecord);

        // The title comes from whichever group onCreate filled, so it must run after onCreate.
        txName.setText(openMenuFrom == NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK?bookName:productName);
        // The record row is always hidden; its branch in onClick does nothing.
        rlEditRecord.setVisibility(View.GONE);
        // Shows "remove from my follows" when subscribed, else "add to my follows"; the label is
        // set once because the menu closes after a tap.
        txEditFollow.setText(isSubscription?"移除我的關注":"收藏到我的關注");

        {
            int screenWidth = SystemManager.getInstance().getScreenWidth();
            ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
            if(SystemManager.getInstance().isPad()){
                // On tablets the panel takes 430/770 of the screen width, e.g. 1540 px gives 1540
                // × 430 / 770 = 860 px; phones use the full width.
                layoutParams.width = (int)(screenWidth * 430f / 770f);
            }
            else{
                layoutParams.width = screenWidth;
            }
            mainContainer.setLayoutParams(layoutParams);
        }

        // swallow touches so they don't reach the views underneath
        fullContainer.setOnTouchListener((v, event) -> {
            return true;
        });
    }

    private void init(){

    }

    /**
     * Listeners are attached in onStart and removed in onStop, so taps are only handled while
     * started.
     */
    private void setupListener(boolean enable){
        if(imgClose != null){
            imgClose.setOnClickListener(enable?this:null);
        }
        if(rlEditFollow != null){
            rlEditFollow.setOnClickListener(enable?this:null);
        }
        if(rlEditRecord != null){
            rlEditRecord.setOnClickListener(enable?this:null);
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        setupListener(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.imgClose){
            // The menu asks to be closed by posting an event instead of removing itself.
            BusProvider.getInstance().post(new NotifyCloseModuleEditMenuEvent());
        }
        else if(id == R.id.rlEditFollow){
            if(openMenuFrom == NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK){
                onFollowBook(bookId);
            }
            else{
                onFollowAudio(categoryId, productId, packageId, productName);
            }

            // The menu is closed as soon as the request is sent; a later ticket callback finds
            // getActivity() null if detached, the instanceof test fails, and no toast shows.
            BusProvider.getInstance().post(new NotifyCloseModuleEditMenuEvent());
        }
        else if(id == R.id.rlEditRecord){

        }
    }

    private void onFollowBook(String id){
        // Logged-in experience accounts get a toast and no subscription change.
        if(PersonalLogic.getInstance().isLogin() &&
                PersonalLogic.getInstance().isExperience()){
            if(getActivity() instanceof MainActivityV5){
                ((MainActivityV5)getActivity()).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }

        // Without network the tap does nothing beyond closing the menu.
        if (SystemManager.checkNetWorkState(getActivity())) {
            // 判斷點選的書是收藏還是未收藏
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), id);
            // Only books with order type 1 can be followed here; any other book, or a missing one,
            // sends the user to the bookstore.
            if (bookInfo != null && bookInfo.getOrderType() == 1) {
                // The state is checked again now rather than reusing isSubscription, so the toggle
                // follows the stored order state.
                boolean isBookOrdered = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());

                // The event is logged before the token check, so it is recorded even when no
                // request is sent.
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("繼續閱讀", isBookOrdered ? "remove_follow_book" : "add_follow_book", id);

                UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                // With no mission token for the current user, no request is made.
                if (missionToken != null) {
                    String from = SystemManager.getInstance().getCurrentUser();
                    // Book requests use type "0" with the ISBN as key, plus the book id, package
                    // id, current user and book name.
                    OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN()
                            , missionToken.getX_AUTH_TOKEN()
                            , "0"
                            , bookInfo.getBook_ISBN()
                            , id
                            , bookInfo.getBookPackageId()
                            , from
                            , bookInfo.getBook_name());
                    if (isBookOrdered) {
                        // The fourth argument is true to cancel an existing subscription and false
                        // to create one; the reply ticket arrives in the listener.
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                                orderBookNotificationParam,
                                false,
                                true,
                                bookInfo.getOrderType(),
                                new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
                                        deleteTicket = ticket;

                                        if (getActivity() instanceof MainActivityV5) {
                                            ((MainActivityV5)getActivity()).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                                        }
                                    }
                                });
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                                orderBookNotificationParam,
                                false,
                                false,
                                bookInfo.getOrderType(),
                                new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
                                        orderTicket = ticket;

                                        if (getActivity() instanceof MainActivityV5) {
                                            ((MainActivityV5)getActivity()).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                                        }
                                    }
                                });
                    }
                }
            } else {
                // Books not subscribable from this menu open the bookstore instead.
                SystemManager.getInstance().gotoBookStore(getActivity());
            }
        }
    }

    /**
     * Unlike onFollowBook there is no network check and no bookstore fallback; every
     * non-experience tap reaches the token check.
     */
    private void onFollowAudio(String categoryId, String productId, String packageId, String productName){
        if(PersonalLogic.getInstance().isLogin() &&
                PersonalLogic.getInstance().isExperience()){
            if(getActivity() instanceof MainActivityV5){
                ((MainActivityV5)getActivity()).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }

        String from = SystemManager.getInstance().getCurrentUser();
        String productSubscriptionKeyId = from + packageId + productId;
        // The key is rebuilt the same way as in onCreate, so both checks look up the same
        // subscription entry.
        boolean isProductOrdered = BookLogic.getInstance().checkBooOrder("1", productSubscriptionKeyId);
        BookLogManager.getInstance().saveLogNewHomeFollowEvent("繼續聽書", isProductOrdered ? "remove_follow_audio" : "add_follow_audio", productId);

        UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        if (missionToken != null) {
            OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN()
                    , missionToken.getX_AUTH_TOKEN()
                    , "1"
                    , productSubscriptionKeyId
                    , productId
                    , packageId
                    , from
                    , productName);
            if (isProductOrdered) {
                // Audio requests always pass order type 0 instead of a value read from stored
                // data.
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                        orderBookNotificationParam,
                        false,
                        true,
                        0,
                        new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                // Stores the cancel ticket, then toasts the cancellation if the
                                // host is still MainActivityV5.
                                deleteTicket = ticket;

                                if (getActivity() instanceof MainActivityV5) {
                                    ((MainActivityV5) getActivity()).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                                }
                            }
                        });
            } else {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                        orderBookNotificationParam,
                        false,
                        false,
                        0,
                        new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                // Stores the subscribe ticket, then toasts the subscription if the
                                // host is still MainActivityV5.
                                orderTicket = ticket;

                                if (getActivity() instanceof MainActivityV5) {
                                    ((MainActivityV5) getActivity()).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                                }
                            }
                        });
            }
        }
    }
}
