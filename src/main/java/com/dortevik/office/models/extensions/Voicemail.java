/*
 * Gson model for an extension's voicemail settings: an enabled flag, whether messages go out as
 * email attachments, a PIN and a pickup time, with snake_case JSON keys mapped through
 * SerializedName.
 */
package com.dortevik.office.models.extensions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Voicemail {

    /**
     * Both Boolean fields are boxed and stay null when their key is missing, so unboxing them
     * needs a null check.
     */
    @Expose
    private Boolean enabled;
    @SerializedName("email_attachment")
    @Expose
    private Boolean emailAttachment;
    /**
     * PIN and pickup time are plain strings; no format or range is checked here, so any text
     * round-trips as given.
     */
    @Expose
    private String pin;
    @SerializedName("pickup_time")
    @Expose
    private String pickupTime;

    /**
     * 
     * @return
     *     The emailAttachment
     */
    public Boolean getEmailAttachment() {
        return emailAttachment;
    }

    /**
     * 
     * @param emailAttachment
     *     The email_attachment
     */
    public void setEmailAttachment(Boolean emailAttachment) {
        this.emailAttachment = emailAttachment;
    }

    /**
     * 
     * @return
     *     The enabled
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * 
     * @param enabled
     *     The enabled
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 
     * @return
     *     The pickupTime
     */
    public String getPickupTime() {
        return pickupTime;
    }

    /**
     * 
     * @param pickupTime
     *     The pickup_time
     */
    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    /**
     * 
     * @return
     *     The pin
     */
    public String getPin() {
        return pin;
    }

    /**
     * 
     * @param pin
     *     The pin
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

}
