package com.cyvoria.eReader.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.adapter.NavigationViewFragmentAdapter;

/**
 * The page-turning guide: its pages (NavigationViewFragment) in a pager. Its close button tells
 * the host, which is NavigationActivity on first run or the settings screen.
 */
public class NavigationFragment extends BaseFragment implements View.OnClickListener {

    public interface NavigationFragmentAction {
        void closeNavigation();

        void openLogin();
    }

    private NavigationFragmentAction mAction;

    public void setNavigationFragmentAction(NavigationFragmentAction action) {
        mAction = action;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mAction == null && context instanceof NavigationFragmentAction) {
            mAction = (NavigationFragmentAction) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager sits in a frame: a <fragment> tag without an id gives the fragment's root view
        // NO_ID, and the pager's adapter needs an id.
        FrameLayout root = new FrameLayout(inflater.getContext());
        ViewPager pager = new ViewPager(inflater.getContext());
        pager.setId(View.generateViewId());
        pager.setAdapter(new NavigationViewFragmentAdapter(getChildFragmentManager(), this));
        root.addView(pager);
        return root;
    }

    @Override
    public void onClick(View v) {
        if (mAction != null) mAction.closeNavigation();
    }
}
