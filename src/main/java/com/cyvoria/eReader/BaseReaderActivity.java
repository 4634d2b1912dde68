/*
 * Activity base whose start step, if the superclass throws, ends the activity, and whose stop step
 * posts the current user's last-read sync data. It also offers a message dialog in place of a
 * toast.
 */
package com.cyvoria.eReader;

import android.os.Bundle;

import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;

public class BaseReaderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // A runtime exception from the superclass start is printed and the activity finishes
        // rather than crashing.
        try {
            super.onStart();
        } catch (RuntimeException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Runs before the superclass stop, so the post happens every time the activity leaves
        // view.
        SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(SystemManager.getInstance().getCurrentUser(), false);
        super.onStop();
    }

    public void showToast(String message) {
        TipsDialogFragmentV5 dialog = TipsDialogFragmentV5.newInstance(R.style.KollectDialog);
        dialog.setMsg(message);
        dialog.show(getSupportFragmentManager(), "");
    }
}
