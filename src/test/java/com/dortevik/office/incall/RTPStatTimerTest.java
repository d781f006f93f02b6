/*
 * Checks that RTPStatTimer keeps polling the SIP service for call statistics while a call is up,
 * and that RTPStatisticsActivity then displays the last sample taken before the call ended. A
 * dynamic proxy wraps the bound ISipService, so every showCallInfosDialog result the timer fetches
 * is also put in a queue the test reads. The far end answers and later hangs up, and the test
 * drains samples until one contains "terminated". shownStatistics builds a fresh screen on each
 * call, so it reads whatever the timer had stored at that moment.
 */
package com.dortevik.office.incall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dortevik.office.R;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.api.SipProfile;
import com.dortevik.office.sip.service.SipService;
import com.dortevik.office.ui.RTPStatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** RTP statistics (J19): the timer samples the SIP engine during a call, the screen shows what it kept. */
@RunWith(RobolectricTestRunner.class)
public class RTPStatTimerTest {

    private static String shownStatistics() {
        RTPStatisticsActivity screen = Robolectric.buildActivity(RTPStatisticsActivity.class).setup().get();
        // The screen's content view must have a TextView as its first child; if the layout changes
        // shape, this cast chain throws ClassCastException.
        return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void screenShowsTheLastSampleTakenBeforeTheCallEnded() throws Exception {
        // Before any call has been sampled, the screen shows the empty message from resources.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rtp_statistics_msg_empty), shownStatistics());

        SipProfile account = new SipProfile();
        account.acc_id = "<sip:101-mobile@127.0.0.1>";
        account.reg_uri = "sip:127.0.0.1";
        DatabaseManager.getInstance().addAccount(account);
        // The service is bound in-process and its binder wrapped with Stub.asInterface, which
        // gives the same interface a client would get.
        final ISipService sip = ISipService.Stub.asInterface(Robolectric.buildService(SipService.class).create().get().onBind(null));
        sip.makeCall("4155550123", 1);
        SipService.FarEnd.answer(0);

        // Hands each sample the timer takes to the test as well.
        final BlockingQueue<String> samples = new LinkedBlockingQueue<String>();
        ISipService sampled = (ISipService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ISipService.class},
                (proxy, method, args) -> {
                    // Every call is forwarded unchanged to the real service, and only
                    // showCallInfosDialog results are copied into the queue, so the timer behaves
                    // as it would without the proxy.
                    Object result = method.invoke(sip, args);
                    if (method.getName().equals("showCallInfosDialog")) {
                        samples.add((String) result);
                    }
                    return result;
                });
        RTPStatTimer timer = new RTPStatTimer(sampled, 0);
        timer.start();
        // poll returns null after five seconds without a sample; the loop below then throws
        // NullPointerException on contains, so the test fails rather than hangs.
        String live = samples.poll(5, TimeUnit.SECONDS);
        SipService.FarEnd.hangup(0);
        String sample = samples.poll(5, TimeUnit.SECONDS);
        // Samples taken between the hangup and the terminated state still count as live, so live
        // ends as the sample just before the first terminated one.
        while (!sample.contains("terminated")) {
            live = sample;
            sample = samples.poll(5, TimeUnit.SECONDS);
        }
        timer.stop();

        assertTrue(live, live.startsWith("Call 0 to <sip:4155550123@127.0.0.1>: state 5"));
        assertEquals(live, shownStatistics());
    }
}
