/*
 * Wraps the call_logs array of the API answer; getCallLogs returns the same live list that Gson
 * filled.
 */
package com.dortevik.office.models.calllog;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson wrapper for the call_logs JSON key. The list starts empty, so a missing key still gives a
 * list.
 */
public class CallLogs {

    /**
     * An explicit JSON null for call_logs still replaces this initial list with null.
     */
    @SerializedName("call_logs")
    @Expose
    private List<CallLog> callLogs = new ArrayList<CallLog>();

    /**
     * 
     * @return
     *     The callLogs
     */
    public List<CallLog> getCallLogs() {
        return callLogs;
    }

}
