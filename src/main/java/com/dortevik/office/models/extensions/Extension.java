/*
 * Gson model that groups an extension's settings into four nested sections, basic, voicemail,
 * call_forward and advanced, each parsed by its own class. Getters return the stored objects
 * directly, so edits through them change this Extension, and each setter swaps a whole section.
 */
package com.dortevik.office.models.extensions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Extension {

    /**
     * Any section missing from the JSON stays null, so callers must check before reaching into it.
     */
    @Expose
    private Basic basic;
    @Expose
    private Voicemail voicemail;
    /**
     * The only section whose JSON key differs from the field name.
     */
    @SerializedName("call_forward")
    @Expose
    private CallForward callForward;
    @Expose
    private Advanced advanced;

    /**
     * 
     * @return
     *     The basic
     */
    public Basic getBasic() {
        return basic;
    }

    /**
     * 
     * @param basic
     *     The basic
     */
    public void setBasic(Basic basic) {
        this.basic = basic;
    }

    /**
     * 
     * @return
     *     The voicemail
     */
    public Voicemail getVoicemail() {
        return voicemail;
    }

    /**
     * 
     * @param voicemail
     *     The voicemail
     */
    public void setVoicemail(Voicemail voicemail) {
        this.voicemail = voicemail;
    }

    /**
     * 
     * @return
     *     The callForward
     */
    public CallForward getCallForward() {
        return callForward;
    }

    /**
     * 
     * @param callForward
     *     The call_forward
     */
    public void setCallForward(CallForward callForward) {
        this.callForward = callForward;
    }

    /**
     * 
     * @return
     *     The advanced
     */
    public Advanced getAdvanced() {
        return advanced;
    }

    /**
     * 
     * @param advanced
     *     The advanced
     */
    public void setAdvanced(Advanced advanced) {
        this.advanced = advanced;
    }

}
