/*
 * Tests how NAProperties keeps login sessions per gateway domain and user in the default
 * SharedPreferences, and how ConstDefine builds server URLs from the saved domains, home path, SSL
 * flag and port. Each save copies the current session into an account slot under the domain.
 * Lookups and updateLoginInfo move values between that slot and the current session.
 */
package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.LoginInfo;
import com.cyvotec.gwoneui.datastore.NAProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/** NAProperties' per-account slots and keys, and ConstDefine's server URLs. */
@RunWith(RobolectricTestRunner.class)
public class DatastoreTest {
    /**
     * The one shared NAProperties instance. ConstDefine's results follow the values set on it, as
     * the second test shows.
     */
    private final NAProperties p = NAProperties.getShared();

    private void session(String user, String password, String emp, String dept, boolean autoLogin) {
        p.setUserId(user);
        p.setPassword(password);
        p.setEmpId(emp);
        p.setDeptId(dept);
        p.setAutoLogin(autoLogin);
    }

    @Test
    public void eachAccountKeepsItsOwnSlot() {
        p.setGwDomain("gw.test");
        session("u1", "hash1", "E1", "D1", true);
        p.saveLoginInfo();
        session("u2", "hash2", "E2", "D2", false);
        // A second user is added to the same set; u1's keys stay as they were.
        p.saveLoginInfo();

        // The current-session slot is used again afterwards and still holds the last session.
        assertEquals("", p.getPrefix());
        // Getters read the session slot (prefix ""), which still holds u2's values after both
        // saves.
        assertEquals("E2", p.getEmpId());
        assertEquals("u2", p.getLastLoginUserId());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The set is compared with Set.of, so the order of user IDs does not matter.
        assertEquals(Set.of("u1", "u2"), prefs.getStringSet("gw.test", null));
        assertEquals("E1", prefs.getString("gw.test.u1.empId", null));

        LoginInfo one = p.findLoginInfo("gw.test", "u1");
        assertEquals("u1|hash1|E1|D1|true", one.getUserId() + "|" + one.getPassword() + "|" + one.getEmpId()
                + "|" + one.getDeptId() + "|" + one.getAutoLogin());
        assertFalse(p.findLoginInfo("gw.test", "u2").getAutoLogin());
        // An unknown user, or a known user under another domain, gives null rather than an empty
        // LoginInfo.
        assertNull(p.findLoginInfo("gw.test", "u3"));
        assertNull(p.findLoginInfo("other.test", "u1"));
        // A lookup leaves the prefix at "", so later getters still read the session slot.
        assertEquals("", p.getPrefix());

        // Choosing a saved account brings its values back into the session slot.
        p.updateLoginInfo(one);
        // u1's autoLogin true replaces u2's false, so every field is overwritten, booleans
        // included.
        assertEquals("u1|D1|true", p.getUserId() + "|" + p.getDeptId() + "|" + p.getAutoLogin());

        // Without a user nothing is recorded.
        p.setUserId("");
        p.setGwDomain("empty.test");
        p.saveLoginInfo();
        // No set is created for the domain, so a save with an empty user ID writes nothing.
        assertNull(prefs.getStringSet("empty.test", null));
    }

    @Test
    public void serverUrlsFollowTheLoginSettings() {
        p.setGwDomain("gw.test");
        p.setGwMobileDomain("m.gw.test");
        p.setGwHomeUrl("/home");
        p.setSslPort("8443");
        p.setSslSupport(false);
        // The port belongs to https only.
        assertEquals("http://gw.test", ConstDefine.getDomain(""));
        // Home URL is the mobile domain followed by the saved home path.
        assertEquals("http://m.gw.test/home", ConstDefine.getGwHomeUrl());
        p.setSslSupport(true);
        assertEquals("https://gw.test:8443", ConstDefine.getDomain(""));
        // A non-empty argument replaces the host but keeps the scheme and port.
        assertEquals("https://other.test:8443", ConstDefine.getDomain("other.test"));
        assertEquals("https://m.gw.test:8443", ConstDefine.getMobileDomain());
        // 443, or no port saved, is left out.
        p.setSslPort("");
        assertEquals("https://gw.test", ConstDefine.getDomain(""));
        assertEquals("https://m.gw.test", ConstDefine.getMobileDomain());
    }
}
