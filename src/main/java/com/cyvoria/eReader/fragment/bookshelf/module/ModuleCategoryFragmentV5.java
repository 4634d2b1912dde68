/*
 * Shows a tappable container on the bookshelf module that, once its category data has loaded,
 * opens the shelf category list in MainActivityV5. A loader with id ID_CATEGORY_CLOUD reads a
 * category cursor for the package passed to newInstance, and updateCategoryList filters its rows
 * into mCategoryList; a tap hands that list, plus the last selected type id for the package, to
 * the activity. Two bus events drive the loader: a refresh event restarts it through the
 * main-thread handler while the new home is visible, and a cancel event drops queued runnables and
 * destroys it. Bus registration follows onAttach/onDetach, and the click listener follows
 * onStart/onStop.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ModuleCategoryFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Used as the loader id and also as the message code that removeAllCallbacks clears from the
     * handler.
     */
    public static final int ID_CATEGORY_CLOUD = 3005;
    private static final String TAG = "ModuleCategoryFragmentV5";

    /**
     * Set from the "package" argument in onCreate; Bundle.getString yields null if that key is
     * absent, replacing this empty default.
     */
    private String pkg = "";
    protected OnFragmentAction onFragmentAction;
    /**
     * The package goes into the arguments rather than a field so it is restored when the system
     * recreates the fragment.
     */
    public static ModuleCategoryFragmentV5 newInstance(String pkg) {
        ModuleCategoryFragmentV5 fragment = new ModuleCategoryFragmentV5();
        Bundle args = new Bundle();
        args.putString("package", pkg);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        // A host that is not an OnFragmentAction fails here at attach time, with a message naming
        // the activity.
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentAction");
        }

        // Registering here and unregistering in onDetach keeps the @Subscribe handlers live only
        // while attached.
        BusProvider.getInstance().register(this);
    }

    private void setupListener(boolean enable){
        if(contentContainer != null){
            contentContainer.setOnClickListener(enable?this:null);
        }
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

        if(args != null) {
            pkg = args.getString("package");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_module_category, container, false);

        // A main-looper handler makes the posted restart/destroy runnables run on the UI thread,
        // where LoaderManager calls are made.
        mHandler = new Handler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findView();
        init();
    }

    private void findView(){
        mainContainer = rootView.findViewById(R.id.main_container);
        contentContainer = rootView.findViewById(R.id.content_container);
    }

    private void init(){
        initLoader();
    }

    private void initLoader() {
        // initLoader reuses an existing loader with the same id, so a recreated view reconnects to
        // loaded data instead of querying again.
        LoaderManager.getInstance(this).initLoader(ID_CATEGORY_CLOUD, null, this);
        isLoaderExist = true;
    }
    private void restartLoader(){
        // The restart is posted through the handler and may run after detach, so it is skipped
        // when the fragment is no longer added.
        if(this.isAdded()){
            LoaderManager.getInstance(this).restartLoader(ID_CATEGORY_CLOUD, null, this);
            isLoaderExist = true;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.content_container){
            // Each guard silently ignores the tap: main page API locked, no categories loaded yet,
            // or a host that is not MainActivityV5.
            if(!HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock()) return;
            if(mCategoryList == null || mCategoryList.size() <= 0) return;
            if(getActivity() == null) return;
            if(!(getActivity() instanceof MainActivityV5)) return;

            // The stored type id for this package lets the category list mark the previously
            // chosen entry.
            String cloudLastSelectedTypeId = UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg);
            ((MainActivityV5)getActivity()).showShelfCategoryList();
            ((MainActivityV5)getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD,
                    mCategoryList,
                    cloudLastSelectedTypeId);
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

    private void updateCategoryList(Cursor data) {
        String lastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
        UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(lastSelectedPkg);
        // Clearing first makes every finished load replace the list instead of appending to it.
        mCategoryList.clear();

        List<String> LBSHideCategoryList = BookShelfLogic.getInstance().getLBSHideCategoryList();

        // An empty cursor fails moveToFirst, leaving the list empty, so onClick then ignores taps.
        if(data.moveToFirst()){
            // getColumnIndexOrThrow throws IllegalArgumentException if the query lacks these
            // columns.
            int idIdxName = data.getColumnIndexOrThrow("name");
            int idIdxCustomCategoryId = data.getColumnIndexOrThrow("customCategoryId");
            do{
                String name = data.getString(idIdxName);
                String typeId = data.getString(idIdxCustomCategoryId);

                // experience accounts hide the LBS categories
                boolean isLBSCategory = false;
                if(PersonalLogic.getInstance().isLogin() &&
                        PersonalLogic.getInstance().isExperience()){
                    for(String categoryId : LBSHideCategoryList){
                        if(categoryId.equalsIgnoreCase(typeId)){
                            isLBSCategory = true;
                            break;
                        }
                    }
                }

                // A contains test, not equality, so any typeId that includes the favourites id is
                // dropped.
                boolean isHide = typeId.contains(BookDBManager.CATEGORY_MYFAVORITE_BOOKS);

                if (!isHide && !isLBSCategory) {
                    BookShelfTabItem bookShelfTabItem = new BookShelfTabItem();
                    bookShelfTabItem.typeId = typeId;
                    bookShelfTabItem.typeName = name;

                    // Names holding the AR label in full-width or ASCII letters are skipped;
                    // continue in a do-while jumps to moveToNext, so the loop goes on.
                    if(bookShelfTabItem.typeName.contains("ＡＲ電子書") || bookShelfTabItem.typeName.contains("AR電子書")){
                        continue;
                    }

                    mCategoryList.add(bookShelfTabItem);
                }
            }while(data.moveToNext());
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        switch(id){
            case ID_CATEGORY_CLOUD: {
                // Any other id falls through to the null return below.
                return BookShelfLogic.getInstance().getPkgCagegoryLoader(pkg);
            }
        }

        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();

        switch(loaderId){
            case ID_CATEGORY_CLOUD: {
                // A null or already closed cursor is ignored, keeping the previous list.
                if(data != null && !data.isClosed()) {
                    updateCategoryList(data);
                }
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        int loaderId = loader.getId();
    }

    private ConstraintLayout mainContainer;
    private ConstraintLayout contentContainer;
    private View rootView;

    /**
     * Records every runnable passed to postInHandler so removeHandlerCallbacks can cancel the ones
     * still pending.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();
    private Handler mHandler;
    private ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<>();

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        // The refresh is posted rather than run inline, and only while the new home page is
        // showing.
        if(getActivity() != null && ((MainActivityV5)getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> restartLoader());
        }
    }

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        // Pending restarts are cancelled first so a queued restart cannot recreate the loader
        // after the destroy below.
        removeHandlerCallbacks();

        if (mHandler != null && !isFragmentOutOfActivity()) {
            mHandler.post(() -> destroyLoader(ID_CATEGORY_CLOUD));
        }
    }

    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    /**
     * Does nothing when mHandler is still null, before onCreateView; a delay of 0 or less uses
     * post instead of postDelayed.
     */
    private void postInHandler(Runnable runnable, long delay){
        if(mHandler != null){
            runnableQueue.add(runnable);
            if(delay>0){
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
            }
            else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * removeCallbacks with a null token removes every pending post of each recorded runnable; the
     * varargs ids are then removed as message codes.
     */
    private void removeHandlerCallbacks(int... what) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if(mHandler != null)
                    mHandler.removeCallbacks(runnable, null);
            }

            runnableQueue.clear();
        }

        if (what != null && what.length>0 && mHandler != null) {
            for (int key : what) {
                if(mHandler != null)
                    mHandler.removeMessages(key);
            }
        }
    }

    /**
     * Destroys the loader first, then clears this fragment's queued runnables and messages, before
     * the base class's own cleanup.
     */
    @Override
    public void removeAllCallbacks() {
        destroyLoader(ID_CATEGORY_CLOUD);
        removeHandlerCallbacks(ID_CATEGORY_CLOUD);
        super.removeAllCallbacks();
    }
}
