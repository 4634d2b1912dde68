/*
 * Drop-down fragment that lists book packages and reports which one the user picks. setPkgList
 * builds the list from up to two synthetic entries (id "-1" when the user has a default package,
 * id "0" for logged-in non-experience users) followed by the cursor rows, and returns coupon and
 * new-rental counters. It only stores the list, so refreshListView must run afterwards to show it.
 * A row tap updates mCurrentPkgId, redraws the list, logs the choice and calls the listener. The
 * view, adapter and handler exist only after onCreateView.
 */
package com.cyvoria.eReader.fragment.dropdownmenu;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.PkgListAdapterV5;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.server.data.ServerPackage;

import java.util.ArrayList;

public class PkgListFragmentV5 extends BaseFragment{

    private final static String TAG = "PkgListFragmentV5";
    private ListView pkgListView;
    private RelativeLayout pkgListLayout;
    private ArrayList<ServerPackage> mPkgList = new ArrayList<ServerPackage>();
    private PkgListAdapterV5 mAdapter;
    private PkgListListener mListener;
    /**
     * Selected package id, shared by the adapter highlight, the click check and setPkgList.
     * Besides real ids it may hold "-1" (default entry), "0" (buy entry) or "-2", which setPkgList
     * resolves.
     */
    private String mCurrentPkgId;
    /**
     * Created in onCreateView. refreshListView posts through it so adapter and layout changes run
     * on the main thread.
     */
    private Handler mHandler;

