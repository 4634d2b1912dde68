package com.cyvoria.eReader.data;

import android.widget.Toast;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;

/**
 * Warns that another app draws over this one. showWarning shows the warning for the given time;
 * isShowWarning tells whether such a warning is still on screen.
 */
public class ScreenOverlayWarningNotifyObj {

	private long showUntil = 0;

	public void showWarning(long durationMillis) {
		if (isShowWarning()) {
			return;
		}
		showUntil = System.currentTimeMillis() + durationMillis;
		int text = SystemManager.getInstance().isPad() ? R.string.overlays_detected_warning_pad : R.string.overlays_detected_warning_phone;
		Toast.makeText(HBApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
	}

	public boolean isShowWarning() {
		return System.currentTimeMillis() < showUntil;
	}

}
