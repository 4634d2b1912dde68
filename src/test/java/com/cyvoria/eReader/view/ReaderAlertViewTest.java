package com.cyvoria.eReader.view;

import static org.junit.Assert.assertEquals;

import com.cyvoria.eReader.manager.UserPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's first-use tips close on a tap and are not offered again on that shelf. */
@RunWith(RobolectricTestRunner.class)
public class ReaderAlertViewTest {

    @Test
    public void tapClosesTipsForGoodOnItsShelf() {
        UserPreferencesManager prefs = UserPreferencesManager.getInstance();
        prefs.saveReaderAlert(0);
        prefs.saveReaderVipAlert(0);
        final int[] cancelled = {0};
        ReaderAlertView tips = new ReaderAlertView(RuntimeEnvironment.getApplication(), false, true, true, new ReaderAlertView.readerAletrListen() {
            @Override
            public void cancelAlert() {
                cancelled[0]++;
            }
        });
        tips.performClick();
        assertEquals(1, cancelled[0]);
        assertEquals(1, prefs.mReaderVipAlert);
        assertEquals(0, prefs.mReaderAlert);
    }
}
