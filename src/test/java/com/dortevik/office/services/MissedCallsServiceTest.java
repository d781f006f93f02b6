/*
 * Checks that MissedCallsService counts only missed calls newer than the date stored in
 * DatabaseManager, and that it reports each count to listeners on the main looper. The test
 * initialises services, logs in through AccountService, and registers a listener that appends
 * every count to mCounts. refresh triggers a fetch and pumps the main looper until a new count
 * arrives. Moving the stored date, and then marking all calls read, each change the next count.
 */
package com.dortevik.office.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.utilities.DateUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MissedCallsServiceTest {

    private ApiServer mServer;
    /**
     * Holds every delivered count in order; refresh reads the entry at the list's size from before
     * its fetch, so earlier counts are never reread.
     */
    private final List<Integer> mCounts = new ArrayList<Integer>();

    @After
    public void stopServer() {
        mServer.stop();
        // releaseServices undoes initServices, so the service singletons start fresh in the next
        // test.
        ServiceManager.releaseServices(RuntimeEnvironment.getApplication());
    }

    @Test
    public void countsMissedCallsNewerThanTheStoredDate() throws Exception {
        mServer = ApiServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        ServiceManager.initServices(context);
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
        AccountService.getInstance().login("6505550100", "office101pass", "101");

        MissedCallsService service = MissedCallsService.getInstance(context);
        service.addMissedCallListener(new MissedCallsService.OnMissedCallsListener() {
            @Override
            public void onMissedCallsCountFetched(int fetchedCount) {
                // Fails if the callback runs on the fetching thread instead of being delivered on
                // the main thread.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                mCounts.add(fetchedCount);
            }
        });

        // Extension 101 missed calls on 2024-05-01 and 2024-05-04; nothing is marked read yet.
        assertEquals(2, refresh(service));

        // A date between the two missed calls leaves only the later one counted, so the count
        // drops from 2 to 1.
        DatabaseManager.getInstance().setMissedCallsDate(
                DateUtils.getInstance().getDateCallLogsFormat().parse("2024-05-02T00:00:00"));
        assertEquals(1, refresh(service));

        service.setIsReadForAllMissedCalls();
        // The listener has already received 0 by the time setIsReadForAllMissedCalls returns, and
        // the following server fetch agrees.
        assertEquals(0, (int) mCounts.get(mCounts.size() - 1));
        assertEquals(0, refresh(service));
    }

    private int refresh(MissedCallsService service) throws InterruptedException {
        int before = mCounts.size();
        service.refreshMissedCallsCount();
        // Waits up to 100 rounds of 50 ms, about five seconds; each round idles the main looper so
        // that a posted result can run. If no count arrives, mCounts.get(before) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 100 && mCounts.size() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mCounts.get(before);
    }
}
