package com.cyvoria.eReader;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * What a screen offers the fragments it hosts: show a further fragment (with its enter/exit
 * animations), ask for login, and give its activity.
 */
public interface OnFragmentAction {

    void addFragment(Fragment fragment, int... animations);

    void login();

    Activity getActivity();
}
