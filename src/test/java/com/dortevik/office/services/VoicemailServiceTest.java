/*
 * Checks that VoicemailService gets its unheard voicemail count from a local ApiServer, and that a
 * broadcast handled by MissedVoicemailsReceiver replaces that count. After both auth phases, a
 * listener collects each count and asserts it runs on the main looper. The server fetch is awaited
 * by pumping the looper, while the receiver's update reaches listeners with no pumping at all. The
 * count read back from the service afterwards equals the broadcast value.
 */
package com.dortevik.office.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.utilities.MissedVoicemailsReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoicemailServiceTest {

    private ApiServer mServer;

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void waitingCountComesFromTheServerAndFromTheBroadcast() throws Exception {
        mServer = ApiServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        AppPreferenceManager.getInstance().initWithContext(context);
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
        OomaOfficeAPI.getInstance().authPhase1();
        OomaOfficeAPI.getInstance().authPhase2("6505550100", "office101pass", "101");

        final List<Integer> counts = new ArrayList<Integer>();
        VoicemailService service = VoicemailService.getInstance(context);
        service.addVoicemailListener(new VoicemailService.OnVoicemailListener() {
            @Override
            public void onVoicemailCountFetched(int fetchedCount) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                counts.add(fetchedCount);
            }
        });

        // Extension 101 has one unheard and one heard voicemail.
        service.refreshVoicemailsCount(true);
        // Polls for up to about five seconds, idling the main looper so the posted callback can
        // run; counts.get(0) throws if nothing arrived.
        for (int i = 0; i < 100 && counts.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, (int) counts.get(0));

        // The receiver is invoked directly with an intent carrying extra_missed_count 3, without a
        // real broadcast; the assertions that follow read the result with no looper idling.
        new MissedVoicemailsReceiver().onReceive(context, new Intent().putExtra("extra_missed_count", 3));
        assertEquals(3, (int) counts.get(counts.size() - 1));
        assertEquals(3, service.getVoicemailsCount());
        service.release();
    }
}
