/*
 * Gson model for a JSON object carrying request_token and request_secret. Only the annotated
 * fields are read and written when Gson is set to honour @Expose.
 */
package com.dortevik.office.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthPhase1 {

    @SerializedName("request_secret")
    @Expose
    private String requestSecret;

    public String getRequestSecret() {
        return requestSecret;
    }

    public void setRequestSecret(String requestSecret) {
        this.requestSecret = requestSecret;
    }

    public String getRequestToken() {
        return requestToken;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    /**
     * Declared after the accessors; field position does not affect Gson's mapping.
     */
    @SerializedName("request_token")
    @Expose
    private String requestToken;
}
