/*
 * Gson model for an extension's advanced settings, holding one outgoing caller ID string under the
 * JSON key outgoing_caller_id.
 */
package com.dortevik.office.models.extensions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Advanced {

    /**
     * Stays null when the key is absent from the parsed JSON.
     */
    @SerializedName("outgoing_caller_id")
    @Expose
    private String outgoingCallerId;

    /**
     * 
     * @return
     *     The outgoingCallerId
     */
    public String getOutgoingCallerId() {
        return outgoingCallerId;
    }

    /**
     * 
     * @param outgoingCallerId
     *     The outgoing_caller_id
     */
    public void setOutgoingCallerId(String outgoingCallerId) {
        this.outgoingCallerId = outgoingCallerId;
    }

}
