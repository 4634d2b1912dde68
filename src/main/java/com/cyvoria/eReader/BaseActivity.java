package com.cyvoria.eReader;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's plain (no action bar) activities.
 */
public class BaseActivity extends FragmentActivity {

    protected final String LOGTAG = getClass().getSimpleName();
}
