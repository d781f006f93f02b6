/*
 * Picks an HttpEntity subclass for a body by prefix-matching its Content-Type, so a value like
 * "text/xml; charset=utf-8" still selects the string entity.
 */
package com.dortevik.office.network;

import java.io.InputStream;

public class EntityFactory {

    public static final String MIME_JSON = "application/json";
    public static final String MIME_TEXT_XML = "text/xml";
    private static final String MIME_TEXT_HTML = "text/html";

    public static HttpEntity getEntityByMime(InputStream entityStream, String mimeType) {
        HttpEntity entity = null;
        if (mimeType != null) {
            // HTML bodies also become a StringHttpEntity, and its getMimeType reports text/xml.
            if (mimeType.startsWith(MIME_TEXT_XML) || mimeType.startsWith(MIME_TEXT_HTML)) {
                entity = new StringHttpEntity(entityStream);
            } else if (mimeType.startsWith(MIME_JSON)) {
                entity = new JsonHttpEntity(entityStream);
            } else {
                // Any other type gets an anonymous entity that reports the given string verbatim.
                // A null type skips every branch and returns null.
                entity = new HttpEntity(entityStream) {
                    String mime;
                    public HttpEntity setMimeType(String mime) {
                        this.mime = mime;
                        return this;
                    }
                    @Override
                    public String getMimeType() {
                        return mime;
                    }
                }.setMimeType(mimeType);
            }
        }
        return entity;
    }

}
