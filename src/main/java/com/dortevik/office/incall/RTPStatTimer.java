/*
 * Polls the SIP service for call info on a background Timer thread and, on stop, saves the last
 * kept snapshot under the "call_rtp_stat" preference key. Each of start and stop acts at most once
 * per instance. Once stop cancels the Timer, it accepts no new task, so an instance serves a
 * single start/stop cycle.
 */
package com.dortevik.office.incall;

import android.os.RemoteException;

import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.utilities.OomaLog;

import java.util.Timer;
import java.util.TimerTask;

/*
 * Responsibility of this class is collecting RTP statistics once per second.
 * When stopped, it stores the latest statistics gathered before the call was terminated.
 */
class RTPStatTimer {
    private static final long RTP_TIMER_PERIOD = 1000;

    private Timer mTimer;
    private RTPStatTask mStatTask;
    private ISipService mService;
    private int mCallId;
    private boolean isStarted;
    /**
     * Volatile because the timer thread writes it and stop reads it from the caller's thread. It
     * stays null if no usable snapshot arrived, and null is then stored.
     */
    private volatile String mCallLatestStat;


    RTPStatTimer(ISipService service, int callId) {
        mService = service;
        mCallId = callId;
        mTimer = new Timer();
        mStatTask = new RTPStatTask();
    }

    public void start() {
        if (!isStarted) {
            OomaLog.d("RTPStatTimer started");
            mTimer.schedule(mStatTask, 0, RTP_TIMER_PERIOD);
            isStarted = true;
        }
    }

    public void stop() {
        if (isStarted) {
            OomaLog.d("RTPStatTimer stopped");
            isStarted = false;
            mTimer.cancel();
            AppPreferenceManager.getInstance().putString("call_rtp_stat", mCallLatestStat);
        }
    }


    private class RTPStatTask extends TimerTask {
        @Override
        public void run() {
            OomaLog.d("RTPStatTimer tick.");
            try {
                String callStats = mService.showCallInfosDialog(mCallId);
                // Snapshots reporting a terminated call are skipped, so the saved stat reflects
                // the call while it was live.
                if (!callStats.contains("terminated")) {
                    mCallLatestStat = callStats;
                }
            } catch (RemoteException e) {
                OomaLog.e("Error occurred during dumping call data: " + e.getMessage());
            }
        }
    }
}
