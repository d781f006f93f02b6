/*
 * Caches the account's call logs in a singleton, sorted newest first by start time, and filters
 * them by type on request. The list is fetched from the API again only when the cache is empty or
 * a refresh is forced.
 */
package com.dortevik.office.services;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.models.calllog.CallLog;
import com.dortevik.office.models.calllog.CallLogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CallLogService {

    private static CallLogService mInstance;

    private List<CallLog> mCallLogs = new ArrayList<CallLog>();

    private CallLogService() {}

    public static CallLogService getInstance() {
        if (mInstance == null) {
            mInstance = new CallLogService();
        }
        return mInstance;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public void release() {
        // Drops the singleton so the next getInstance starts with an empty cache; references
        // already held keep the old object.
        mInstance = null;
    }
    private List<CallLog> getCallLogs(boolean forceUpdate) throws Exception {
        // An empty fetch leaves the cache empty, so every later call fetches again.
        if (mCallLogs == null || mCallLogs.size() == 0 || forceUpdate) {
            CallLogs callLogs = OomaOfficeAPI.getInstance().getCallLogs();
            mCallLogs = callLogs.getCallLogs();

            // reverseOrder flips the ascending start-time comparison, which puts the latest call
            // first.
            Collections.sort(mCallLogs, Collections.reverseOrder(new Comparator<CallLog>() {
                @Override
                public int compare(CallLog callLog1, CallLog callLog2) {
                    return callLog1.getStartTime().compareTo(callLog2.getStartTime());
                }
            }));
        }
        return mCallLogs;
    }

    public List<CallLog> getCallLogsByType(String type, boolean forceUpdate) throws Exception {
        List<CallLog> callLogs = getCallLogs(forceUpdate);

        if (callLogs == null) {
            callLogs = null;
        } else if (!"all".equals(type)) {
            List<CallLog> selectedType = new ArrayList<CallLog>();
            for (CallLog callLog : callLogs) {
                if (type.equals(callLog.getType())) {
                    selectedType.add(callLog);
                }
            }
            callLogs = selectedType;
        }
        return callLogs;
    }

}
