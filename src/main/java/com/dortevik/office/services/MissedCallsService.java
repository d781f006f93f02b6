/*
 * Keeps one count of the missed calls that started after the date stored in the database, shared
 * by every screen that registers a listener. refreshMissedCallsCount recounts the call log on a
 * new thread and writes the volatile count. A self-posting task on the main looper repeats that
 * recount once a minute between resume and pause. Every change, and every read through
 * getMissedCallsCount, posts the current count to the listeners on the UI thread.
 */
package com.dortevik.office.services;

import android.content.Context;
import android.os.Handler;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.models.calllog.CallLog;
import com.dortevik.office.utilities.OomaLog;
import com.dortevik.office.utilities.ThreadUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton that counts the missed calls newer than the stored missed-calls date. The count is
 * fetched off the main thread, polled while resumed, and delivered to the listeners on the main
 * thread.
 */
public class MissedCallsService {
    private static final String MISSED_TYPE = "missed";
    /**
     * 60 * 1000 ms, so recounts come one minute apart.
     */
    private static final long POLLING_INTERVAL = 60 * 1000;

    private static MissedCallsService mInstance;

    private final Handler mHandler;
    private final List<OnMissedCallsListener> mListeners = new ArrayList<OnMissedCallsListener>();
    /**
     * Volatile because the worker thread writes it and the UI-thread notify reads it.
     */
    private volatile int mMissedCallsCount;
    private boolean mIsPolling;

    public interface OnMissedCallsListener {
        void onMissedCallsCountFetched(int fetchedCount);
    }

    /**
     * Starts a recount, then posts itself again, so polling goes on until pause removes it; the
     * delay counts from when the recount thread was started, not from when it ends.
     */
    private final Runnable mPollingTask = new Runnable() {
        @Override
        public void run() {
            refreshMissedCallsCount();
            mHandler.postDelayed(this, POLLING_INTERVAL);
        }
    };

    private MissedCallsService(Context appContext) {
        // Bound to the main looper, so the polling task runs on the main thread.
        mHandler = new Handler(appContext.getMainLooper());
    }

    public static MissedCallsService getInstance(Context context) {
        if (mInstance == null) {
            // Built from the application context, so the singleton holds on to no screen.
            mInstance = new MissedCallsService(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Stops polling and drops the listeners; the next getInstance builds a new service.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public void release() {
        pause();
        mListeners.clear();
        // Cleared so the next getInstance builds a fresh service with a new handler and no
        // listeners.
        mInstance = null;
    }

    public void addMissedCallListener(OnMissedCallsListener listener) {
        // A listener already registered is not added twice, so it gets one callback per notify.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeMissedCallListener(OnMissedCallsListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns the last fetched count and also hands it to the listeners.
     */
    public int getMissedCallsCount() {
        // notifyListeners only posts, so listeners receive the count after this returns.
        notifyListeners();
        return mMissedCallsCount;
    }

    /**
     * Counts, off the main thread, the missed calls that started after the stored missed-calls
     * date (all of them when no date is stored). A failed fetch keeps the last count.
     */
    public void refreshMissedCallsCount() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Date lastDate = DatabaseManager.getInstance().getMissedCallsDate();
                    int count = 0;
                    for (CallLog callLog : OomaOfficeAPI.getInstance().getCallLogs().getCallLogs()) {
                        if (MISSED_TYPE.equals(callLog.getType())
                                && (lastDate == null || callLog.getStartTime().after(lastDate))) {
                            count++;
                        }
                    }
                    // Written before notifying, so the posted runnable reads this count; an
                    // exception above skips both steps and keeps the old count.
                    mMissedCallsCount = count;
                    notifyListeners();
                } catch (Exception e) {
                    OomaLog.e("Cannot fetch missed calls: " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Marks every missed call up to now as read: the stored date moves to now and the count drops
     * to 0.
     */
    public void setIsReadForAllMissedCalls() {
        DatabaseManager.getInstance().setMissedCallsDate(new Date());
        mMissedCallsCount = 0;
        notifyListeners();
    }

    /**
     * Stops polling. Safe to call repeatedly.
     */
    public void pause() {
        mIsPolling = false;
        // Removes the pending post, so a recount already running still finishes but no new one is
        // scheduled.
        mHandler.removeCallbacks(mPollingTask);
    }

    /**
     * Polls again, the first time one interval from now. Does nothing while already polling.
     */
    public void resume() {
        if (!mIsPolling) {
            mIsPolling = true;
            // The first recount comes one interval later, not at once.
            mHandler.postDelayed(mPollingTask, POLLING_INTERVAL);
        }
    }

    private void notifyListeners() {
        ThreadUtils.performOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs on the UI thread, so listeners get the latest count
                // rather than the count at posting time.
                int count = mMissedCallsCount;
                // Iterates a copy, so a listener may add or remove listeners inside its callback.
                for (OnMissedCallsListener listener : new ArrayList<OnMissedCallsListener>(mListeners)) {
                    listener.onMissedCallsCountFetched(count);
                }
            }
        });
    }
}
