package com.cyvoria.eReader.business.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersonalLogicTest {

    private final UserPreferencesManager upm = UserPreferencesManager.getInstance();
    private final PersonalLogic personal = PersonalLogic.getInstance();
    private final List<LoginStatusChangeEvent> events = new ArrayList<>();

    public class Listener {
        @Subscribe
        public void onLoginStatusChange(LoginStatusChangeEvent event) {
            events.add(event);
        }
    }

    @After
    public void tearDown() {
        upm.clearData();
    }

    @Test
    public void loginStateFollowsTheStoredSessionAndLogoutReturnsToGuest() {
        upm.clearData();
        assertFalse(personal.isLogin());

        upm.saveData("exp1", "session0", "", "", "e@example.com", UserPreferencesManager.TPAID_EXP);
        assertTrue(personal.isExperience());

        upm.saveData("member1", "session1", "", "", "m1@example.com", UserPreferencesManager.TPAID_SHE);
        upm.setMissionAuthToken("member1", "csrf", "auth");
        assertTrue(personal.isLogin());
        assertFalse(personal.isExperience());

        Listener listener = new Listener();
        BusProvider.getInstance().register(listener);
        personal.logout();
        BusProvider.getInstance().unregister(listener);

        assertFalse(personal.isLogin());
        assertEquals(UserPreferencesManager.SESSION_GUEST, SystemManager.getInstance().getCurrentUser());
        assertNull(upm.getMissionAuthToken("member1"));
        assertFalse(events.get(0).isLogin);
    }

    @Test
    public void shelfChoicesAreKeptPerMember() {
        upm.saveData("memberA", "sessionA", "", "", "a@example.com", UserPreferencesManager.TPAID_SHE);
        personal.setLastLocalCategory(new Pair<>("7", "Novels"));
        personal.setLastLocalUnDownload(true);

        upm.saveData("memberB", "sessionB", "", "", "b@example.com", UserPreferencesManager.TPAID_SHE);
        assertEquals(BookShelfLogic.LOCAL_CATEGORY_ALL, personal.getLastLocalCategory().first);
        assertFalse(personal.getLastLocalUnDownload());

        upm.saveData("memberA", "sessionA", "", "", "a@example.com", UserPreferencesManager.TPAID_SHE);
        assertEquals("Novels", personal.getLastLocalCategory().second);
        assertTrue(personal.getLastLocalUnDownload());
    }

    @Test
    public void lastUpdateTimeMovesOnlyWhenTheUpdateSucceeded() {
        upm.setLastUpdateTime("2020/01/01 00:00");
        personal.setLastUpdateTime(false);
        assertEquals("2020/01/01 00:00", upm.getLastUpdateTime());

        personal.setLastUpdateTime(true);
        assertFalse("2020/01/01 00:00".equals(upm.getLastUpdateTime()));
    }
}
