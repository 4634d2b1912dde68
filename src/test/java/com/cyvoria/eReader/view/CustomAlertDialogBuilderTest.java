package com.cyvoria.eReader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvoria.eReader.HBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's alert dialog: a button closes it and answers its listener; the dialog on show is the
 * one the main screen closes (HBApplication's dialog reference).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomAlertDialogBuilderTest {

    @Test
    public void buttonClosesTheDialogAndAnswersItsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] clicked = {""};
        CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(activity, 0, "Delete?", "No", "Yes",
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onLeftBtnOnClick() {
                        clicked[0] += "left";
                    }

                    @Override
                    public void onRightBtnOnClick() {
                        clicked[0] += "right";
                    }
                });
        dialog.show();
        assertSame(dialog, HBApplication.getInstance().getDialogRef());

        ViewGroup content = dialog.findViewById(android.R.id.content);
        LinearLayout buttons = (LinearLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        Button right = (Button) buttons.getChildAt(1);
        assertEquals("Yes", right.getText().toString());
        right.performClick();

        assertEquals("right", clicked[0]);
        assertFalse(dialog.isShowing());
    }
}
