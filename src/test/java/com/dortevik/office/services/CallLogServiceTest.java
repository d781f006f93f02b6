/*
 * Reads call logs through CallLogService from a local ApiServer, after both authentication phases
 * have run against it. Checks the list sizes, the ordering and the fields returned for the "all"
 * and "missed" filters. For extension 101 the server holds four entries, two of them missed.
 */
package com.dortevik.office.services;

import static org.junit.Assert.assertEquals;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.models.calllog.CallLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogServiceTest {

    private ApiServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ApiServer.start(0);
        AppPreferenceManager.getInstance().initWithContext(RuntimeEnvironment.getApplication());
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
        // Both auth phases run in setup, phase 1 first, so every call-log request is made as
        // extension 101.
        OomaOfficeAPI.getInstance().authPhase1();
        OomaOfficeAPI.getInstance().authPhase2("6505550100", "office101pass", "101");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void missedCallsComeFromTheServiceNewestFirst() throws Exception {
        List<CallLog> all = CallLogService.getInstance().getCallLogsByType("all", true);
        assertEquals(4, all.size());
        // Newest first: index 0 is the latest call, and index 3, the oldest, has a restricted
        // caller ID.
        assertEquals("4155550177", all.get(0).getRemoteNumber());
        assertEquals("Restricted", all.get(3).getRemoteNumber());

        List<CallLog> missed = CallLogService.getInstance().getCallLogsByType("missed", false);
        // Only two of the four entries are missed ones, and the newer of the two carries a caller
        // name.
        assertEquals(2, missed.size());
        assertEquals("Eli Vendor", missed.get(0).getRemoteName());
        assertEquals("missed", missed.get(1).getType());
    }
}
