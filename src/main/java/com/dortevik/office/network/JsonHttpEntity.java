/*
 * Entity that always reports application/json, built either by buffering a stream or from a
 * string.
 */
package com.dortevik.office.network;

import java.io.InputStream;

/**
 * JSON implementation of HttpEntity
 */
public class JsonHttpEntity extends HttpEntity {

    public JsonHttpEntity(InputStream entityStream) {
        super(entityStream);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
    public JsonHttpEntity(String entityBody) {
        // The string is encoded with the platform default charset.
        mEntityBytes = entityBody.getBytes();
    }

    @Override
    public String getMimeType() {
        return EntityFactory.MIME_JSON;
    }
}