    public static PkgListFragmentV5 newInstance(PkgListListener listener) {
        PkgListFragmentV5 fragment = new PkgListFragmentV5();
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(PkgListListener listener){
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_pkg_list_v5, parent, false);
        // Consume all touches so they do not reach the views underneath
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        pkgListLayout = (RelativeLayout) view.findViewById(R.id.ll_pkg_list_layout);
        pkgListView = (ListView) view.findViewById(R.id.pkg_list_view);
        // The adapter gets the id as it is now; later selections reach it through refreshListView.
        mAdapter = new PkgListAdapterV5(getActivity(), this.mCurrentPkgId);
        pkgListView.setAdapter(mAdapter);

        pkgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ServerPackage dataItem = (ServerPackage)mAdapter.getItem(position);
                if (null == dataItem) return;

                // Tapping the package that is already selected neither redraws nor notifies.
                if ( mCurrentPkgId.equals(dataItem.getPkgid()) ) return;

                mCurrentPkgId = dataItem.getPkgid();
                // The main title is preferred as the display name, and the package name is used
                // when it is null.
                String pkgName = ( dataItem.getMain_title() != null ) ? dataItem.getMain_title() : dataItem.getPkg_name();
                // Redraw before notifying so the highlight moves to the tapped row.
                refreshListView();
                NotifyChangeSelectedPkg(mCurrentPkgId, pkgName);
            }
        });

        mHandler = new Handler(Looper.getMainLooper());
        return view;
    }

    /**
     * Nothing is logged when no listener is set, because the log call sits inside the listener
     * check.
     */
    public void NotifyChangeSelectedPkg( String pkgId, String pkgName ){
        if (mListener != null) {
            // The log shows the localized title for the two synthetic ids and the raw id for real
            // packages.
            String logName = pkgId;

            if ("-1".equals(pkgId)) {
                logName = HBApplication.getAppContext().getString( R.string.pkg_main_title_recommend_book_rent);

            } else if ("0".equals(pkgId)) {
                logName = HBApplication.getAppContext().getString( R.string.pkg_main_title_buy_book);
            }

            BookLogManager.getInstance().saveLogShelfBtn("書單", logName);
            mListener.onSelectedPkg(pkgId, pkgName);
        }
    }

    /**
     * Returns the title of the selected package. If no entry matches mCurrentPkgId it falls back
     * to the first entry, and it returns null only when the list is empty. Example: with
     * mCurrentPkgId "X" not in the list, the first entry's main title, or its name, is returned.
     */
    public String getPkgName() {
        String pkgName = null;

        if (mPkgList.size() > 0) {

            if ( mCurrentPkgId != null && mPkgList != null  ) {
                for ( int i=0; i<mPkgList.size(); i++) {
                    if ( mCurrentPkgId.equals(mPkgList.get(i).getPkgid()) ) {
                        pkgName = ( mPkgList.get(i).getMain_title() != null ) ? mPkgList.get(i).getMain_title() : mPkgList.get(i).getPkg_name();
                        break;
                    }
                }
            }

            if ( null == pkgName )
                pkgName = ( mPkgList.get(0).getMain_title() != null ) ? mPkgList.get(0).getMain_title() : mPkgList.get(0).getPkg_name();
        }

        return pkgName;
    }

    public String getPkgId(){
        return mCurrentPkgId;
    }

    /**
     * Rebuilds mPkgList in a fixed order: default entry, buy entry, then cursor rows that pass the
     * filters. The returned counters are independent of which rows were added.
     */
    public InfoFromPkgList setPkgList(Cursor cursor){
        boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();
        boolean hasDefaultPKG = PersonalLogic.getInstance().hasDefaultPKG();
        ArrayList<ServerPackage> value = new ArrayList<ServerPackage>();
        // Trial users and other users get different title and subtitle strings for the default
        // entry.
        if( hasDefaultPKG ){
            String mainTitle = "";
            String subTitle = "";
            if( isTrialUser ){
                mainTitle = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent);
                subTitle = HBApplication.getAppContext().getString(R.string.pkg_sub_title_recommend_book_un_rent);
            }else{
                mainTitle =  HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_rent);
                subTitle =  HBApplication.getAppContext().getString(R.string.pkg_sub_title_recommend_book_rent);
            }

            ServerPackage defaultPkg = new ServerPackage();
            defaultPkg.setPkgid("-1");
            defaultPkg.setPkg_name(mainTitle);
            defaultPkg.setMain_title(mainTitle);
            defaultPkg.setSub_title(subTitle);
            defaultPkg.setNewPackage(false);
            value.add(defaultPkg);

            // Not logged in: replace the placeholder id "-2" with the default package
            if( !PersonalLogic.getInstance().isLogin() && mCurrentPkgId.equals("-2") ){
                mCurrentPkgId = "-1";
                UserPreferencesManager.getInstance().saveUserLastSelectedPkg(mCurrentPkgId, mainTitle);
            }

        }

        boolean isExperience = PersonalLogic.getInstance().isExperience();
        if( PersonalLogic.getInstance().isLogin() && !isExperience ){
            String mainTitle =  HBApplication.getAppContext().getString(R.string.pkg_main_title_buy_book);
            String subTitle = HBApplication.getAppContext().getString(R.string.pkg_sub_title_buy_book);

            ServerPackage buyPkg = new ServerPackage();
            buyPkg.setPkgid("0");
            buyPkg.setPkg_name(mainTitle);
            buyPkg.setMain_title(mainTitle);
            buyPkg.setSub_title(subTitle);
            buyPkg.setNewPackage(false);
            value.add(buyPkg);
        }

        String userId = SystemManager.getInstance().getCurrentUser();
        // Coupon flag: 0 when no row matched, otherwise 1 or -1 as set in the loop.
        int NewCouponPackage = 0;
        int NewRentPackage = 0;
        String strCouponNewPackage = UserPreferencesManager.getInstance().getCouponNewPackage(userId);

        // An empty or null cursor leaves only the synthetic entries, and both counters stay 0.
        if (cursor != null && cursor.moveToFirst()) {
            int pkgNameIndex = cursor.getColumnIndex("packageName");
            int pkgIdIndex = cursor.getColumnIndex("packageId");
            int planIdIndex = cursor.getColumnIndex("planId");
            int planNameIndex = cursor.getColumnIndex("planName");
            int mainTitleIndex = cursor.getColumnIndex("mainTitle");
            int subTitleIndex = cursor.getColumnIndex("subTitle");
            int backgroundPhoneIndex = cursor.getColumnIndex("backgroundPhone");
            int backgroundPadIndex = cursor.getColumnIndex("backgroundPad");
            int typeIndex = cursor.getColumnIndex("type");
            int isPackageNew = cursor.getColumnIndex("isNewRentPkg");
            do {
                String pkgName = cursor.getString(pkgNameIndex);
                String pkgId = cursor.getString(pkgIdIndex);
                String planId = cursor.getString(planIdIndex);
                String planName = cursor.getString(planNameIndex);
                String mainTitle = cursor.getString(mainTitleIndex);
                String subTitle = cursor.getString(subTitleIndex);
                String backgroundPhone = cursor.getString(backgroundPhoneIndex);
                String backgroundPad = cursor.getString(backgroundPadIndex);
                String type = cursor.getString(typeIndex);

                int isnewpackage = cursor.getInt(isPackageNew);

                //新優惠包月
                if (!isTrialUser && strCouponNewPackage != null && strCouponNewPackage.length() > 0) {
                    if (pkgId.equalsIgnoreCase(strCouponNewPackage)) {
                        NewCouponPackage = 1;
                    }
                }

                // Placeholder id "-2": select the first package from the cursor
                if (mCurrentPkgId.equals("-2")) {
                    mCurrentPkgId = pkgId;
                    UserPreferencesManager.getInstance().saveUserLastSelectedPkg(pkgId, (mainTitle!=null)? mainTitle : pkgName);
                }

                if( isTrialUser && pkgId.contains("PKG_10001")){
                    subTitle = HBApplication.getAppContext().getString(R.string.pkg_sub_title_default_pkg_guest);
                }

                // A package with no categories for this user is not listed.
                int count = BookShelfLogic.getInstance().getCategoriesCountByPackage(userId, pkgId);
                // While the flag is 1, each row's category count re-evaluates it. A count above 0
                // keeps 1, and a count of 0 turns it to -1.
                if (NewCouponPackage == 1) {
                    //有看到新優惠包月？沒有 不影響值
                    NewCouponPackage = (count > 0) ? 1 : -1;
                }
                // Counts every row marked new, including rows that are filtered out and never
                // shown.
                if (isnewpackage == 1){
                    NewRentPackage ++;
                }

                boolean allowAdd = true;
                // Ids containing "PKG_10001" bypass the type filter. Every other row whose type is
                // "free" (ignoring case) is dropped.
                if( pkgId.contains("PKG_10001") ) { //試用會員有開放果殼但不顯示

                }else{
                    if( type.equalsIgnoreCase("free"))
                        allowAdd = false;
                }

                if (count > 0 && allowAdd) {
                    ServerPackage tmpPkg = new ServerPackage();
                    tmpPkg.setPkgid(pkgId);
                    tmpPkg.setPkg_name(pkgName);
                    tmpPkg.setMain_title(mainTitle);
                    tmpPkg.setSub_title(subTitle);
                    tmpPkg.setPlanid(planId);
                    tmpPkg.setPlan_name(planName);
                    tmpPkg.setBackground_phone(backgroundPhone);
                    tmpPkg.setBackground_pad(backgroundPad);
                    tmpPkg.setNewPackage(isnewpackage == 1 ? true:false);

                    value.add(tmpPkg);

                }
            } while (cursor.moveToNext());

        }
        // The list is replaced as a whole, but nothing is redrawn here.
        mPkgList = value;

        return new InfoFromPkgList(NewCouponPackage, NewRentPackage);
    }

    public void setCurrentPkgId(String id) {
        mCurrentPkgId = id;
    }

    /**
     * Returns -1 before onCreateView or when the list is empty. Otherwise the adapter looks up the
     * position.
     */
    public int findItemPosition( String pkgId ) {
        int position = -1;

        if ( pkgListView != null && mAdapter != null ) {
            if ( mPkgList != null && mPkgList.size() > 0 ) {
                position = mAdapter.findItemPosition( pkgId );
            }
        }

        return position;
    }

    public void performItemClick(int position) {
        if ( pkgListView != null && mAdapter != null ) {
            if ( mPkgList != null && mPkgList.size() >= position ) {
                // Goes through the list's click listener, so tapping the current package is still
                // ignored there.
                pkgListView.performItemClick( pkgListView.getChildAt(position), position, pkgListView.getItemIdAtPosition(position) );
            }
        }
    }

    public void refreshListView() {
        if( mAdapter != null ) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Detaching and reattaching the adapter makes the ListView rebuild its rows
                    // with the new data and the highlighted id.
                    pkgListView.setAdapter(null);
                    mAdapter.setPkgList(mPkgList);
                    mAdapter.setCurrentPkgId(mCurrentPkgId);
                    mAdapter.notifyDataSetChanged();
                    pkgListView.setAdapter(mAdapter);

                    // The container height is the row count times 51 dp, converted to pixels.
                    // Example: 3 packages give 153 dp.
                    int sizePerPkg = 51; //dp 或許可以該成動態計算
                    ViewGroup.LayoutParams param = pkgListLayout.getLayoutParams();
                    param.height = SystemManager.getInstance().convertDpToPixel((mPkgList.size() * sizePerPkg));
                    pkgListLayout.setLayoutParams(param);
                }
            });
        }
    }

    /**
     * Return value of setPkgList. NewCouponPackage is 0 when nothing matched and 1 or -1
     * otherwise. NewRentPackage is the count of rows marked new.
     */
    public static class InfoFromPkgList{
        public int NewCouponPackage;
        public int NewRentPackage;
        public InfoFromPkgList(int NewCouponPackage,int NewRentPackage) {
            this.NewCouponPackage = NewCouponPackage;
            this.NewRentPackage = NewRentPackage;
        }
    }

    public interface PkgListListener{
        public void onSelectedPkg(String pkg_id, String pkg_name);
    }
}
