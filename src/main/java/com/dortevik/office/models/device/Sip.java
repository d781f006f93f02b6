/*
 * A read-only Gson model with three exposed strings that the device's answer fills. Nothing in it
 * writes them.
 */
package com.dortevik.office.models.device;

import com.google.gson.annotations.Expose;

/**
 * Gson model of the device's SIP credentials. realm is the SIP server the account registers with.
 */
public class Sip {

    @Expose
    private String username;
    @Expose
    private String password;
    @Expose
    private String realm;

    /**
     * 
     * @return
     *     The username
     */
    public String getUsername() {
        // Each getter returns null when its key is missing from the answer.
        return username;
    }

    /**
     * 
     * @return
     *     The password
     */
    public String getPassword() {
        return password;
    }

    /**
     * 
     * @return
     *     The realm
     */
    public String getRealm() {
        return realm;
    }

}
