package com.cyvoria.eReader.fragment;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's full-screen dialog fragments.
 */
public class SheDialogFragment extends DialogFragment {
}
