package com.cyvoria.eReader.fragment.bookshelf.module;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvoria.eReader.fragment.BaseFragment;

/**
 * The last item of the home page: blank space, so the last module can scroll clear of the bottom
 * bar.
 */
public class EmptySpaceFragment extends BaseFragment {

    private static final int SPACE_DP = 80;

    public static EmptySpaceFragment newInstance() {
        EmptySpaceFragment fragment = new EmptySpaceFragment();
        fragment.setFragmentId(EmptySpaceFragment.class.getSimpleName());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View space = new View(inflater.getContext());
        int height = (int) (SPACE_DP * inflater.getContext().getResources().getDisplayMetrics().density);
        space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return space;
    }
}
