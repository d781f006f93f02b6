/*
 * Holds the one exposed field that Gson fills from the access_token key; OomaOfficeAPI.authPhase2
 * copies it into the client.
 */
package com.dortevik.office.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the second login step's answer. The access token it carries is sent with every
 * later request.
 */
public class AuthPhase2 {

    @SerializedName("access_token")
    @Expose
    private String accessToken;

    /**
     * 
     * @return
     *     The accessToken
     */
    public String getAccessToken() {
        // Null when the answer does not contain the key.
        return accessToken;
    }

}
