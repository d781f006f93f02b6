/*
 * Gson model of one device record: its type, per-direction enablement and terms acceptance, an
 * overall enabled flag, and nested Sip settings. Primitive flags read as false when the JSON omits
 * them. Enabled is a Boolean and stays null in that case, so callers of isEnabled must handle
 * null.
 */
package com.dortevik.office.models.device;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Device {

    @SerializedName("outbound_enabled")
    @Expose
    private boolean outboundEnabled;

    @Expose
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isInboundEnabled() {
        return inboundEnabled;
    }

    public void setInboundEnabled(boolean inboundEnabled) {
        this.inboundEnabled = inboundEnabled;
    }

    public boolean isOutboundEnabled() {
        return outboundEnabled;
    }

    public void setOutboundEnabled(boolean outboundEnabled) {
        this.outboundEnabled = outboundEnabled;
    }

    public boolean isInboundTcAccepted() {
        return inboundTcAccepted;
    }

    public void setInboundTcAccepted(boolean inboundTcAccepted) {
        this.inboundTcAccepted = inboundTcAccepted;
    }

    public boolean isOutboundTcAccepted() {
        return outboundTcAccepted;
    }

    public void setOutboundTcAccepted(boolean outboundTcAccepted) {
        this.outboundTcAccepted = outboundTcAccepted;
    }

    public boolean is911TcAccepted() {
        return _911TcAccepted;
    }

    public void set911TcAccepted(boolean _911TcAccepted) {
        this._911TcAccepted = _911TcAccepted;
    }

    public Sip getSip() {
        return sip;
    }

    public void setSip(Sip sip) {
        this.sip = sip;
    }

    /**
     * Returns a Boolean that is null when the key was absent; unboxing it directly would throw.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @SerializedName("inbound_enabled")
    @Expose
    private boolean inboundEnabled;

    @SerializedName("enabled")
    @Expose
    public Boolean enabled;

    @SerializedName("inbound_tc_accepted")
    @Expose
    private boolean inboundTcAccepted;
    @SerializedName("outbound_tc_accepted")
    @Expose
    private boolean outboundTcAccepted;
    /**
     * The Java name needs a leading underscore because identifiers cannot start with a digit;
     * SerializedName maps it to the JSON key "911_tc_accepted".
     */
    @SerializedName("911_tc_accepted")
    @Expose
    private boolean _911TcAccepted;

    /**
     * There is no SerializedName, so the JSON key is the field name "sip"; the same holds for
     * type.
     */
    @Expose
    private Sip sip;



}
