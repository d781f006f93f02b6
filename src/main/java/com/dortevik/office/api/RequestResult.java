/*
 * Carries the outcome of a server request as a RequestState plus an error message. The message
 * stays null when the one-argument constructor is used.
 */
package com.dortevik.office.api;

public class RequestResult {

    public enum RequestState {
        SUCCESS,
        RESET,
        FAILED,
        DISABLED,
        NO_CONNECTION,
        DEVICE_NOT_ADDED,
        MAINTENANCE,
        BAD_REQUEST
    }

    private RequestState mState;
    private String mErrorMessage;

    public RequestResult(RequestState state) {
        this(state, null);
    }

    public RequestResult(RequestState state, String errorMessage) {
        mState = state;
        mErrorMessage = errorMessage;
    }

    public RequestState getState() {
        return mState;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

}
