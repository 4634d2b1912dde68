package com.cyvoria.eReader;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvoria.eReader.manager.SystemManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The debug switches the search box's commands store ("DEBUG_MODE") are in force again after a
 * restart.
 */
@RunWith(RobolectricTestRunner.class)
public class HBApplicationTest {

    @After
    public void tearDown() {
        BuildFlag.openLog = false;
        SystemManager.DBG_MSG = false;
        BuildFlag.OPEN_CP_READER = false;
    }

    @Test
    public void startRestoresTheStoredDebugSwitches() {
        HBApplication app = (HBApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DEBUG_MODE", Context.MODE_PRIVATE).edit()
                .putBoolean("debug", true).putBoolean("CP_READER", true).commit();

        app.onCreate();

        assertTrue(BuildFlag.openLog);
        assertTrue(SystemManager.DBG_MSG);
        assertTrue(BuildFlag.OPEN_CP_READER);
    }
}
