package com.cyvoria.eReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first commit's R ids reach their resources in the linked table. */
@RunWith(RobolectricTestRunner.class)
public class RTest {
    @Test
    public void firstCommitIdsResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("yellow", context.getResources().getResourceEntryName(R.color.yellow));
        assertEquals(0x7f06039f, R.color.yellow);
        assertTrue(context.getString(R.string.trial_un_rent_btn).length() > 0);
    }
}
