/*
 * Holds one row of the call history: the neighbouring CallLog records merged into it, the caller
 * name, phone type and contact photo URI the adapter sets after building it, and whether its
 * action panel is open.
 */
package com.dortevik.office.calllog;

import android.net.Uri;

import com.dortevik.office.models.calllog.CallLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for grouping CallLogs that have same caller
 */
class GroupedItem {

    /**
     * Caps the state icons per row. Once a group has more logs than this, the adapter also puts
     * the call count before the phone type.
     */
    static final int MAX_CALL_ICONS_COUNT = 3;
    private final List<CallLog> groupedCallLogs = new ArrayList<>();
    private String groupCallerName;
    private String groupPhoneType;
    private boolean isActionShowing;
    private Uri lookUpUri;

    GroupedItem(CallLog callLog) {
        groupedCallLogs.add(callLog);
    }

    void addCallLog(CallLog calllog) {
        groupedCallLogs.add(calllog);
    }

    List<CallLog> getCallLogs() {
        return groupedCallLogs;
    }

    /**
     * Returns the log the group was created from, since the constructor always adds one first. The
     * adapter uses it for the row's time, date header and call-back number.
     */
    CallLog getLatestCallLog() {
        return (groupedCallLogs == null || groupedCallLogs.size() == 0) ?
                null :
                groupedCallLogs.get(0);
    }

    void setGroupName(String groupName) {
        this.groupCallerName = groupName;
    }

    void setGroupPhoneType(String phoneType) {
        this.groupPhoneType = phoneType;
    }

    String getGroupName() {
        return groupCallerName;
    }

    String getGroupPhoneType() {
        return groupPhoneType;
    }

    Uri getLookupUri() {
        return lookUpUri;
    }

    void setLookupUri(Uri lookupUri) {
        this.lookUpUri = lookupUri;
    }

    boolean isActionShowing() {
        return isActionShowing;
    }

    void setIsActionShowing(boolean isShowing) {
        this.isActionShowing = isShowing;
    }

}
