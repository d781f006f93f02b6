/*
 * Gson model for an extension's call forwarding settings: an on/off flag, the number to forward
 * to, and two options named ring_local and require_keypress, each mapped to its snake_case JSON
 * key through SerializedName.
 */
package com.dortevik.office.models.extensions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CallForward {

    /**
     * Boxed Booleans here stay null when the JSON omits the key, so callers that unbox them must
     * check for null first.
     */
    @Expose
    private Boolean enabled;
    /**
     * Kept as a String, so formatting and leading characters pass through unchanged.
     */
    @SerializedName("forwarding_number")
    @Expose
    private String forwardingNumber;
    /**
     * Also nullable, so absent and false are distinct states.
     */
    @SerializedName("ring_local")
    @Expose
    private Boolean ringLocal;
    @SerializedName("require_keypress")
    @Expose
    private Boolean requireKeypress;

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
     *     The forwardingNumber
     */
    public String getForwardingNumber() {
        return forwardingNumber;
    }

    /**
     * 
     * @param forwardingNumber
     *     The forwarding_number
     */
    public void setForwardingNumber(String forwardingNumber) {
        this.forwardingNumber = forwardingNumber;
    }

    /**
     * 
     * @return
     *     The ringLocal
     */
    public Boolean getRingLocal() {
        return ringLocal;
    }

    /**
     * 
     * @param ringLocal
     *     The ring_local
     */
    public void setRingLocal(Boolean ringLocal) {
        this.ringLocal = ringLocal;
    }

    /**
     * 
     * @return
     *     The requireKeypress
     */
    public Boolean getRequireKeypress() {
        return requireKeypress;
    }

    /**
     * 
     * @param requireKeypress
     *     The require_keypress
     */
    public void setRequireKeypress(Boolean requireKeypress) {
        this.requireKeypress = requireKeypress;
    }

}
