/*
 * A read-only Gson model used at two points in the voicemail flow. A page from getVoicemails lists
 * messages, and getVoicemailMp3 fetches a single message again from its url to get the playable
 * url.
 */
package com.dortevik.office.models.voicemail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Gson model of one voicemail message. In a list, url points at the message's audio details and
 * carries ?access_token; the answer to that url is again a Message whose url is the audio file.
 * duration is in seconds.
 */
public class Message {

    @Expose
    private String id;
    @SerializedName("remote_number")
    @Expose
    private String remoteNumber;
    @SerializedName("remote_name")
    @Expose
    private String remoteName;
    /**
     * Parsed with the shared call-log date format by the adapter in OomaOfficeAPI; null when the
     * key is absent.
     */
    @Expose
    private Date date;
    @Expose
    private int duration;
    /**
     * A primitive boolean, so a missing is_new key reads as false, which means already heard.
     */
    @SerializedName("is_new")
    @Expose
    private boolean isNew;
    @Expose
    private String url;

    /**
     * 
     * @return
     *     The id
     */
    public String getId() {
        return id;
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
     *     The date
     */
    public Date getDate() {
        return date;
    }

    /**
     * 
     * @return
     *     The duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * 
     * @return
     *     The isNew
     */
    public boolean isIsNew() {
        // True for a message not yet heard, which is the state markAsRead changes.
        return isNew;
    }

    /**
     * 
     * @return
     *     The url
     */
    public String getUrl() {
        // Which url this holds depends on the answer the Message came from: a list entry or the
        // audio details.
        return url;
    }

}
