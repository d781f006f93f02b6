/*
 * Holds one reply's entity, status message and code, all set once by the package-private
 * constructor. The entity is null when the reply had no Content-Type.
 */
package com.dortevik.office.network;

public class HttpResponse {

    private HttpEntity mResponseEntity;
    private String mStatusMessage;
    private int mStatusCode;

    HttpResponse(HttpEntity responseEntity, String statusMessage, int statusCode) {
        mResponseEntity = responseEntity;
        mStatusMessage = statusMessage;
        mStatusCode = statusCode;
    }

    public HttpEntity getEntity() {
        return mResponseEntity;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

}
