/*
 * Shows a dialog with a title, up to two buttons and an optional custom view, all set by the
 * caller before it is displayed. Style and theme travel in the arguments from newInstance, while
 * the texts, listeners and view live only in fields that onCreateView reads. While attached, it
 * listens on the event bus and dismisses itself on a dismiss-all event. Its show commits the
 * transaction while allowing state loss.
 */
package com.cyvoria.eReader.manager;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.SheDialogFragment;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyDismissAllDialogFragmentEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.reflect.FieldUtils;

public class KollectDialogFragment extends SheDialogFragment {
    private int style, theme;
    private View.OnClickListener oclLeft,oclRight;
    private String strLeft,strRight,title;
    /**
     * Create through here: onCreate reads both ints from the arguments and would fail without
     * them.
     */
    public static KollectDialogFragment newInstance(int style, int theme) {
        KollectDialogFragment frag = new KollectDialogFragment();
        Bundle args = new Bundle();
        args.putInt("style", style);
        args.putInt("theme", theme);
        frag.setArguments(args);
        return frag;
    }
    public void setLeftButton(String title,View.OnClickListener ocl) {
        this.oclLeft =ocl;
        this.strLeft = title;
    }
    public void setRightButton(String title,View.OnClickListener ocl) {
        this.oclRight =ocl;
        this.strRight = title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         style = getArguments().getInt("style");
         theme = getArguments().getInt("theme");
         setStyle(style, theme);
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_kollect_white,
                container, false);
        // A null button text hides the matching button below, so the dialog may show two, one or
        // no buttons.
        Button builderButton = (Button) rootView.findViewById(R.id.kollect_dailog_btn_left);
        builderButton.setOnClickListener(oclLeft);

        Button builderButton2 = (Button) rootView.findViewById(R.id.kollect_dailog_btn_right);
        builderButton2.setOnClickListener(oclRight);

		((TextView) rootView
				.findViewById(R.id.kollect_dailog_title)).setText(title);
        if (strLeft!=null){
            builderButton.setText(strLeft);
        }else{
            builderButton.setVisibility(View.GONE);
        }
        if (strRight!=null){
            builderButton2.setText(strRight);
        }else{
            builderButton2.setVisibility(View.GONE);
        }
        // The custom view goes into the frame container; it must not already have a parent, or
        // addView throws.
        if (view!=null){
		 FrameLayout all_view = (FrameLayout)	rootView
				.findViewById(R.id.kollect_dailog_view);
			 all_view.addView(view);
        }
        return rootView;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered in onAttach and unregistered in onDetach so the bus never holds a detached
		// dialog.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onDetach() {
		BusProvider.getInstance().unregister(this);
		super.onDetach();
	}

    @Subscribe
    public void onNotifyDismissAllDialogFragmentEvent(
        NotifyDismissAllDialogFragmentEvent event) {
    // Allowing state loss lets the dismiss run even after the host has saved its state.
    dismissAllowingStateLoss();
    }

    public void setView(View v) {
        view = v;
    }
    private View view;

	@Override
	public void show(FragmentManager manager, String tag) {
        try {
        	// Sets through reflection the private DialogFragment flags that its own show would
        	// set, so the dismiss logic treats this dialog as shown; any reflection error is
        	// printed and the dialog is not added.
        	FieldUtils.writeField(this, "mDismissed", false, true);
            FieldUtils.writeField(this, "mShownByMe", true, true);

            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Unlike commit, this does not throw when the host has already saved its state.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

}
