package com.cyvotec.gwoneui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvotec.framework.FrameworkUtils;
import com.cyvotec.gwoneui.api.sync.APIHelper;
import com.cyvotec.gwoneui.api.sync.UnauthorizedException;
import com.cyvotec.gwoneui.datastore.NADataStore;
import com.cyvotec.gwoneui.datastore.NADepartment;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.http.ServerResponseInfo;
import com.cyvotec.gwoneui.http.ResultListenerAdapter;
import com.cyvotec.gwoneui.http.ServerApi;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** The app's requests and parsers (helper/ResponseParser) on the server stand-in's answers; the sync API's Auth header. */
public class ServerAnswerTest extends AppTest {
    private final NAProperties p = NAProperties.getShared();

    @Before
    public void startServer() {
        h = AppHarness.create();
    }

    /** A listener that records how the request ended: "ok" or "error", with the result code. */
    private final class Answer extends ResultListenerAdapter {
        String outcome;
        String code;

        @Override
        public void onSuccess(ServerResponseInfo info) {
            code = info.getResultCode();
            outcome = "ok";
        }

        @Override
        public void onError(ServerResponseInfo info) {
            code = info.getResultCode();
            outcome = "error";
        }

        Answer await() {
            assertTrue("no answer", h.idleUntil(() -> outcome != null, 5000));
            return this;
        }
    }

    @Test
    public void departmentsAndLanguages() throws Exception {
        p.setGwDomain(h.server.domain());
        Answer a = new Answer();
        ServerApi.Companion.requestCompanyList("kim", h.server.domain(), a);
        assertEquals("ok", a.await().outcome);
        List<NADepartment> depts = NADataStore.getDepartmentList();
        assertEquals(2, depts.size());
        NADepartment second = depts.get(1);
        assertEquals("C200|D210|E2001|Logistics Planning", second.getCmpId() + "|" + second.getDeptId() + "|"
                + second.getEmpId() + "|" + second.getDeptName());
        // The third '|' field of additionValue is the domain of that post; "N" flags are false.
        assertEquals(h.server.domain(), second.getAdditionlDomain());
        assertFalse(second.getMeCertRequiredYN());
        assertTrue(p.getAutoLoginYN());

        // Another ID the server doesn't know: the list is emptied, not left with kim's posts.
        Answer b = new Answer();
        ServerApi.Companion.requestCompanyList("nobody", h.server.domain(), b);
        assertEquals("error", b.await().outcome);
        assertEquals("02", b.code);
        assertEquals(0, NADataStore.getDepartmentList().size());

        Answer c = new Answer();
        ServerApi.Companion.requestLanguageList(h.server.domain(), "http://" + h.server.domain(), c);
        assertEquals("ok", c.await().outcome);
        assertEquals("English", NADataStore.getShared().findLangauge("en").getName());
        assertEquals(3, NADataStore.getLanguageList().size());
        assertEquals(3, new JSONArray(p.getLanguageListInfo()).length());
    }

    @Test
    public void loginAnswerAndSecurityConfig() {
        p.setGwDomain(h.server.domain());
        Answer depts = new Answer();
        ServerApi.Companion.requestCompanyList("kim", h.server.domain(), depts);
        depts.await();
        p.setDeptId("D210");
        Answer login = new Answer();
        ServerApi.Companion.login("kim", FrameworkUtils.getSHA256("kim1234!"), h.server.domain(), "D210", login);
        assertEquals("ok", login.await().outcome);
        // gwVer keeps major.minor; the saved department picks company and employee number.
        assertEquals("8.2", p.getGwVer());
        assertEquals("C200", p.getCmpId());
        assertEquals("E2001", p.getEmpId());
        assertEquals(h.server.domain(), p.getGwMobileDomain());
        assertEquals("/ekp/moblmain/main/home", p.getGwHomeUrl());
        assertFalse(NADataStore.INSTANCE.getCertifyToken().isEmpty());

        // choi may log in only from 10.20.*: the server's "00" answer blocks this machine.
        Answer blocked = new Answer();
        ServerApi.Companion.requestSecuCertConfig(h.server.domain(), "choi", "D110", blocked);
        assertEquals("ok", blocked.await().outcome);
        assertTrue(p.getGwIpBlocking());
        // An answer other than "00" resets the settings.
        Answer unknown = new Answer();
        ServerApi.Companion.requestSecuCertConfig(h.server.domain(), "kim", "D999", unknown);
        assertEquals("01", unknown.await().code);
        assertFalse(p.getGwIpBlocking());
    }

    @Test
    public void syncAuthHeaderIsWhatTheServerChecks() throws Exception {
        APIHelper api = APIHelper.getInstance("http", "localhost", String.valueOf(h.server.port()));
        // The account e-mail's part before '@' is the user; the password goes as its SHA-256.
        assertEquals(2, api.listCalendars("kim@hanbit.example", "kim1234!").length());
        try {
            api.listCalendars("kim@hanbit.example", "wrong");
            throw new AssertionError("a wrong password was accepted");
        } catch (UnauthorizedException expected) {
            // the server answered 401
        }
    }
}
