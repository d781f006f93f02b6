/*
 * A read-only Gson model: Gson fills the fields by reflection, and the class has no setters and no
 * constructor of its own. All five fields are exposed, so OomaOfficeAPI's Gson reads every one.
 */
package com.dortevik.office.models.calllog;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Gson model of one call. type is "incoming", "outgoing" or "missed"; duration is in seconds. It is
 * also written and read with a plain Gson for intent extras, so it holds only plain types.
 */
public class CallLog {

    @Expose
    private String type;
    @SerializedName("remote_number")
    @Expose
    private String remoteNumber;
    @SerializedName("remote_name")
    @Expose
    private String remoteName;
    /**
     * In the API JSON this key is start_time, in UTC without an offset.
     */
    @SerializedName("start_time")
    @Expose
    private Date startTime;
    /**
     * A primitive, so a missing key leaves it at 0 seconds rather than null.
     */
    @Expose
    private int duration;

    /**
     * 
     * @return
     *     The type
     */
    public String getType() {
        return type;
    }

    /**
     * 
     * @return
     *     The remoteNumber
     */
    public String getRemoteNumber() {
        return remoteNumber;
    }

    /**
     * 
     * @return
     *     The remoteName
     */
    public String getRemoteName() {
        return remoteName;
    }

    /**
     * 
     * @return
     *     The startTime
     */
    public Date getStartTime() {
        // For API answers this is parsed by OomaOfficeAPI's Date adapter. It is null when the key
        // is absent.
        return startTime;
    }

    /**
     * 
     * @return
     *     The duration
     */
    public int getDuration() {
        return duration;
    }

}
